package com.fensabex.droid;

import static org.junit.Assert.*;

import com.fensabex.anacode.CompileMessagePanel.CompileMessage;
import com.fensabex.editor.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** aapt through libaapt (Debian's aapt) as the builders run it, and its errors as the output panel lists them. */
@RunWith(RobolectricTestRunner.class)
public class AaptTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resourcesGiveRAndBrokenLayoutAnErrorRow() throws Exception {
		// the platform jar aapt links against, copied as the app does at start
		FileUtils.copyAsset(RuntimeEnvironment.getApplication(), "android.jar", "/sdcard/.anacode", false);
		File p = tmp.newFolder("my app");
		new File(p, "res/layout").mkdirs();
		new File(p, "res/values").mkdirs();
		new File(p, "assets").mkdirs();
		Files.writeString(new File(p, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"a.b\"><application android:label=\"@string/app_name\"/></manifest>");
		Files.writeString(new File(p, "res/values/strings.xml").toPath(), "<resources><string name=\"app_name\">T</string></resources>");
		File layout = new File(p, "res/layout/main.xml");
		Files.writeString(layout.toPath(), "<FrameLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\"/>");

		AaptResult result = BuildHelper.runAapt("T", p.getPath());
		assertEquals(result.getErrorOutput(), 0, result.getResultCode());
		assertTrue(Files.readString(new File(p, "gen/a/b/R.java").toPath()).contains("public static final int main="));
		File ap = new File(p, "bin/resources.ap_");
		assertTrue(ap.exists());

		Files.writeString(layout.toPath(), "<FrameLayout xmlns:android=\"http://schemas.android.com/apk/res/android\"\n>\n<TextView");
		layout.setLastModified(ap.lastModified() + 2000);
		result = BuildHelper.runAapt("T", p.getPath());
		assertNotEquals(0, result.getResultCode());
		ArrayList<CompileMessage> rows = new ArrayList<CompileMessage>();
		assertTrue(AaptErrorParser.parseErrors(result.getErrorOutput().split("\\r?\\n"), rows));
		CompileMessage row = rows.get(0);
		assertEquals("ERROR", row.getType());
		assertEquals(3, row.getLine());
		assertEquals(layout.getPath(), row.getPath());
		assertFalse(ap.exists());
	}
}
