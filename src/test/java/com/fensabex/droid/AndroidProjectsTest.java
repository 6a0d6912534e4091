/*
 * Tests the Android and Java project workflow on a Robolectric activity whose external storage is
 * /sdcard: creating projects and samples through the New dialogs, building with Run, reading build
 * errors from the compile panel, and exporting with a keystore made in KeystoreDialog. Before each
 * test the project root is wiped and recreated, the activity is started, an inventory owning the
 * Android and Java products is flushed in, and the test waits for the test key certificate under
 * /sdcard/.anacode/keys. Helpers fake the folder picker through pathTv's tag, press OK buttons,
 * and poll with await because builds run on their own threads. The APKs produced are checked with
 * host aapt and zipalign and with apksig.
 */
package com.fensabex.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apksig.ApkVerifier;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeHost;
import com.fensabex.anacode.CompileMessagePanel.CompileMessage;
import com.fensabex.anacode.R;
import com.fensabex.anacode.exception.Inventory;
import com.fensabex.anacode.exception.Purchase;
import com.fensabex.dialogs.CodeTypeDialog;
import com.fensabex.dialogs.KeystoreDialog;
import com.fensabex.dialogs.NewProjectDialog;
import com.fensabex.jni.NHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Android and Java projects as a paying user makes them: created through the New dialogs, built
 * with Run (aidl, aapt, ecj, dx, signing) and exported with the user's own keystore.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidProjectsTest {
	/**
	 * Every read and write helper resolves its path under this root.
	 */
	private static final String ROOT = "/sdcard/androidprojectstest";
	private AnacodeActivity activity;

	@Before
	public void start() throws Exception {
		// a phone's external storage is /sdcard, where the code keeps its tools and projects
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
		// Waits for rm to finish, so mkdirs and the new test never race with the deletion.
		new ProcessBuilder("rm", "-rf", ROOT).start().waitFor();
		new File(ROOT).mkdirs();
		activity = AnacodeHost.start();
		Inventory inventory = new Inventory();
		inventory.addPurchase(new Purchase("fensabex.android"));
		inventory.addPurchase(new Purchase("fensabex.java"));
		NHelper.flush(inventory);
		// await idles the main looper between checks, so work the activity posted at startup can
		// run until the key file appears.
		await(() -> new File("/sdcard/.anacode/keys/testkey.x509.pem").exists());
	}

	@After
	public void unpaid() {
		NHelper.flush(new Inventory());
	}

	@Test
	public void createsEachProjectKind() throws Exception {
		newProject(R.id.androidProjectLl, "Hello", "com.example.hello");
		assertEquals(ROOT + "/Hello/src/com/example/hello/HelloActivity.java", activity.getCurrentFile().getPath());
		assertTrue(read("Hello/AndroidManifest.xml").contains("package=\"com.example.hello\""));
		assertTrue(read("Hello/AndroidManifest.xml").contains("android:name=\".HelloActivity\""));
		assertTrue(read("Hello/src/com/example/hello/HelloActivity.java").contains("public class HelloActivity"));
		assertTrue(read("Hello/res/values/strings.xml").contains(">Hello</string>"));
		assertTrue(new File(ROOT, "Hello/libs/android-support-v4.jar").isFile());
		// The support jar goes both into libs and into bin/dexlibs.
		assertTrue(new File(ROOT, "Hello/bin/dexlibs/android-support-v4.jar").isFile());

		newProject(R.id.javaProjectLl, "Tool", "com.example.tool");
		assertEquals(ROOT + "/Tool/src/com/example/tool/Tool.java", activity.getCurrentFile().getPath());
		assertTrue(read("Tool/ProjectManifest.xml").contains("appname=\"com.example.tool.Tool\""));

		// The package field is left empty for the native kind; its Makefile opens instead of a
		// Java class.
		newProject(R.id.androidNativeProjectLl, "Native", "");
		assertEquals(ROOT + "/Native/jni/Makefile", activity.getCurrentFile().getPath());
		assertTrue(read("Native/res/values/strings.xml").contains(">Native</string>"));
	}

	@Test
	public void extractsOneSampleOfEachKind() throws Exception {
		sample(R.id.javaSampleLl);
		assertEquals(ROOT + "/HelloJava/src/com/example/Main.java", activity.getCurrentFile().getPath());
		sample(R.id.cppSampleLl);
		assertEquals(ROOT + "/HelloCpp/main.cpp", activity.getCurrentFile().getPath());
		sample(R.id.androidSampleLl);
		assertEquals(ROOT + "/HelloAndroid/src/com/example/hello/HelloActivity.java", activity.getCurrentFile().getPath());
		assertTrue(new File(ROOT, "HelloAndroid/res/layout/main.xml").isFile());
		assertTrue(new File(ROOT, "HelloAndroid/libs/android-support-v4.jar").isFile());
		assertTrue(new File(ROOT, "HelloAndroid/bin/dexlibs/android-support-v4.jar").isFile());
	}

	@Test
	public void buildsTwoClassAndroidProjectWithLayoutIntoSignedApk() throws Exception {
		newProject(R.id.androidProjectLl, "Hello", "com.example.hello");
		Dialog xml = menu(R.id.androidXMLL);
		// Points the layout dialog at the res folder; the file is expected in res/layout.
		pick(xml, ROOT + "/Hello/res");
		((EditText) xml.findViewById(R.id.androidXMLNameEt)).setText("main");
		ok(xml);
		assertEquals(ROOT + "/Hello/res/layout/main.xml", activity.getCurrentFile().getPath());
		assertTrue(read("Hello/res/layout/main.xml").contains("<LinearLayout"));
		Dialog cls = menu(R.id.androidClassLl);
		pick(cls, ROOT + "/Hello/src/com/example/hello");
		((EditText) cls.findViewById(R.id.classNameEt)).setText("Greeter");
		ok(cls);
		assertEquals(ROOT + "/Hello/src/com/example/hello/Greeter.java", activity.getCurrentFile().getPath());
		assertTrue(read("Hello/src/com/example/hello/Greeter.java").startsWith("package com.example.hello;"));

		write("Hello/res/layout/main.xml", "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">\n"
				+ "<TextView android:id=\"@+id/greeting\" android:layout_width=\"wrap_content\""
				+ " android:layout_height=\"wrap_content\" android:text=\"@string/hello\"/>\n</LinearLayout>\n");
		write("Hello/src/com/example/hello/Greeter.java", "package com.example.hello;\n\npublic class Greeter {\n"
				+ "\tpublic static String greet(String name) {\n\t\treturn \"Hello, \" + name;\n\t}\n}\n");
		write("Hello/src/com/example/hello/HelloActivity.java", "package com.example.hello;\n\n"
				+ "import android.app.Activity;\nimport android.os.Bundle;\nimport android.widget.TextView;\n\n"
				+ "public class HelloActivity extends Activity {\n\t@Override\n\tprotected void onCreate(Bundle state) {\n"
				+ "\t\tsuper.onCreate(state);\n\t\tsetContentView(R.layout.main);\n"
				+ "\t\t((TextView) findViewById(R.id.greeting)).setText(Greeter.greet(\"you\"));\n\t}\n}\n");

		// The build must turn this AIDL file into gen/com/example/hello/IGreeter.java, which the
		// first assert after run() checks.
		write("Hello/src/com/example/hello/IGreeter.aidl", "package com.example.hello;\n\ninterface IGreeter {\n"
				+ "\tString greet(String name);\n}\n");

		Intent install = run();
		assertTrue(new File(ROOT, "Hello/gen/com/example/hello/IGreeter.java").isFile());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.fensabex.anacode.provider", install.getData().getAuthority());

		File apk = new File(ROOT, "Hello/bin/Hello.apk");
		// exec fails the test if aapt exits with non-zero status, so an unreadable APK fails here.
		String badging = exec("aapt", "dump", "badging", apk.getPath());
		assertTrue(badging, badging.contains("package: name='com.example.hello'"));
		assertTrue(badging, badging.contains("launchable-activity: name='com.example.hello.HelloActivity'"));
		ApkVerifier.Result verified = new ApkVerifier.Builder(apk).build().verify();
		assertTrue(verified.getErrors().toString(), verified.isVerifiedUsingV1Scheme());
		try (ZipFile zip = new ZipFile(apk)) {
			// ISO-8859-1 maps each byte to one char, so the type descriptors in the dex can be
			// searched with contains.
			String dex = new String(zip.getInputStream(zip.getEntry("classes.dex")).readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(dex.contains("Lcom/example/hello/Greeter;"));
			assertTrue(dex.contains("Lcom/example/hello/R$layout;"));
			assertNotNull(zip.getEntry("res/layout/main.xml"));
		}
	}

	@Test
	public void buildErrorsLandInThePanelWithFileAndLine() throws Exception {
		newProject(R.id.androidProjectLl, "Hello", "com.example.hello");
		new File(ROOT, "Hello/res/layout").mkdir();
		write("Hello/res/layout/main.xml", "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
				+ " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">\n"
				+ "<TextView android:layout_width=\"wrap_content\" android:layout_height=\"wrap_content\"\n"
				+ " android:text=\"@string/missing\"/>\n</LinearLayout>\n");
		CompileMessage layout = failingRun(ROOT + "/Hello/res/layout/main.xml");
		assertEquals(ROOT + "/Hello/res/layout/main.xml", layout.getPath());
		// The TextView with the missing string starts on the third line of the text written above,
		// and the panel reports that line.
		assertEquals(3, layout.getLine());

		write("Hello/res/layout/main.xml", "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\"/>\n");
		String java = ROOT + "/Hello/src/com/example/hello/HelloActivity.java";
		write("Hello/src/com/example/hello/HelloActivity.java", read("Hello/src/com/example/hello/HelloActivity.java")
				.replace("setContentView(text);", "setContentView(txt);"));
		CompileMessage error = failingRun(java);
		assertEquals(java, error.getPath());
		assertEquals(14, error.getLine());
		assertTrue(error.getMessage(), error.getMessage().contains("txt cannot be resolved"));

		// a broken library jar whose dexed copy is current fails only the packing step
		write("Hello/src/com/example/hello/HelloActivity.java", read("Hello/src/com/example/hello/HelloActivity.java")
				.replace("setContentView(txt);", "setContentView(text);"));
		File jar = new File(ROOT, "Hello/libs/android-support-v4.jar");
		write("Hello/libs/android-support-v4.jar", "not a zip");
		// Dating the jar at time 0 makes it older than its copy in bin/dexlibs, so the dex step
		// skips it and only packing reads the broken file.
		jar.setLastModified(0);
		CompileMessage apk = failingRun(java);
		assertTrue(apk.getMessage(), apk.getMessage().startsWith("Unable to add " + jar));
		// A failed packing step leaves no APK behind.
		assertTrue(!new File(ROOT, "Hello/bin/Hello.apk").exists());
	}

	@Test
	public void buildsAndDexesConsoleProjectThenRunsItInTheTerminal() throws Exception {
		newProject(R.id.javaProjectLl, "Tool", "com.example.tool");
		// A leftover file in the dalvik cache; the run is expected to delete it.
		File cached = new File("/sdcard/.anacode/dalvik-cache/stale@classes.dex");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		shadowOf(activity).clickMenuItem(R.id.menu_run);
		// The first run of a console project asks for arguments in a dialog before starting the
		// terminal.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.outputExecArgsET) != null);
		Dialog settings = ShadowDialog.getLatestDialog();
		((EditText) settings.findViewById(R.id.outputExecArgsET)).setText("one two");
		ok(settings); // its OK starts the terminal
		String dex = ROOT + "/Tool/bin/classes.dex";
		// Each argument is quoted on its own, so "one two" becomes 'one' 'two'.
		assertEquals("/system/bin/dalvikvm -cp '" + dex + "' 'com.example.tool.Tool' 'one' 'two'",
				terminalCommand(shadowOf(activity).getNextStartedActivity()));
		// A dex file starts with the magic "dex\n".
		assertTrue(new String(Files.readAllBytes(Paths.get(dex)), StandardCharsets.ISO_8859_1).startsWith("dex\n"));
		assertTrue(!cached.exists());

		// the arguments are kept in .anacode for the next run, which asks nothing
		assertEquals("/system/bin/dalvikvm -cp '" + dex + "' 'com.example.tool.Tool' 'one' 'two'", terminalCommand(run()));
	}

	@Test
	public void exportsApkSignedWithKeystoreFromKeystoreDialogAndAligned() throws Exception {
		newProject(R.id.androidProjectLl, "Hello", "com.example.hello");
		new KeystoreDialog(activity, ROOT, new KeystoreDialog.OnKeystoreCreatedListener() {
			@Override
			public void onKeystoreCreated(String name, String folder, String password) {
				try {
					// as the settings screen stores it
					JSONObject keystore = activity.getSettings().getItem("keystore").getJSONObject("items");
					keystore.getJSONObject("password").put("value", NHelper.encrypt(password));
					keystore.getJSONObject("file").put("value", folder + "/" + name);
					activity.getSettings().save();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}).show();
		Dialog keys = ShadowDialog.getLatestDialog();
		((EditText) keys.findViewById(R.id.keystoreNameEt)).setText("release");
		((EditText) keys.findViewById(R.id.keystorePasswordEt)).setText("secret1");
		((EditText) keys.findViewById(R.id.aliasEt)).setText("rel");
		((EditText) keys.findViewById(R.id.ownerEt)).setText("Tester");
		((EditText) keys.findViewById(R.id.validityEt)).setText("25");
		ok(keys);
		assertTrue(new File(ROOT, "release.keystore").isFile());

		shadowOf(activity).clickMenuItem(R.id.menu_exportapk);
		ShadowLooper.idleMainLooper();
		// Picks the first row of the export list; the password dialog it opens takes the keystore
		// password.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listContent)).performItemClick(0);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.textValueEt)).setText("secret1");
		((AlertDialog) password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a new, showing alert that reports the export, since export runs off the main
		// thread.
		await(() -> ShadowDialog.getLatestDialog() != password && ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog(), R.id.alertMessageTV).contains("export succesful"));

		File apk = new File(ROOT, "Hello/bin/Hello.apk");
		// Once aligned, the intermediate unaligned APK is removed.
		assertTrue(!new File(ROOT, "Hello/bin/Hello_unaligned.apk").exists());
		// zipalign -c 4 checks 4-byte alignment, and exec turns a non-zero exit into a failure.
		exec("zipalign", "-c", "4", apk.getPath());
		ApkVerifier.Result verified = new ApkVerifier.Builder(apk).build().verify();
		assertTrue(verified.getErrors().toString(), verified.isVerifiedUsingV1Scheme());
		X509Certificate signer = verified.getSignerCertificates().get(0);
		// The subject comes from the owner field entered in the keystore dialog.
		assertEquals("CN=Tester", signer.getSubjectX500Principal().getName());
		assertEquals("SHA256withRSA", signer.getSigAlgName());
		assertEquals(2048, ((RSAPublicKey) signer.getPublicKey()).getModulus().bitLength());
	}

	@Test
	public void sampleThatCannotBeExtractedIsReportedAndNotOpened() throws Exception {
		// A plain file already sits where the sample's folder must go, so extraction fails.
		write("HelloJava", "a file where the sample's folder goes");
		sample(R.id.javaSampleLl);
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.alertMessageTV).startsWith("There was an error while extracting the sample"));
		// The current file may be null, or it may be a file from outside ROOT that was open
		// before.
		assertTrue(activity.getCurrentFile() == null || !activity.getCurrentFile().getPath().startsWith(ROOT));
	}

	@Test
	public void projectDialogWithNativeAndJavaFlagsMakesTheJavaProject() throws Exception {
		String[] folder = new String[1];
		// Both flags are set; the test expects a Java project with its main class, and the
		// listener receives the package folder.
		new NewProjectDialog(activity, true, true, (name, path) -> folder[0] = path).show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		pick(dialog, ROOT);
		((EditText) dialog.findViewById(R.id.projectNameEt)).setText("Tool");
		((EditText) dialog.findViewById(R.id.packageNameEt)).setText("com.example.tool");
		ok(dialog);
		assertEquals(ROOT + "/Tool/src/com/example/tool", folder[0]);
		assertTrue(new File(folder[0], "Tool.java").isFile());
	}

	@Test
	public void mainActivityFollowsASelfClosingActivity() throws Exception {
		new File(ROOT, "N").mkdirs();
		// The first activity closes itself, so findMainClass must get past it to the activity that
		// holds the MAIN action.
		write("N/AndroidManifest.xml", "<manifest package=\"com.n\"><application>\n<activity android:name=\".Other\"/>\n"
				+ "<activity android:name=\"android.app.NativeActivity\"><intent-filter>"
				+ "<action android:name=\"android.intent.action.MAIN\"/></intent-filter></activity>\n</application></manifest>\n");
		assertEquals("android.app.NativeActivity", BuildHelper.findMainClass(ROOT + "/N", false));
	}

	/** Picks New…, then the row; returns the dialog the row opened. */
	private Dialog menu(int row) {
		new CodeTypeDialog().show(null, null);
		// Taps the row in the type chooser, then idles the looper so the dialog that the row
		// posted is shown.
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	private void sample(int row) {
		Dialog dialog = menu(row);
		pick(dialog, ROOT);
		// Chooses the first sample of the list shown for that kind.
		shadowOf((ListView) dialog.findViewById(R.id.sampleList)).performItemClick(0);
		ShadowLooper.idleMainLooper();
	}

	private void newProject(int row, String name, String pkg) {
		Dialog dialog = menu(row);
		pick(dialog, ROOT);
		((EditText) dialog.findViewById(R.id.projectNameEt)).setText(name);
		((EditText) dialog.findViewById(R.id.packageNameEt)).setText(pkg);
		ok(dialog);
	}

	/** What Explorer's folder mode hands back. */
	private static void pick(Dialog dialog, String folder) {
		// Sets the folder's name as the text and the full path as the tag, as the picker would, so
		// the dialogs read the path from the tag.
		TextView path = (TextView) dialog.findViewById(R.id.pathTv);
		path.setText(new File(folder).getName());
		path.setTag(folder);
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles after the click so that work posted by OK, such as opening the new file, runs
		// before the caller checks.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the open file's project and waits for the activity that this build starts. */
	private Intent run() throws Exception {
		// Flushes pending work, then makes sure no started activity is left over, so the one
		// awaited below comes from this run.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getNextStartedActivity()); // none left from an earlier step
		shadowOf(activity).clickMenuItem(R.id.menu_run);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog is expected to be showing right after the click, before any build
		// work finishes.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		ShadowLooper.idleMainLooper();
		// Idling once more lets the build's posted dismissal of the progress dialog run.
		assertTrue(!progress.isShowing());
		return started[0];
	}

	private static String terminalCommand(Intent intent) {
		// Console projects are run through a terminal intent; the command line is in this extra.
		assertEquals("jackpal.androidterm.RUN_SCRIPT", intent.getAction());
		return intent.getStringExtra("jackpal.androidterm.iInitialCommand");
	}

	/** Runs the project of file, which fails to build; returns the first message of the panel. */
	private CompileMessage failingRun(String file) throws Exception {
		activity.openFile(file);
		shadowOf(activity).clickMenuItem(R.id.menu_run);
		ListView panel = (ListView) activity.findViewById(R.id.compileMessageListView);
		// The build runs on its own thread, so this waits until the panel's adapter holds at least
		// one message.
		await(() -> panel.getAdapter() != null && panel.getAdapter().getCount() > 0);
		// A failed build starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		return (CompileMessage) panel.getAdapter().getItem(0);
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Gives an empty string when the view is missing, so await conditions do not throw while
		// some other dialog is the latest.
		return view == null ? "" : view.getText().toString();
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(ROOT, file)), StandardCharsets.UTF_8);
	}

	private static void write(String file, String text) throws Exception {
		Files.write(Paths.get(ROOT, file), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String exec(String... command) throws Exception {
		// Merges stderr into stdout, so a non-zero exit shows the tool's full output in the assert
		// message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	/** Lets posted work run until the condition holds; builds run on their own threads. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Checks first and sleeps 100 ms after each failed check, until a 120 s deadline; each
		// round idles the looper so posted work keeps running.
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
		}
		fail("timed out");
	}
}
