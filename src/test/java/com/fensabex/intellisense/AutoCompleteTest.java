/*
 * Opens real files written to a temporary folder in one AnacodeActivity started as a device with
 * physical keys. It waits for the intellisense worker thread, types through the virtual key map,
 * and reads the completion list. suggest synchronises with two asynchronous paths. The background
 * re-parse is detected by the list receiving a new adapter. The delayed show task on the
 * intellisense Timer is awaited by queueing a latch task behind it. Within a test every open
 * reuses the same activity, so earlier files, settings and project indexes stay in place. Project
 * indexes are checked as .anacodept.act files written next to the sources.
 */
package com.fensabex.intellisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.AnacodeHost;
import com.fensabex.anacode.R;
import com.fensabex.intellisense.parsers.CParser;
import com.fensabex.intellisense.parsers.JavaParser;
import com.fensabex.intellisense.parsers.JsSymbolParser;
import com.fensabex.intellisense.parsers.ParserBase;
import com.fensabex.intellisense.parsers.ParserBase.CompletionState;
import com.fensabex.intellisense.parsers.PhpParser;
import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.TreeNode;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Code completion in the running editor: files opened in AnacodeActivity, keys typed as a device
 * with physical keys sends them, the list read after the settings' delay.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoCompleteTest {
	/**
	 * A fresh folder for each test, deleted by the rule when the test ends.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit makes a new instance per test, so each test starts the activity at most once, on its
	 * first open.
	 */
	private AnacodeActivity activity;

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Creating parent folders lets names such as "res/layout/main.xml" or "c/shape.h" work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Opens the file with the caret at its end, once its trees are loaded and its text parsed. */
	private void open(String name, String text) throws Exception {
		if (activity == null) {
			// The qwerty qualifier must be set before start so the activity's configuration
			// reports physical keys.
			RuntimeEnvironment.setQualifiers("+qwerty");
			activity = AnacodeHost.start();
			// key presses leave touch mode, so the list keeps a selected row
			ReflectionHelpers.setField(ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mAttachInfo"),
					"mInTouchMode", false);
		}
		activity.openFile(write(name, text).getPath());
		// The worker thread is read by reflection. join waits at most 20 s and does not fail if
		// the worker is still running afterwards.
		Thread worker = ReflectionHelpers.getField(activity.getIntellisense(), "worker");
		worker.join(20000);
		// The caret goes to the end only after parsing, so typed text is appended to the file.
		activity.getEditor().setSelectionStart(text.length());
	}

	private void type(String s) {
		// The virtual key map turns each character into down and up events, with shift where
		// needed. getEvents returns null for a character it cannot map, which would throw here.
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s.toCharArray())) {
			// No looper idling happens here; suggest idles the looper after typing.
			activity.dispatchKeyEvent(e);
		}
	}

	private void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// Runs anything the key press posted before the caller checks the editor.
		ShadowLooper.idleMainLooper();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.autoListLV);
	}

	/**
	 * Wakes the 5 s background re-parse and waits until it has hidden the list through the UI thread
	 * (the hide gives the list a new adapter), then types s and gives the names listed once the
	 * delayed show has run (none while the list is hidden).
	 */
	private List<String> suggest(String s) throws Exception {
		// Flushes pending UI tasks so the adapter read next is the current one.
		ShadowLooper.idleMainLooper();
		ListAdapter parsed = list().getAdapter();
		activity.startBackgroundParse();
		// Polls in 10 ms sleeps for up to 60 s of real time until the re-parse has replaced the
		// adapter.
		for (long end = System.currentTimeMillis() + 60000; list().getAdapter() == parsed; Thread.sleep(10)) {
			assertTrue("no re-parse", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		// The list is hidden explicitly, so only the typing below can show it.
		activity.getIntellisense().hide();
		ShadowLooper.idleMainLooper();
		type(s);
		// the typing's show task is scheduled on this timer, which runs its tasks in order
		CountDownLatch shown = new CountDownLatch(1);
		// A Timer runs its tasks one at a time on its own thread. With a delay of, say, 500 ms,
		// the typing's show task is due at 500 and this latch at 501, so the latch fires only
		// after the show task has finished.
		Timer timer = ReflectionHelpers.getField(activity.getIntellisense(), "delayTimer");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				shown.countDown();
			}
		}, activity.getSettings().getAutoCompleteTime() + 1);
		assertTrue(shown.await(60, TimeUnit.SECONDS));
		// Runs the UI work the show task posted.
		ShadowLooper.idleMainLooper();
		List<String> names = new ArrayList<>();
		// Visibility is checked on each pass, so a hidden list yields an empty result however many
		// items its adapter holds.
		for (int i = 0; activity.findViewById(R.id.autolist).getVisibility() == View.VISIBLE
				&& i < list().getAdapter().getCount(); i++) {
			names.add(list().getAdapter().getItem(i).toString());
		}
		return names;
	}

	/** A prefix lists every expected name; a second prefix, on a new line, lists nothing. */
	private void completes(String name, String text, String prefix, String none, String... expected) throws Exception {
		open(name, text);
		List<String> names = suggest(prefix);
		assertTrue(name + ": " + names, names.containsAll(Arrays.asList(expected)));
		// The newline keeps the unknown prefix from joining the word typed before it.
		assertEquals(name, Arrays.asList(), suggest("\n" + none));
	}

	@Test
	public void javaCompletesReferenceKeywordsAndBufferSymbols() throws Exception {
		completes("Main.java", "class Main {\n  int count;\n  void countAll() {\n    ", "Str", "Qzx",
				"String", "StringBuilder");
		// Symbols from the buffer are listed too, with methods written with their parentheses.
		assertTrue(suggest("\ncou").containsAll(Arrays.asList("count", "countAll()")));
		assertTrue(suggest("\nretu").contains("return"));
	}

	@Test
	public void cppCompletes() throws Exception {
		// C++ entries carry their parameter lists, and keywords such as struct appear in the same
		// list.
		completes("main.cpp", "int main() {\n", "str", "qzx", "strlen(const char *s)", "strcmp(const char *s1, const char *s2)", "struct");
	}

	@Test
	public void phpCompletesFunctionsAndVariables() throws Exception {
		completes("index.php", "<?php\n$count = 1;\n$counter = 2;\n", "str", "zzq", "strlen($string)", "strpos($haystack, $needle)");
		// PHP variables are matched with their $ included.
		assertTrue(suggest("\n$cou").containsAll(Arrays.asList("$count", "$counter")));
	}

	@Test
	public void javascriptCompletesFunctions() throws Exception {
		completes("app.js", "function drawBox(w) {}\nfunction drawLine() {}\n", "dra", "zzq", "drawBox(w)", "drawLine()");
	}

	@Test
	public void htmlCssJsonComplete() throws Exception {
		completes("index.html", "<html>\n", "hea", "zzq", "head", "header");
		completes("style.css", "body {\n", "bac", "zzq", "background", "background-color");
		completes("package.json", "{\n", "def", "zzq", "default", "definitions");
		// An XML file under res/layout completes Android view names.
		completes("res/layout/main.xml", "<LinearLayout>\n", "Image", "zzq", "ImageView", "ImageButton");
	}

	@Test
	public void memberCompletion() throws Exception {
		open("Main.java", "class Main {\n  String s = \"\";\n  void f() {\n    ");
		// After a dot the list holds members of the variable's type.
		assertTrue(suggest("s.").containsAll(Arrays.asList("length()", "charAt(int index)")));
		assertTrue(suggest("\nMath.").contains("max(int a, int b)"));
		// Each open switches files in the same activity, and every file must complete members in
		// its own language.
		open("main.cpp", "#include <string>\nusing namespace std;\nstring t;\n");
		assertTrue(suggest("t.").contains("c_str()"));
		open("index.php", "<?php\n$d = new DateTime();\n");
		assertTrue(suggest("$d->").contains("format($format)"));
		open("app.js", "var x = [];\n");
		assertTrue(suggest("x.").contains("push(item)"));
	}

	@Test
	public void androidXmlTagsAndAttributes() throws Exception {
		open("res/layout/main.xml", "<LinearLayout>\n");
		assertTrue(suggest("<").containsAll(Arrays.asList("TextView", "Button")));
		// After a tag name and the android: prefix the list holds attribute names, including
		// layout ones.
		assertTrue(suggest("TextView android:").containsAll(Arrays.asList("text", "textSize", "layout_width")));
		open("res/drawable/bg.xml", "<shape>\n");
		// A file under res/drawable gets drawable tags and attributes, such as color inside solid.
		assertTrue(suggest("<solid android:").contains("color"));
	}

	@Test
	public void acceptingAClassAddsItsImport() throws Exception {
		open("Main.java", "package a;\n\nclass Main {\n  ");
		// The exact list fixes the order: ArrayList first, Arrays second.
		assertEquals(Arrays.asList("ArrayList", "Arrays"), suggest("Arra"));
		// Down, up, down ends one row below the first, on Arrays, which Enter accepts.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_ENTER);
		// The import goes directly after the package line, before the blank line, and the accepted
		// name replaces the typed prefix.
		assertEquals("package a;\nimport java.util.Arrays;\n\nclass Main {\n  Arrays", activity.getEditor().getText());
		suggest(" x;\n  HashM");
		list().getChildAt(0).performClick();
		suggest(" y;\n  HashM");
		list().getChildAt(0).performClick();
		assertTrue(activity.getEditor().getText().startsWith("package a;\nimport java.util.Arrays;\n"
				+ "import java.util.HashMap;\n\n"));
		// split yields one more piece than there are matches, so this asserts the import appears
		// exactly once after HashMap was accepted twice.
		assertEquals(1, activity.getEditor().getText().split("import java.util.HashMap;").length - 1);
		open("B.java", "class B {\n  ");
		suggest("ArrayL");
		key(KeyEvent.KEYCODE_ENTER);
		// A file without a package line gets the import as its very first line.
		assertEquals("import java.util.ArrayList;\nclass B {\n  ArrayList", activity.getEditor().getText());
	}

	@Test
	public void acceptingAMethodShowsItsArgumentsUntilTheCaretLeavesTheLine() throws Exception {
		open("Main.java", "class Main {\n  void f() {\n    int m = ");
		suggest("Math.");
		// Moves one row below the first before accepting, and the text check below expects
		// Math.max to be the one accepted.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_ENTER);
		TextView args = (TextView) activity.findViewById(R.id.autolist_argsTV);
		assertTrue(activity.getEditor().getText().endsWith("int m = Math.max("));
		assertEquals(View.VISIBLE, args.getVisibility());
		assertEquals("int a, int b", args.getText().toString());
		// Moving left stays on the same line, so the argument hint remains; moving up leaves the
		// line and hides it.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(View.VISIBLE, args.getVisibility());
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(View.GONE, args.getVisibility());
	}

	@Test
	public void backgroundReparseKeepsSymbolsAndHidesTheListOnTheUiThread() throws Exception {
		open("Main.java", "class Main {\n  int alpha;\n  ");
		assertEquals(Arrays.asList("alpha"), suggest("alp"));
		activity.startBackgroundParse();
		// the list stays until the UI thread runs the task that the re-parse posted
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		int tasks = 0;
		for (long end = System.currentTimeMillis() + 60000; activity.findViewById(R.id.autolist).getVisibility() == View.VISIBLE; ) {
			assertTrue("no re-parse", System.currentTimeMillis() < end);
			if (main.isIdle()) {
				Thread.sleep(10);
			} else {
				main.runOneTask();
				tasks++;
			}
		}
		assertTrue(tasks > 0);
		// Finishes the typed "alp" into "alpha = 1;" and then declares alphabet, so the next
		// re-parse finds both symbols.
		type("ha = 1;\n  int alphabet;\n  ");
		assertEquals(Arrays.asList("alpha", "alphabet"), suggest("alp"));
	}

	@Test
	public void aSecondParseLeavesTheTableReadersHaveWhole() throws Exception {
		open("Main.java", "class Main {\n  ");
		for (ParserBase p : new ParserBase[] {new JavaParser(), new CParser(), new JsSymbolParser(), new PhpParser()}) {
			// One text holds declarations in every parser's syntax, so each parser finds an alpha.
			p.parseContent("int alpha; var alpha; $alpha;");
			PairList<String, TreeNode> table = p.getSymbolTable();
			// The table taken before this second parse must still have entries afterwards; an
			// empty prefix matches every entry.
			p.parseContent("");
			assertFalse(p.getClass().getSimpleName(), table.findByPrefix("", false).isEmpty());
		}
	}

	@Test
	public void delayedShowWaitsForTheIndexOffTheUiThread() throws Exception {
		open("Main.java", "class Main {\n  ");
		AutoComplete ac = activity.getIntellisense();
		// Marks the index as not ready and sets the static completion state to a plain, non-member
		// prefix "Str".
		ReflectionHelpers.setField(ac, "ready", false);
		CompletionState.memberAccess = false;
		CompletionState.suggestion = "Str";
		// Sets ready after 20 s, or sooner when interrupted, because the catch falls through to
		// the setField call.
		Thread index = new Thread(() -> {
			try {
				Thread.sleep(20000);
			} catch (InterruptedException e) {
			}
			ReflectionHelpers.setField(ac, "ready", true);
		});
		index.start();
		// The task runs on the test thread. The index thread still being alive afterwards shows
		// that run returned without waiting out the 20 s.
		ac.new DelayedShowTask().run();
		ShadowLooper.idleMainLooper();
		assertTrue("the UI thread waited for the index", index.isAlive());
		index.interrupt();
		index.join();
		// Interrupting sets ready; idling a second lets the deferred show complete.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(ac.isShowing());
		assertTrue(list().getAdapter().getCount() > 0);
	}

	@Test
	public void javaProjectIndexFromSources() throws Exception {
		// The manifest sits in j, and the index is expected in that same folder while the source
		// being opened is deeper inside j.
		write("j/AndroidManifest.xml", "<manifest/>");
		write("j/src/com/ex/Util.java", "package com.ex;\npublic class Util {\n  public static int twice(int x) { return 2 * x; }\n"
				+ "  public static final int LIMIT = 3;\n}\n");
		open("j/src/com/app/Main.java", "package com.app;\n\nclass Main {\n  int x = ");
		assertTrue(new File(tmp.getRoot(), "j/.anacodept.act").exists());
		assertEquals(Arrays.asList("Util"), suggest("Uti"));
		// Enter accepts Util and adds its import from the project's sources.
		key(KeyEvent.KEYCODE_ENTER);
		// The static members of Util are listed in this order, and row 1 is a TreeNode carrying
		// the method's return type.
		assertEquals(Arrays.asList("LIMIT", "twice(int x)"), suggest("."));
		assertEquals("int", ((TreeNode) list().getAdapter().getItem(1)).getReturnType());
		assertTrue(activity.getEditor().getText().startsWith("package com.app;\nimport com.ex.Util;\n"));
	}

	@Test
	public void ctagsIndexOfACProject() throws Exception {
		write("c/shape.h", "class Shape {\npublic:\n  int area() { return 0; }\n  int sides;\n};\nint add_numbers(int a, int b) { return a + b; }\n");
		open("c/main.cpp", "#include \"shape.h\"\nShape *p;\n");
		File index = new File(tmp.getRoot(), "c/.anacodept.act");
		assertTrue(index.exists());
		// Indexed C entries list parameters without a space after the comma.
		assertTrue(suggest("add_").contains("add_numbers(int a,int b)"));
		assertTrue(suggest("\np->").containsAll(Arrays.asList("area()", "sides")));
		// leaving a file indexes it again; a file of the same folder then reads the stored index
		write("c/main.cpp", "int sub_numbers(int a, int b) { return a - b; }\n");
		open("c/util.cpp", "");
		assertTrue(new String(Files.readAllBytes(index.toPath())).contains("sub_numbers(int a,int b)"));
		// Opening a file in another folder leaves folder c, so the next open in c must read the
		// index again.
		open("d/x.cpp", "");
		// Writes a hand-made index in the stored tab-separated form. saved_only exists in no
		// source file, so listing it proves the index was read from disk.
		Files.write(index.toPath(), "-\t0\tx.h\n--\t6\tsaved_only()\tint\n".getBytes());
		open("c/other.cpp", "");
		assertEquals(Arrays.asList("saved_only()"), suggest("save"));
	}

	@Test
	public void ctagsIndexOfAPhpProject() throws Exception {
		write("p/cart.php", "<?php\nclass Cart {\n  function addItem($item) {}\n  function total() {}\n}\n");
		open("p/index.php", "<?php\n$c = new Cart();\n");
		// PHP classes and their methods go into the same kind of index, in the project folder.
		assertTrue(new File(tmp.getRoot(), "p/.anacodept.act").exists());
		assertEquals(Arrays.asList("Cart"), suggest("Car"));
		assertTrue(suggest("\n$c->").containsAll(Arrays.asList("addItem($item)", "total()")));
	}
}
