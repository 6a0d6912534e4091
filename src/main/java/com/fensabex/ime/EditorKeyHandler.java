/*
 * Turns key codes from the on-screen keyboards and hardware keys into editor actions. Negative
 * codes map to commands such as moving lines, undo/redo, clipboard operations and keyboard
 * switching; real key codes either move the cursor or go to the editor view. Every action works on
 * the editor and file reached through AnacodeActivity.getInstance() and TextEditor.getInstance(),
 * and updates the AutoComplete dropdown held here. A selectionEnd of -1 means "no selection", and
 * adjustSelectionForShift keeps that anchor in step with Shift before each cursor move.
 */
package com.fensabex.ime;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.highlight.TextEditor;
import com.fensabex.intellisense.AutoComplete;

public class EditorKeyHandler {

	/**
	 * Fetched once in the constructor; every copy and paste method here reads or writes through
	 * it.
	 */
	private ClipboardManager clipboard;
	private AutoComplete intelliSense;
	private Context context;

	public EditorKeyHandler(Context context) {
		this.context = context;
		clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		intelliSense = new AutoComplete(context);
	}

	/**
	 * Returns true only for the Up/Left/Right/Down branches and for a default key that the
	 * editor's dispatchKeyEvent accepted. All other paths, including the negative commands and
	 * Page, Home and End, reach the final return false even after acting.
	 */
	public boolean handleKey(int keyCode, KeyEvent event) {
		// negative codes are editor commands
		switch (keyCode) {
		case -10:
			moveSelectionDown();
			break;
		case -9:
			moveSelectionUp();
			break;
		case -12:
			AnacodeActivity.getInstance().getCurrentFile().getHistory().undo();
			break;
		case -13:
			AnacodeActivity.getInstance().getCurrentFile().getHistory().redo();
			break;
		case -15:
			copyWordAtCursor();
			break;
		case -11:
			AnacodeActivity.getInstance().hideInput();
			break;
		case -2:
			AnacodeActivity.getInstance().hideSymbolKeyboard();
			AnacodeActivity.getInstance().showDefaultKeyboard();
			break;
		case -18:
			selectAll();
			break;
		case -17:
			pasteOverSelection();
			break;
		case -16:
			duplicateLine();
			break;
		case -4:
			AnacodeActivity.getInstance().hideDefaultKeyboard();
			AnacodeActivity.getInstance().showSymbolKeyboard();
			break;
		case -6:
			copyLine();
			break;
		case -7:
			pasteAtCursor();
			break;
		case -8:
			cutLine();
			break;
		case -14:
			cutSelection();
			break;
		case -5:
			copySelection();
			break;
		// Back and modifier keys are ignored here, so they fall to return false.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
		case KeyEvent.KEYCODE_META_LEFT:
		case KeyEvent.KEYCODE_META_RIGHT:
			break;
		// default sits mid-switch, but Java still matches the cases after it by value, so only
		// unlisted codes and these two fall-through cases reach it.
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN:
			// hide the argument hint, then handle the key as usual
			intelliSense.hideArgs();
		default:
			// With a hardware keyboard, Enter with the dropdown open inserts the suggestion instead
			// of reaching the editor. Without one, Enter always goes to the editor.
			if (intelliSense.isShowing()
					&& keyCode == KeyEvent.KEYCODE_ENTER
					&& !AnacodeActivity.getInstance().isSoftKeyboardOnly()) {
				intelliSense.acceptSelected();
			} else if (AnacodeActivity.getInstance().getEditor()
					.dispatchKeyEvent(event)) {
				// The filter is refreshed only after the editor has accepted the key, so the
				// dropdown matches the text as it now stands.
				intelliSense.refreshFilter();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// With the dropdown open, Up only moves its highlight and leaves the cursor where it
			// is.
			if (intelliSense.isShowing()) {
				intelliSense.selectPrevious();
			} else {
				adjustSelectionForShift(event);
				AnacodeActivity.getInstance().getEditor().moveCursorUp();
				AnacodeActivity.getInstance().getEditor().invalidate();

				intelliSense.onCursorMoved();
				intelliSense.hideArgs();
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			adjustSelectionForShift(event);
			// selectionStart acts as the cursor and is moved by one character; selectionEnd stays
			// as the anchor that adjustSelectionForShift set.
			if (event.isCtrlPressed()) {
				AnacodeActivity.getInstance().getEditor().moveToPreviousWord();
			} else {
				AnacodeActivity.getInstance().getEditor()
						.setSelectionStart(AnacodeActivity.getInstance().getEditor().getSelectionStart() - 1);
			}
			AnacodeActivity.getInstance().getEditor().invalidate();
			intelliSense.onCursorMoved();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			adjustSelectionForShift(event);
			if (event.isCtrlPressed()) {
				AnacodeActivity.getInstance().getEditor().moveToNextWord();
			} else {
				AnacodeActivity.getInstance().getEditor()
						.setSelectionStart(AnacodeActivity.getInstance().getEditor().getSelectionStart() + 1);
			}
			AnacodeActivity.getInstance().getEditor().invalidate();
			intelliSense.onCursorMoved();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (intelliSense.isShowing()) {
				intelliSense.selectNext();
			} else {
				adjustSelectionForShift(event);
				AnacodeActivity.getInstance().getEditor().moveCursorDown();
				AnacodeActivity.getInstance().getEditor().invalidate();
				intelliSense.onCursorMoved();
				intelliSense.hideArgs();
			}
			return true;
		case KeyEvent.KEYCODE_PAGE_DOWN:
			adjustSelectionForShift(event);
			AnacodeActivity.getInstance().getEditor().pageDown();
			AnacodeActivity.getInstance().getEditor().invalidate();
			break;
		case KeyEvent.KEYCODE_PAGE_UP:
			adjustSelectionForShift(event);
			AnacodeActivity.getInstance().getEditor().pageUp();
			AnacodeActivity.getInstance().getEditor().invalidate();
			break;
		case KeyEvent.KEYCODE_MOVE_END:
			adjustSelectionForShift(event);
			// The Shift anchor has already been set above, so extendSelectionToLineEnd grows the
			// selection from it.
			if (event.isShiftPressed()) {
				AnacodeActivity.getInstance().getEditor().extendSelectionToLineEnd();
			} else {
				AnacodeActivity.getInstance().getEditor().moveToLineEnd();
			}
			AnacodeActivity.getInstance().getEditor().invalidate();
			break;
		case KeyEvent.KEYCODE_MOVE_HOME:
			adjustSelectionForShift(event);
			AnacodeActivity.getInstance().getEditor().moveToLineStart();
			AnacodeActivity.getInstance().getEditor().invalidate();
			break;
		}

		return false;
	}

	/**
	 * With a selection, the call is delegated with false; otherwise the line below is exchanged
	 * with the current one.
	 */
	public void moveSelectionDown() {
		if (AnacodeActivity.getInstance().getEditor().getSelectionEnd() > -1) {
			TextEditor.getInstance().swapLineAndSelection(false);
		} else {
			TextEditor.getInstance().exchangeLines(
					AnacodeActivity.getInstance().getEditor().getCurrentLine() + 1,
					AnacodeActivity.getInstance().getEditor().getCurrentLine(), false);
		}
	}

	public void moveSelectionUp() {
		if (AnacodeActivity.getInstance().getEditor().getSelectionEnd() > -1) {
			TextEditor.getInstance().swapLineAndSelection(true);
		} else {
			TextEditor.getInstance().exchangeLines(
					AnacodeActivity.getInstance().getEditor().getCurrentLine(),
					AnacodeActivity.getInstance().getEditor().getCurrentLine() - 1, true);
		}
	}

	public void copyWordAtCursor() {
		// copy the word to clipboard
		copyToClipboard(AnacodeActivity.getInstance().getEditor()
				.getWordAtCursor());
	}

	/**
	 * Selects the range from 0 to the text length, so an empty text gives the range 0..0.
	 */
	public void selectAll() {
		TextEditor.getInstance().setSelectionStart(0);
		TextEditor.getInstance().setSelectionEnd(
				TextEditor.getInstance().getTextLength());
		AnacodeActivity.getInstance().getEditor().invalidate();
	}

	/**
	 * Acts only when the first clip item has text; clips whose first item has no text leave the
	 * editor unchanged.
	 */
	public void pasteOverSelection() {
		if (clipboard.hasPrimaryClip()) {
			if (clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
				TextEditor.getInstance().replaceSelection(
						clipboard.getPrimaryClip().getItemAt(0)
								.coerceToText(context).toString());
				intelliSense.hide();
			}
		}
	}

	public void duplicateLine() {
		TextEditor.getInstance().duplicateLine(
				AnacodeActivity.getInstance().getEditor().getCurrentLine());
	}

	/**
	 * Surrounding whitespace is trimmed, so a line of only spaces trims to "" and copyToClipboard
	 * then leaves the clipboard as it was.
	 */
	public void copyLine() {
		copyToClipboard(TextEditor.getInstance().currentLineText()
				.trim());
	}

	public void pasteAtCursor() {
		if (clipboard.hasPrimaryClip()) {
			if (clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
				TextEditor.getInstance().insertText(
						clipboard.getPrimaryClip().getItemAt(0)
								.coerceToText(context).toString());
				intelliSense.hide();
			}
		}
	}

	public void cutLine() {
		TextEditor.getInstance().removeLine(
				AnacodeActivity.getInstance().getEditor().getCurrentLine());
		intelliSense.hide();
	}

	/**
	 * The copy comes before the delete, because getSelectedText would find nothing once the
	 * selection is gone.
	 */
	public void cutSelection() {
		if (AnacodeActivity.getInstance().getEditor().getSelectionEnd() > -1) {
			// copy the selection to clipboard
			copyToClipboard(AnacodeActivity.getInstance().getEditor()
					.getSelectedText());
			// delete the selection
			TextEditor.getInstance().deleteSelectedText();
		}
	}

	public void copySelection() {
		if (AnacodeActivity.getInstance().getEditor().getSelectionEnd() > -1) {
			// copy the selection to clipboard
			copyToClipboard(AnacodeActivity.getInstance().getEditor()
					.getSelectedText());
		}
	}

	/**
	 * Empty strings are skipped so that an empty word or selection never replaces what is already
	 * on the clipboard.
	 */
	private void copyToClipboard(final String value) {
		if (!value.equals("")) {
			ClipData clip = ClipData.newPlainText("primaryClip", value);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Shift with no selection anchors selectionEnd at the cursor; no Shift clears the selection;
	 * Shift with a selection keeps the old anchor. Example: with the cursor at 10, Shift+Right
	 * sets the end to 10 and the start to 11, selecting 10..11.
	 */
	private void adjustSelectionForShift(KeyEvent event) {
		if (event.isShiftPressed()
				&& AnacodeActivity.getInstance().getEditor().getSelectionEnd() == -1) {
			AnacodeActivity.getInstance().getEditor()
					.setSelectionEnd(AnacodeActivity.getInstance().getEditor().getSelectionStart());
		} else if (!event.isShiftPressed()) {
			AnacodeActivity.getInstance().getEditor().setSelectionEnd(-1);
		}
	}

	public void hideSuggestions() {
		// Called from the background parse thread, so the list is hidden on the UI thread.
		AnacodeActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				intelliSense.hide();
			}
		});
	}

	public AutoComplete getIntelliSense() {
		return intelliSense;
	}

}
