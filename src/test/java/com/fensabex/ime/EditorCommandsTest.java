/*
 * Runs one table of edit commands through three entry points: the Edit menu, the symbol keyboard's
 * keys and the hardware bindings from the settings. check loads each case's text, caret, anchor
 * and clipboard, runs the command and compares buffer and clipboard. Only the menu path also
 * checks that undo brings the text back. undoRedo types one char and tests undo and redo through
 * the given actions.
 */
package com.fensabex.ime;

import static com.fensabex.ime.Ui.*;
import static org.junit.Assert.*;
import android.content.ClipData;
import android.view.*;
import com.fensabex.anacode.R;
import com.fensabex.settings.AppSettings;
import com.fensabex.settings.AppSettings.KeyBinding;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The edit commands, from the Edit menu, the symbol keyboard's keys and the user's hardware shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class EditorCommandsTest {

	// Edit menu item, keyboard code, text, caret, anchor, clipboard before, text after, clipboard after
	static final Object[][] CASES = {
		{R.id.edit_copy, -5, "one two", 4, 7, "-", "one two", "two"},
		{R.id.edit_cut, -14, "one two", 4, 7, "-", "one ", "two"},
		{R.id.edit_paste, -7, "one", 0, -1, "X", "Xone", "X"},
		{R.id.edit_moveup, -9, "a\nb\nc", 2, -1, "-", "b\na\nc", "-"},
		{R.id.edit_movedown, -10, "a\nb\nc", 2, -1, "-", "a\nc\nb", "-"},
		{R.id.edit_moveup, -9, "a\nb\nc", 2, 5, "-", "b\nc\na", "-"},
		{R.id.edit_movedown, -10, "a\nb\nc", 0, 3, "-", "c\na\nb", "-"},
		{R.id.edit_copyline, -6, "\tone two\nx", 2, -1, "-", "\tone two\nx", "one two"},
		{R.id.edit_dupline, -16, "a\nb", 0, -1, "-", "a\na\nb", "-"},
		{R.id.edit_copyword, -15, "one two", 5, -1, "-", "one two", "two"},
		{R.id.edit_replaceword, -17, "one two", 5, -1, "X", "one X", "X"},
		{R.id.edit_deleteline, -8, "a\nb\nc", 2, -1, "-", "a\nc", "-"},
		{R.id.edit_selectall, -18, "a\nb", 1, -1, "-", "a\nb", "-"},
	};

	/** Runs every case through one entry point; checks buffer, clipboard and, if asked, undo of each edit. */
	static void check(Consumer<Object[]> command, boolean undo) {
		for (Object[] c : CASES) {
			// Failure messages name the keyboard code and the starting text.
			String before = (String) c[2], what = c[1] + " on " + before;
			load(before, (Integer) c[3]);
			// An anchor of -1 means no selection. Otherwise the selection runs between anchor and
			// caret: 4 and 7 select "two" in "one two", and in the move cases 2 and 5 move lines b
			// and c together.
			e.setSelectionEnd((Integer) c[4]);
			// "-" serves as the "untouched" clipboard; cases that should not touch it expect "-"
			// back.
			clipboard().setPrimaryClip(ClipData.newPlainText("", (String) c[5]));
			command.accept(c);
			assertEquals(what, c[6], text());
			assertEquals(what, c[7], clip());
			// Select all changes neither text nor clipboard, so only its selection shows an
			// effect.
			if ((Integer) c[1] == -18) assertEquals("a\nb", e.getSelectedText());
			// Undo is checked only where the text changed, since copy and select all leave nothing
			// to undo.
			if (undo && !before.equals(c[6])) {
				menu(R.id.edit_undo);
				assertEquals("undo " + what, before, text());
			}
		}
	}

	static void undoRedo(Runnable undo, Runnable redo) {
		load("ab", 2);
		keys(KeyEvent.KEYCODE_X);
		undo.run();
		assertEquals("ab", text());
		redo.run();
		assertEquals("abx", text());
	}

	@Test
	public void editMenuItemsEditAndUndo() {
		start("", 0);
		check(c -> menu((Integer) c[0]), true);
		undoRedo(() -> menu(R.id.edit_undo), () -> menu(R.id.edit_redo));
	}

	@Test
	public void symbolKeyboardKeysRunTheCommands() {
		start("", 0);
		tap(e, 10, 10);
		// Key -4 switches to the symbol panel, as EditorKeyboardTest asserts.
		tapKey((CustomKeyboardView) a.findViewById(R.id.keyboard_view), -4);
		CustomKeyboardView kv = (CustomKeyboardView) a.findViewById(R.id.symbol_keyboard_view);
		check(c -> tapKey(kv, (Integer) c[1]), false);
		undoRedo(() -> tapKey(kv, -12), () -> tapKey(kv, -13));
	}

	@Test
	public void hardwareShortcutsFromTheSettingsRunTheCommands() {
		start("", 0);
		physicalKeyboard();
		AppSettings s = a.getSettings();
		// next walks this array one entry per call, so the order must follow CASES, then undo and
		// redo for undoRedo, then home and end. Move up and down appear twice because CASES has
		// each twice.
		KeyBinding[] bound = {s.getCopyText(), s.getCut(), s.getPaste(), s.getMoveLineUp(), s.getMoveLineDown(),
				s.getMoveLineUp(), s.getMoveLineDown(), s.getCopyLine(), s.getDuplicateLine(), s.getCopyWord(),
				s.getReplaceWord(), s.getDeleteLine(), s.getSelectAll(), s.getUndo(), s.getRedo(), s.getHome(), s.getEnd()};
		int[] i = {0};
		// The index lives in an array so the lambda can advance it after sending each binding.
		Runnable next = () -> key(bound[i[0]].keyCode, bound[i[0]++].modifiers);
		check(c -> next.run(), false);
		undoRedo(next, next);
		load("ab\ncd", 4);
		next.run();
		// The caret starts at 4 on "cd", which begins at 3, so home gives 3 and end gives 5.
		assertEquals(3, caret());
		next.run();
		assertEquals(5, caret());
	}
}
