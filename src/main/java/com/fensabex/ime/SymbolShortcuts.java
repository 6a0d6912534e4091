/*
 * Drives the row of shortcut buttons above the keyboard. Each button reaches one shared click
 * listener, which either inserts fixed text through the activity, sends a tab key event, or
 * toggles the soft-keyboard helper panel. After any of these it refreshes the autocomplete filter.
 * Buttons can be shown or hidden one by one, by tag, or as the whole bar, and the click listener
 * is attached by searching content descriptions.
 */
package com.fensabex.ime;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.editor.FileUtils;

import java.util.ArrayList;

public class SymbolShortcuts {

	private View shortcutsView;
	private Button panelMenuButton;
	private Context context;
	/**
	 * Computed once, when the class loads, by passing 38 to FileUtils.dipToPixels; it is used in
	 * the panel height below.
	 */
	public static final int symbolBarOffset = FileUtils.dipToPixels(38);

	public SymbolShortcuts(Context context) {
		this.context = context;
		shortcutsView = AnacodeActivity.getInstance()
				.findViewById(R.id.symbol_shortcuts);
		panelMenuButton = (Button) shortcutsView
				.findViewById(R.id.panelMenuBtn);
		registerClickListeners();
	}

	public void setIndentVisible(boolean visible) {
		shortcutsView.findViewById(R.id.indentBtn)
				.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Showing also re-enables each button, but hiding only sets GONE and leaves the enabled state
	 * untouched.
	 */
	public void setTaggedVisible(String tag, boolean visible) {
		ArrayList<View> buttons = findViewsByTag((ViewGroup) shortcutsView, tag);
		for (View button : buttons) {
			if (visible) {
				button.setVisibility(View.VISIBLE);
				button.setEnabled(true);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Depth-first walk: a group's matching descendants are added before the group itself, and the
	 * tag must equal the given String.
	 */
	private ArrayList<View> findViewsByTag(ViewGroup root, String tag) {
		ArrayList<View> result = new ArrayList<View>();
		final int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = root.getChildAt(i);
			if (child instanceof ViewGroup) {
				result.addAll(findViewsByTag((ViewGroup) child, tag));
			}
			final Object tagObj = child.getTag();
			if (tagObj != null && tagObj.equals(tag)) {
				result.add(child);
			}
		}
		return result;
	}

	public void setPanelMenuVisible(boolean visible) {
		panelMenuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Only views whose content description matches "symbol_btn" get the listener, so a new button
	 * without it is never wired.
	 */
	public void registerClickListeners() {
		ArrayList<View> views = new ArrayList<View>();
		shortcutsView.findViewsWithText(views, "symbol_btn",
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (int i = 0; i < views.size(); i++) {
			views.get(i).setOnClickListener(buttonClickListener);
		}
	}

	public void show() {
		shortcutsView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		shortcutsView.setVisibility(View.GONE);
	}

	/**
	 * Routed by view id; an id with no case still reaches the refreshFilter call at the end.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.indentBtn:
				// Sends only a tab key-down. No matching key-up is dispatched.
				AnacodeActivity
						.getInstance()
						.dispatchKeyEvent(
								new KeyEvent(System.currentTimeMillis(), System
										.currentTimeMillis(),
										KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB, 0, 0, 0, 0,
										KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
				break;
			// Single symbols pass 0 as the second argument, while the paired strings "<>", "</>",
			// quotes and brackets pass -1.
			case R.id.cppPointerBtn:
				AnacodeActivity.getInstance().insertText("->", 0);
				break;
			case R.id.startTagBtn:
				AnacodeActivity.getInstance().insertText("<>", -1);
				break;
			case R.id.endTagBtn:
				AnacodeActivity.getInstance().insertText("</>", -1);
				break;
			case R.id.startHtmlCommentBtn:
				AnacodeActivity.getInstance().insertText("<!--", 0);
				break;
			case R.id.endHtmlCommentBtn:
				AnacodeActivity.getInstance().insertText("-->", 0);
				break;
			case R.id.semicolonBtn:
				AnacodeActivity.getInstance().insertText(";", 0);
				break;
			case R.id.dotBtn:
				AnacodeActivity.getInstance().insertText(".", 0);
				break;
			case R.id.colonBtn:
				AnacodeActivity.getInstance().insertText(":", 0);
				break;
			case R.id.commaBtn:
				AnacodeActivity.getInstance().insertText(",", 0);
				break;
			case R.id.equelsBtn:
				AnacodeActivity.getInstance().insertText("=", 0);
				break;
			case R.id.forwardSlashBtn:
				AnacodeActivity.getInstance().insertText("\\", 0);
				break;
			case R.id.backslashBtn:
				AnacodeActivity.getInstance().insertText("/", 0);
				break;
			case R.id.starBtn:
				AnacodeActivity.getInstance().insertText("*", 0);
				break;
			case R.id.doubleQuoteBtn:
				AnacodeActivity.getInstance().insertText("\"\"", -1);
				break;
			case R.id.singleQuoteBtn:
				AnacodeActivity.getInstance().insertText("''", -1);
				break;
			case R.id.startBracketBtn:
				AnacodeActivity.getInstance().insertText("()", -1);
				break;
			case R.id.endBracketBtn:
				AnacodeActivity.getInstance().insertText(")", 0);
				AnacodeActivity.getInstance().getIntellisense().hideArgs();
				break;
			case R.id.startCurlyBracketBtn:
				AnacodeActivity.getInstance().insertText("{}", -1);
				break;
			case R.id.endCurlyBracketBtn:
				AnacodeActivity.getInstance().insertText("}", 0);
				break;
			case R.id.startSquereBracketBtn:
				AnacodeActivity.getInstance().insertText("[]", -1);
				break;
			case R.id.endSquereBracketBtn:
				AnacodeActivity.getInstance().insertText("]", 0);
				break;
			case R.id.plusBtn:
				AnacodeActivity.getInstance().insertText("+", 0);
				break;
			case R.id.minusBtn:
				AnacodeActivity.getInstance().insertText("-", 0);
				break;
			case R.id.underscoreBtn:
				AnacodeActivity.getInstance().insertText("_", 0);
				break;
			case R.id.dolarBtn:
				AnacodeActivity.getInstance().insertText("$", 0);
				break;
			case R.id.andBtn:
				AnacodeActivity.getInstance().insertText("&", 0);
				break;
			case R.id.atBtn:
				AnacodeActivity.getInstance().insertText("@", 0);
				break;
			case R.id.caretBtn:
				AnacodeActivity.getInstance().insertText("^", 0);
				break;
			case R.id.hashTagBtn:
				AnacodeActivity.getInstance().insertText("#", 0);
				break;
			case R.id.percentBtn:
				AnacodeActivity.getInstance().insertText("%", 0);
				break;
			case R.id.lessThenBtn:
				AnacodeActivity.getInstance().insertText("<", 0);
				break;
			case R.id.greatherThenBtn:
				AnacodeActivity.getInstance().insertText(">", 0);
				break;
			case R.id.pipeBtn:
				AnacodeActivity.getInstance().insertText("|", 0);
				break;
			case R.id.exclamationBtn:
				AnacodeActivity.getInstance().insertText("!", 0);
				break;
			case R.id.questionmarkBtn:
				AnacodeActivity.getInstance().insertText("?", 0);
				break;
			case R.id.waveBtn:
				AnacodeActivity.getInstance().insertText("~", 0);
				break;
			// Panel height is the screen height minus the parent's Y, the action bar and
			// symbolBarOffset, e.g. 1920 - 1200 - 168 - 100 = 452. The text passed is the
			// selection with spaces turned into "+", or the word at the cursor when nothing is
			// selected.
			case R.id.panelMenuBtn:
				if (!AnacodeActivity.getInstance().softKeyboardHelper.isShowing()) {
					String selectedText = AnacodeActivity.getInstance().getEditor()
							.getSelectedText().replaceAll(" ", "+");
					AnacodeActivity
							.getInstance()
							.softKeyboardHelper
							.show(AnacodeActivity
									.getInstance()
									.getResources()
									.getDisplayMetrics().heightPixels
									- (int) ((View) shortcutsView.getParent())
											.getY()
									- AnacodeActivity.getInstance().getActionBarHeight()
									- symbolBarOffset,
									selectedText.isEmpty() ? AnacodeActivity
											.getInstance().getEditor().getWordAtCursor()
											: selectedText);
				} else {
					AnacodeActivity.getInstance().softKeyboardHelper.dismiss();
				}
				break;
			}
			// Runs after every button, including the panel toggle, so the dropdown matches the
			// text after the insert.
			AnacodeActivity.getInstance().getIntellisense().refreshFilter();
		}
	};
}
