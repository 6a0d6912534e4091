/*
 * Each test starts the app with the C/C++ purchase flushed in and waits until the unpacked g++ and
 * make binaries are executable; the After method clears the purchase again. Sources are written
 * under a temporary folder, and run opens one, picks Run from the menu and waits for the build
 * thread and its progress dialog to finish. Results are read from the compile message list through
 * panel, while terminal takes the command from the started terminal intent and runs it with sh,
 * returning its output.
 */
package com.obdeza.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeHost;
import com.fensabex.anacode.CompileMessagePanel.CompileMessage;
import com.fensabex.anacode.R;
import com.fensabex.anacode.exception.Inventory;
import com.fensabex.anacode.exception.Purchase;
import com.fensabex.dialogs.CppClassDialog;
import com.fensabex.dialogs.ExecSettingsDialog;
import com.fensabex.editor.FileUtils;
import com.fensabex.execution.AnacodeConfig;
import com.fensabex.jni.NHelper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 14: C and C++ compiled with the toolchain stand-in, make projects, run settings, new class. */
@RunWith(RobolectricTestRunner.class)
public class CppBuildTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AnacodeActivity a;

	/** Starts the app with the C/C++ feature bought and waits for the toolchain to unpack. */
	private void start() throws Exception {
		a = AnacodeHost.start();
		// Dialogs left from startup are dismissed so the latest dialog after a click belongs to
		// the build.
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		Inventory inv = new Inventory();
		inv.addPurchase(new Purchase("fensabex.cpp"));
		NHelper.flush(inv);
		final File gpp = new File(a.getApplicationInfo().dataDir,
				"arm-linux-androideabi-4.6/prebuilt/linux-arm/arm-linux-androideabi/bin/g++");
		// Both binaries sit in the same bin folder and both must be executable before a build can
		// start.
		waitFor(() -> gpp.canExecute() && new File(gpp.getParent(), "make").canExecute());
	}

	@After
	public void unpaid() {
		NHelper.flush(new Inventory());
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 600 polls 100 ms apart, about 60 s, idling the main looper each time so posted
		// UI work runs; the final check fails the test on timeout.
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.call());
	}

	private File write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Opens the file and picks Run; returns once the build's thread has ended and its progress dialog is gone. */
	private void run(File f) throws Exception {
		a.openFile(f.getPath());
		shadowOf(a).clickMenuItem(R.id.menu_run);
		// Taken right after the click, before the build can dismiss it.
		final Dialog progress = ShadowDialog.getLatestDialog();
		// Threads are found by name and joined for up to 60 s each; one not yet started is missed,
		// which the wait on the dialog covers.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("CompileThread") || t.getName().equals("BuildThread"))
				t.join(60000);
		waitFor(() -> !progress.isShowing());
		// Advances the main looper by one second so delayed posts run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** The terminal intent's command run by a shell in "/", as the terminal app would. */
	private String terminal() throws Exception {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals("jackpal.androidterm.RUN_SCRIPT", intent.getAction());
		// Runs in "/" with errors merged into the output; a nonzero exit fails with that output as
		// the message.
		Process p = new ProcessBuilder("sh", "-c", intent.getStringExtra("jackpal.androidterm.iInitialCommand"))
				.directory(new File("/")).redirectErrorStream(true).start();
		// Output is read fully before waitFor so a full pipe cannot stall the shell.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static void click(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String panel() {
		ListView list = (ListView) a.findViewById(R.id.compileMessageListView);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CompileMessage m = (CompileMessage) list.getAdapter().getItem(i);
			// One line per message: type, file name, colon, line number.
			s.append(m.getType()).append(' ').append(new File(m.getPath()).getName()).append(':')
					.append(m.getLine()).append('\n');
		}
		return s.toString();
	}

	@Test
	public void compilesATwoFileProgramAndRunsItWithItsArguments() throws Exception {
		start();
		write("hello/greet.h", "#include <stdio.h>\ninline void greet(const char *s) { printf(\"hi %s\\n\", s); }\n");
		File main = write("hello/main.cpp", "#include \"greet.h\"\nint main(int argc, char *argv[])\n{\n"
				+ "\tfor (int i = 1; i < argc; i++) greet(argv[i]);\n\treturn 0;\n}\n");
		// The config beside the sources gives the program its arguments; the quote in "it's" must
		// reach argv intact.
		write("hello/.anacode", "{\"name\":\"\",\"args\":[\"you\",\"it's\"],\"type\":\"exec\"}");
		run(main);
		assertEquals("hi you\nhi it's\n", terminal());
	}

	@Test
	public void errorsStopTheRunAndWarningsDoNot() throws Exception {
		start();
		run(write("bad.cpp", "int main()\n{\n\tint unused;\n\treturn 0\n}\n"));
		assertTrue(panel(), panel().contains("ERROR bad.cpp:4"));
		assertNull(shadowOf(a).getNextStartedActivity());
		run(write("warn.c", "int main()\n{\n\tint unused;\n\treturn 0;\n}\n"));
		assertEquals("WARNING warn.c:3\n", panel());
		assertEquals("", terminal());
	}

	@Test
	public void makeBuildsAProjectAndAsksWhatToRun() throws Exception {
		start();
		write("Makefile-demo/main.cpp", "#include <stdio.h>\nint main(int argc, char *argv[])\n"
				+ "{\n\tprintf(\"%d\\n\", argc);\n\treturn 0;\n}\n");
		run(write("Makefile-demo/Makefile", "main: main.cpp\n\tg++ $(CFLAGS) -o main main.cpp\n"));
		// Running the Makefile builds it and then asks which output to run; the name given is
		// saved in the project folder's config.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.outputExecET)).setText("main");
		click(d);
		assertEquals("1\n", terminal()); // an empty arguments field is no argument
		assertEquals("main", AnacodeConfig.loadConfig(tmp.getRoot() + "/Makefile-demo").getName());
	}

	@Test
	public void execSettingsAreSavedAndReadBack() throws Exception {
		start();
		File src = write("p/a.cpp", "int main() { return 0; }\n");
		a.openFile(src.getPath());
		shadowOf(a).clickMenuItem(R.id.menu_exec_settings);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.outputExecET)).setText("liba.so");
		((EditText) d.findViewById(R.id.outputExecArgsET)).setText("x 2");
		((RadioButton) d.findViewById(R.id.libraryRb)).setChecked(true);
		// Confirming writes the name, the arguments split at spaces and the library type to the
		// config beside the source.
		click(d);
		AnacodeConfig.Command c = AnacodeConfig.loadConfig(src.getParent());
		assertEquals("liba.so", c.getName());
		assertEquals(Arrays.asList("x", "2"), Arrays.asList(c.getArgs()));
		assertEquals(ExecSettingsDialog.ExecType.LIBRARY, c.getType());
		shadowOf(a).clickMenuItem(R.id.menu_exec_settings);
		d = ShadowAlertDialog.getLatestAlertDialog();
		// Reopening shows the arguments joined by a space and the saved type.
		assertEquals("x 2", ((EditText) d.findViewById(R.id.outputExecArgsET)).getText().toString());
		assertTrue(((RadioButton) d.findViewById(R.id.libraryRb)).isChecked());
		// arguments are saved as typed, whatever JSON makes of them
		((EditText) d.findViewById(R.id.outputExecArgsET)).setText("--size=2 a:b");
		click(d);
		assertEquals(Arrays.asList("--size=2", "a:b"), Arrays.asList(AnacodeConfig.loadConfig(src.getParent()).getArgs()));
	}

	@Test
	public void newClassWritesHeaderAndSourceAndAsksBeforeOverwriting() throws Exception {
		start();
		File dir = tmp.newFolder("cls");
		final int[] done = {0};
		// The callback counts completed creations.
		CppClassDialog dlg = new CppClassDialog(a, dir.getPath(), (name, folder) -> done[0]++);
		dlg.show();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.classNameEt)).setText("Shape");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The files exist right after the click, without idling the looper.
		String h = new String(Files.readAllBytes(new File(dir, "Shape.h").toPath()));
		assertTrue(h, h.contains("class Shape") && h.contains("virtual ~Shape();"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "Shape.cpp").toPath())).contains("Shape::~Shape()"));
		assertEquals(1, done[0]);
		Files.write(new File(dir, "Shape.h").toPath(), "old".getBytes());
		dlg = new CppClassDialog(a, dir.getPath(), (name, folder) -> done[0]++);
		dlg.show();
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.classNameEt)).setText("Shape");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The class already exists, overwrite?", shadowOf(ask).getMessage().toString());
		// With Shape.h present the dialog asks first, and the callback waits until the question is
		// confirmed, which then overwrites the header.
		assertEquals(1, done[0]);
		click(ask);
		assertEquals(2, done[0]);
		assertFalse(new String(Files.readAllBytes(new File(dir, "Shape.h").toPath())).equals("old"));
	}

	@Test
	public void toolchainIsNotWritableByOthers() throws Exception {
		start();
		File gpp = new File(a.getApplicationInfo().dataDir, "arm-linux-androideabi-4.6/prebuilt/linux-arm/arm-linux-androideabi/bin/g++");
		// Others get no write bit on the compiler.
		assertFalse(Files.getPosixFilePermissions(gpp.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void outputBeyondThePipeBufferIsRead() throws Exception {
		start();
		StringBuilder src = new StringBuilder("int main()\n{\n");
		for (int i = 0; i < 2000; i++) src.append("\tint unused").append(i).append(";\n");
		run(write("many.c", src.append("\treturn 0;\n}\n").toString()));
		assertTrue(panel().startsWith("WARNING many.c:3\n"));
		// runCommand runs off the main thread under a 60 s limit; out[0] holds the whole output of
		// "seq 100000".
		String[] out = CompletableFuture.supplyAsync(() -> {
			try { return FileUtils.runCommand("seq 100000", null); } catch (Exception e) { throw new RuntimeException(e); }
		}).get(60, TimeUnit.SECONDS);
		assertTrue(out[0].startsWith("1\n2\n") && out[0].endsWith("\n100000\n"));
	}

	@Test
	public void compilesASourceNamedWithoutADot() throws Exception {
		start();
		// A file name with no extension still compiles; the test passes once the progress dialog
		// closes.
		new CppBuildHelper().compile(write("prog", "int main() { return 0; }\n").getPath());
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}
}
