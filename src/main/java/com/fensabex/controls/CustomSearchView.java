/*
 * Turns the platform SearchView into a find bar over the editor text of AnacodeActivity's
 * instance. The one-argument constructor finds the built-in query field and go button, adds a back
 * button and wires both to one click listener. Go, or Enter in the field, runs a plain search or,
 * with the regex setting on, a case-insensitive regex search from searchPos. Each hit is cached in
 * matches, so back and later go presses step through hits already found. Expanding the view resets
 * the query.
 */
package com.fensabex.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.dialogs.DialogHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CustomSearchView extends SearchView {

	/**
	 * Fixed id given to the created back button, so the click listener can tell its clicks apart
	 * from go clicks.
	 */
	private final int backButtonId = 123456;
	private final int goButtonId;
	private Context context;
	private EditText queryField;
	private ImageView goButton;
	/**
	 * Hits for the current query, in the order found. Each entry's [0] and [1] go to selectRange,
	 * and [1] is also where the next search resumes.
	 */
	private ArrayList<Integer[]> matches;
	private Matcher matcher;
	/**
	 * Index into matches of the hit currently shown. Go searches again only once this index
	 * reaches the last cached hit.
	 */
	private int matchIndex;
	private int searchPos;
	private String query;
	private ActionViewListener actionViewListener;
	
	public CustomSearchView(Context context) {
		super(context);
		
		// The submit area, query field and go button are the framework's own views, found by
		// resolving their resource names at runtime.
		LinearLayout submitArea = (LinearLayout)findViewById(getResources().getIdentifier("android:id/submit_area",null, null));
		goButtonId = getResources().getIdentifier("android:id/search_go_btn", null, null); // go button
		
		queryField = (EditText)findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
		queryField.setTextColor(Color.BLACK);
		queryField.setOnKeyListener(keyListener);
		// The hint reflects the regex setting at construction. onActionViewExpanded refreshes it
		// in case the setting has changed since.
		if(AnacodeActivity.getInstance().getSettings().isRegexSearch()) {
			queryField.setHint(R.string.search_hint_regex);
		} else {
			queryField.setHint(R.string.search_hint_normal);
		}
		queryField.setOnFocusChangeListener(focusListener);
		queryField.setOnEditorActionListener(editorListener);
		
		goButton = (ImageView)findViewById(goButtonId);
		ImageView backButton = createBackButton();
		goButton.setPadding(0, 0, 0, 0);
		submitArea.addView(backButton, 0);

		backButton.setOnClickListener(clickListener);
		goButton.setOnClickListener(clickListener);
		
		goButton.setImageResource(R.drawable.ic_go);

		this.setSubmitButtonEnabled(true);
		
		this.matchIndex = 0;
		this.searchPos = 0;
		this.query = "";
		this.context = context;

	}

	/**
	 * This constructor looks up the query field but sets up no buttons or listeners, so the click
	 * handling needs the single-argument constructor.
	 */
	public CustomSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setSubmitButtonEnabled(true);
		
		goButtonId = getResources().getIdentifier("android:id/search_go_btn", null, null); // go button
		queryField = (EditText)findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
		
		this.searchPos = 0;
		this.context = context;
	}
	
	public void setOnActionColExpListener(ActionViewListener actionViewListener) {
		this.actionViewListener = actionViewListener;
	}
	
	public void setSearchPos(int pos) {
		searchPos = pos;
	}
	
	public void setSearchText(String text) {
		// Text of 35 characters or more is ignored and the field is left unchanged.
		if(text.length() < 35) {
			queryField.setText(text);
		}
	}
	
	private ImageView createBackButton() {
		ImageView backButton = new ImageView(AnacodeActivity.getInstance());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		backButton.setLayoutParams(lp);
		backButton.setFocusable(true);
		backButton.setImageResource(R.drawable.ic_back);
		int[] attrs = new int[] {android.R.attr.selectableItemBackground };
		// Reads the theme's selectableItemBackground so the back button shows standard touch
		// feedback.
		TypedArray ta = AnacodeActivity.getInstance().obtainStyledAttributes(attrs);
		Drawable drawableFromTheme = ta.getDrawable(0);
		ta.recycle();
		backButton.setBackground(drawableFromTheme);
		
		backButton.setId(backButtonId);
		return backButton;
	}
	
	@Override
	public void onActionViewCollapsed() {
		super.onActionViewCollapsed();
		if(actionViewListener != null)
			actionViewListener.onCollapsed();
	}
	
	@Override
	public void onActionViewExpanded() {
		super.onActionViewExpanded();

		// Clearing query makes the next go press treat the field text as a new search from 0
		// rather than a continuation.
		searchPos = 0;
		query = "";
		if(actionViewListener != null)
			actionViewListener.onExpanded();
		if(AnacodeActivity.getInstance().getSettings().isRegexSearch()) {
			queryField.setHint(R.string.search_hint_regex);
		} else {
			queryField.setHint(R.string.search_hint_normal);
		}
	}
	
	OnKeyListener keyListener = new OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			// Only Enter is consumed. Its down and up events are passed to the go button's own key
			// handling, and every other key returns false.
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					goButton.onKeyDown(keyCode, event);
				} else if(event.getAction() == KeyEvent.ACTION_UP) {
					goButton.onKeyUp(keyCode, event);
				}
				handled = true;
				break;
			}

			return handled;
		}
	};
	
	TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Hides the keyboard, then returns false so the default editor-action handling still
			// runs.
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(queryField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			return false;
		}
	};
	
	OnFocusChangeListener focusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText theEditText = (EditText) v;
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Runs both when focus is gained and when it is lost. HIDE_IMPLICIT_ONLY leaves alone
			// a keyboard that was shown explicitly.
			imm.hideSoftInputFromWindow(theEditText.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	};
	
	OnClickListener clickListener = new OnClickListener() {
		public void onClick(View view) {
			try {
				String text = queryField.getText().toString();

				if (!text.equals("")) {
					if (view.getId() == goButtonId) {
						// New text: restart at 0 and replace the cache with one empty slot for the
						// activity's search to fill. searchPos and matchIndex move only on a hit.
						if (!query.equals(
								text)) {
							searchPos = 0;
							query = text;
							matches = new ArrayList<Integer[]>();
							matches.add(new Integer[2]);
							boolean matched = false;
							if (AnacodeActivity.getInstance().getSettings().isRegexSearch()) {
								matcher = AnacodeActivity.getInstance().findMatcher(Pattern.compile(query, Pattern.CASE_INSENSITIVE));
								matched = AnacodeActivity.getInstance().applyMatcher(matcher, searchPos,
										matches.get(0));
								
								
							} else {
								matched = AnacodeActivity.getInstance().applyStringMatch(query, searchPos,
										matches.get(0));
							}
							
							if(matched) {
								searchPos = matches.get(0)[1];
								matchIndex = 0;
							}
							
						} else if (matchIndex < matches.size() - 1) {
							matchIndex++;
							AnacodeActivity.getInstance().selectRange(matches.get(matchIndex)[0],
									matches.get(matchIndex)[1]);
							searchPos = matches.get(matchIndex)[1];
						} else {
							boolean matched = false;
							Integer[] found = new Integer[2];
							if (AnacodeActivity.getInstance().getSettings().isRegexSearch()) {
								// An existing matcher is reused so its search continues. It is
								// rebuilt from query only when it is null.
								if(matcher == null)
									matcher = AnacodeActivity.getInstance().findMatcher(Pattern.compile(query, Pattern.CASE_INSENSITIVE));
								matched = AnacodeActivity.getInstance().applyMatcher(matcher, searchPos, found);
							} else {
								matched = AnacodeActivity.getInstance().applyStringMatch(query, searchPos, found);
							}
							
							if(matched) {
								matches.add(found);
								matchIndex++;
								searchPos = found[1];
							}
						}
					} else if (view.getId() == backButtonId) {
						// Back moves only while an earlier cached hit exists. searchPos is not
						// moved, so a later fresh search still resumes after the furthest hit.
						if (matches != null && matches.size() > matchIndex && matchIndex > 0) {
							matchIndex--;
							AnacodeActivity.getInstance().selectRange(matches.get(matchIndex)[0],
									matches.get(matchIndex)[1]);
						}
					}
				}
			} catch (PatternSyntaxException e) {
				DialogHelper.showAlert(context, "Pattern error", e.getMessage());
			}
		}
	};
	
	public interface ActionViewListener {
		public void onExpanded();
		public void onCollapsed();
	}
}
