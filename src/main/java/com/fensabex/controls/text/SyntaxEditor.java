/*
 * Shows and edits the text held by the TextEditor singleton as a scrolling code view with line
 * numbers, syntax colouring, a caret, selection highlighting, bracket matching and draggable
 * selection handles. Touch input goes through a GestureDetector that scrolls, flings, places the
 * caret or selects a word, and key events become buffer edits. Buffer changes come back through a
 * change listener that re-tokenizes, hides the handles and redraws. onDraw asks the Tokenizer to
 * draw each visible line and records the drawn widths for the selection painter; drawSelection
 * then adjusts horizontal scroll when a caret move has flagged it. A parser must be set before
 * text is set, drawn or changed, and no lines are drawn until setDrawingHeight or setTextSize runs
 * once the height is known.
 */
package com.fensabex.controls.text;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;
import android.widget.Scroller;

import com.fensabex.anacode.R;
import com.fensabex.anacode.StyleableIds;
import com.fensabex.highlight.Highlighter;
import com.fensabex.highlight.Tokenizer;
import com.fensabex.highlight.TextEditor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxEditor extends SurfaceView {
	public enum SyntaxLanguage {
		HTML,
		CPP,
		JAVASCRIPT,
		JAVA,
		XML,
		CSS,
		JSON,
		PHP,
		MAKEFILE		
	}
	
	/**
	 * Used for all drawing and measuring; helpers that change style, stroke or xfermode set them
	 * back afterwards, so measurements made between draws see the same typeface and text size.
	 */
	private TextPaint paint;
	/**
	 * Unscaled size; the pixel size is textSize times the display density.
	 */
	private int textSize;
	/**
	 * Width the paint measures for a single tab character; hit testing swaps it for indentWidth on
	 * each tab.
	 */
	private float tabWidth;
	/**
	 * Width a tab is drawn and measured as, four spaces by default or whatever setTabSize sets.
	 */
	private float indentWidth;
	
	/**
	 * X where text starts, right of the line-number gutter; recomputed from the line count
	 * whenever text, size or measurement changes.
	 */
	private float leftMargin;
	/**
	 * A quarter of the scaled text size; line numbers are drawn this far above the row's y.
	 */
	private int lineNumberMargin;
	private int cursorColor;
	private int currentLineColor;
	
	/**
	 * Set by caret moves and text changes, then read and cleared by the next drawSelection, which
	 * scrolls horizontally towards the caret.
	 */
	private boolean needsScrollToCursor;
	/**
	 * While true, drag and fling gestures do not scroll.
	 */
	private boolean scrollLocked;
	/**
	 * drawingHeight divided by line height; the number of rows each frame draws and the step used
	 * by pageUp and pageDown.
	 */
	private int visibleLineCount;
	private int drawingHeight;
	/**
	 * Drawn pixel width of each visible row from the last frame, indexed by line minus the first
	 * visible line; sized to visibleLineCount.
	 */
	int lineWidths[];
	
	/**
	 * Caret offset for which bracketCoords was last computed; -1 forces a new lookup on the next
	 * draw.
	 */
	private int lastCursorOffset;
	private boolean flinging;
	private Scroller scroller;
	/**
	 * Widest line drawn in the last frame, used as the fling's horizontal limit.
	 */
	private int maxLineWidth;
	/**
	 * Last scroller position consumed by computeScroll, so each frame applies only the difference.
	 */
	private int lastScrollX;
	private int lastScrollY;
	/**
	 * True while a scroller animation is being applied; when false, the next animation frame
	 * starts from the scroller's start point.
	 */
	private boolean scrolling;
	/**
	 * Mirror of the view's scroll X that scrollBy accumulates into; the overridden setters keep it
	 * in step with the real scroll.
	 */
	private int scrollXPosition;
	private int scrollYPosition;
	/**
	 * True during a drag; the scroll bar is drawn while this or flinging is set.
	 */
	private boolean touching;
	
	private GestureDetector gestureDetector;	 
	private SelectionHandles selectionHandles;
	private Typeface typeface;
	/**
	 * Created on the thread that builds the view, so timer callbacks can post their work back to
	 * it.
	 */
	private Handler handler;
	/**
	 * The selection fill is blended with multiply so the text under it stays visible.
	 */
	private PorterDuffXfermode multiplyMode;	
	
	/**
	 * Scratch buffer written by getCharCoordinates for several callers; read it before the next
	 * such call.
	 */
	private final float[] tempPoint = new float[2]; 
	private final int[] windowLocation = new int[2];
	/**
	 * Content coordinates of the bracket paired with the one at the caret, filled by
	 * findMatchingBracket.
	 */
	private final float[] bracketCoords = new float[2];
	private final float[] cursorCoords = new float[2];
	private final float[] selectionEndCoords = new float[2];
	
	private OnTextChangedListener textChangedListener;
	private OnSingleTapListener singleTapListener;
	private OnScrollListener scrollListener;
	/**
	 * Dereferenced without a null check by setText, onDraw, notifyTextChanged and
	 * getCharCoordinates.
	 */
	private Tokenizer parser;
	
	/**
	 * Redraws when the tokenizer reports new tokens, so colours catch up with the text.
	 */
	Tokenizer.Listener parserListener = new Tokenizer.Listener() {
	    @Override
	    public void onTokensReady() {
	    	invalidate();
	    }
	};
	
	/**
	 * Registered with TextEditor in the constructor; every buffer change goes into
	 * notifyTextChanged.
	 */
	TextEditor.ChangeListener bufferListener = new TextEditor.ChangeListener() {
		@Override
		public void onChanged(String text, boolean textReplaced) {
			notifyTextChanged(text, textReplaced);
		}
	};
	
	public interface OnTextChangedListener {
		void onTextChanged(String text, boolean textReplaced);
	}
	
	public interface OnSingleTapListener {
		void onSingleTap(MotionEvent ev);
	}
	
	public interface OnScrollListener {
		void onScroll(float x, float y);
	}
	
	private class EditorGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if(!scrollLocked) {
				// Only the axis with the larger movement scrolls
				if(Math.abs(e1.getRawX() - e2.getRawX()) > Math.abs(e1.getRawY() - e2.getRawY())) {
					distanceY = 0;
				} else {
					distanceX = 0;
				}
				// Keeps the scroll bar visible until onTouchEvent clears this on ACTION_UP.
				touching = true;
				scrollBy(distanceX, distanceY);
				postInvalidate();
			}
			
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {			
			if (hasFocus()) {
				// A tap during a fling only stops the fling; the caret stays put.
				if (flinging) {
					scroller.forceFinished(true);
				} else {
					// Text is drawn shifted by twice the scroll X (onDraw subtracts it on top of
					// the canvas scroll), so the touch x adds it back twice; y becomes a content
					// y.
					int offset = getOffsetForX(e.getX() - leftMargin + getScrollX() * 2, (int) (e.getY() + getScrollY()), getPaddingTop());
					// Start may lie after end, so the bounds are ordered before the containment
					// test.
					int selectionLow = TextEditor.getInstance().getSelectionStart() < TextEditor.getInstance().getSelectionEnd() ? TextEditor.getInstance().getSelectionStart() : TextEditor.getInstance().getSelectionEnd();
					int selectionHigh = TextEditor.getInstance().getSelectionStart() > TextEditor.getInstance().getSelectionEnd() ? TextEditor.getInstance().getSelectionStart() : TextEditor.getInstance().getSelectionEnd();
					// A selection end of -1 means no selection. A tap inside an existing selection
					// keeps it as it is; the tap listener is still called.
					if(TextEditor.getInstance().getSelectionEnd() != -1 && offset >= selectionLow && offset <= selectionHigh) {
						
					} else {
						// Old popups are dismissed and their pending hide cancelled before the
						// pair is replaced, so no stale handle remains.
						if (selectionHandles != null) {
							selectionHandles.hideHandles();
							selectionHandles.hideTimer.cancel();
						}
						// Caret mode uses a centre handle; showHandles with end -1 schedules it to
						// hide after three seconds.
						selectionHandles = new SelectionHandles(SelectionHandle.CENTER, SelectionHandle.RIGHT);
						TextEditor.getInstance().setSelectionEnd(-1);
						TextEditor.getInstance().setSelectionStart(offset);
						selectionHandles.showHandles(offset, -1);
					}
					if (singleTapListener != null) singleTapListener.onSingleTap(e);
					invalidate();
				}
			}
			
			return true;			
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (hasFocus()) {
				if (selectionHandles != null) {
					selectionHandles.hideHandles();
					selectionHandles.hideTimer.cancel();
				}
				// Word selection uses left and right handles; selectAtPoint needs selectionHandles
				// set before it runs.
				selectionHandles = new SelectionHandles(SelectionHandle.LEFT, SelectionHandle.RIGHT); 
				selectAtPoint((int) e.getX(), (int) e.getY());
			}
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets the detector report the rest of the gesture to this
			// view.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if(!scrollLocked) {
				// Only the axis with the larger movement flings
				if(Math.abs(e1.getRawX() - e2.getRawX()) > Math.abs(e1.getRawY() - e2.getRawY())) {
					velocityY = 0;
				} else {
					velocityX = 0;
				}
				// Velocity is negated because content moves opposite to the finger, then scaled by
				// 1.3; max Y of (lines − 1) × line height lets the last line reach the top, e.g.
				// 100 lines of 36 px give 3564.
				SyntaxEditor.this.fling(getScrollX(), getScrollY(), (int) (velocityX * -1.3f), (int) (velocityY * -1.3f), 
						0, maxLineWidth, 0, TextEditor.getInstance().getLineCount() * TextEditor.getInstance().getLineHeight() - TextEditor.getInstance().getLineHeight());
			}
			
			return true;
		}
	}
	
	public SyntaxEditor(Context context) {
		super(context);
	}
	
	public SyntaxEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The font asset name comes from the view's XML attributes and is loaded as the editor
		// typeface.
		TypedArray a = context.obtainStyledAttributes(attrs,
            StyleableIds.Styleable.FontSyntaxEditor, 0, 0);
		
		if (a != null) {
			String asset = a.getString(StyleableIds.Styleable.FontSyntaxEditor_font_file);
			typeface = Typeface.createFromAsset(context.getAssets(), asset);
			a.recycle();
		}
		
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// Density is stored on the paint so setTextSize can scale sizes from it.
		paint.density = getResources().getDisplayMetrics().density;
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setTypeface(typeface);		
		
		gestureDetector = new GestureDetector(getContext(), new EditorGestureListener());
		gestureDetector.setIsLongpressEnabled(true);
		scroller = new Scroller(getContext(), null, false);
		// Sized before measuring indent and tab so those widths match; drawingHeight is still 0
		// here, so visibleLineCount starts at 0.
		setTextSize(16);
		
		indentWidth = paint.measureText("    ");
		tabWidth = paint.measureText("\t");
		
		handler = new Handler();  
		currentLineColor = Color.rgb(255, 255, 215);
		cursorColor = Color.rgb(0, 0, 0);
		
		// Forces a bracket lookup on the first draw.
		lastCursorOffset = -1;
		
		touching = false;
		flinging = false;
		scrollLocked = false;
		lineWidths = new int[visibleLineCount];
		
		multiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
		
		// Character widths, the scanner and the buffer listener are set up once the paint has its
		// final size.
		Highlighter.measureCharWidths(paint);
		Tokenizer.startScanner();
		TextEditor.getInstance().setListener(bufferListener);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size offered by both specs whatever their mode, then sizes the gutter for
		// the current line count.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		leftMargin = getLineNumberWidth(TextEditor.getInstance().getLineCount());
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	    // Stops the keyboard from opening its full-screen extract editor, so edits are shown in
	    // this view.
	    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
	    return super.onCreateInputConnection(outAttrs);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A zero height keeps the previous value.
		if (h > 0) drawingHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public int getCurrentLine() {
		return TextEditor.getInstance().getCurrentLine();
	}
	
	public String getSelectedText() {
		return TextEditor.getInstance().getSelection();
	}
	
	public String getText() {
		return TextEditor.getInstance().getText();
	}
	
	public int getSelectionStart() {
		return TextEditor.getInstance().getSelectionStart();
	}
	
	public int getSelectionEnd() {
		return TextEditor.getInstance().getSelectionEnd();
	}
	
	public int getCurrentCursorLine() {
		int selectionStart = TextEditor.getInstance().getSelectionStart();
		// Returns -1 when there is no caret offset.
		if (selectionStart >= 0) {
			return TextEditor.getInstance().getLineForOffset(selectionStart);
		} else {
			return -1;
		}
	}
	
	public int getOffsetAt(int x, int y) {
		// Same screen-to-content conversion as a tap, including the doubled horizontal scroll.
		return getOffsetForX(x - leftMargin + getScrollX() * 2, getScrollY() + y , getPaddingTop());
	}
	
	public Matcher createMatcher(Pattern regex) {
		// The matcher runs over the text as it is at this call; later edits need a new matcher.
		return regex.matcher(TextEditor.getInstance().getText());
	}	
	
	public void setTextSize(int size) {
		textSize = size;
		// Line height is the scaled text size + 4 px. visibleLineCount and lineWidths depend on
		// it, so they are recomputed here. A drawingHeight of 0 gives an empty lineWidths array
		// until setDrawingHeight runs; onSizeChanged sets drawingHeight alone.
		lineNumberMargin = (int) (textSize * paint.density) / 4;
		paint.setTextSize(textSize * paint.density);
		TextEditor.getInstance().setLineHeight((int) (paint.getTextSize()) + 4);
		Highlighter.measureCharWidths(paint);
		visibleLineCount = drawingHeight / TextEditor.getInstance().getLineHeight();
		lineWidths = new int[visibleLineCount];
		indentWidth = paint.measureText("    ");
		tabWidth = paint.measureText("\t");
		// Bracket coordinates depend on character widths, so the cached lookup is dropped.
		lastCursorOffset = -1;
		leftMargin = getLineNumberWidth(TextEditor.getInstance().getLineCount());
		// The tokenizer draws with the same indent width and size base as the editor measures
		// with.
		Tokenizer.setTabWidth(indentWidth);
		Tokenizer.setBaseOffset(textSize);
	}
	
	public void setCurrentLineColor(int color) {
		currentLineColor = color;
	}
	
	public void setCursorColor(int color) {
		cursorColor = color;
	}
	
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
	}
	
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}
	
	public void setOnSingleTapListener(OnSingleTapListener listener) {
		singleTapListener = listener;
	}
	
	public void setOnTextChangedListener(OnTextChangedListener listener) {
		textChangedListener = listener;
	}
	
	public void setTabSize(int tabSize) {
		// Measures tabSize spaces from a run of fifteen, so tabSize must lie from 0 to 15.
		indentWidth = paint.measureText("               ".substring(0, tabSize));
	}
	
	public void setTabSize(float tabSize) {
		// Sets the indent width directly in pixels.
		indentWidth = tabSize;
	}
	
	public void setDrawingHeight(int height) {
		// A negative height falls back to 300 px.
		drawingHeight = height < 0 ? 300 : height;
		visibleLineCount = drawingHeight / TextEditor.getInstance().getLineHeight();
		lineWidths = new int[visibleLineCount];
		leftMargin = getLineNumberWidth(TextEditor.getInstance().getLineCount());
		
		// If the caret's line top now lies below the bottom of the view, its line is scrolled into
		// view, the caret offset that scrollToLine overwrites is put back, and handles of the
		// matching kind are shown again.
		getCharCoordinates(TextEditor.getInstance().getSelectionStart(), tempPoint, leftMargin);
		if (getScrollY() + drawingHeight < tempPoint[1]) {
			int offset = TextEditor.getInstance().getSelectionStart();
			scrollToLine(TextEditor.getInstance().getCurrentLine());
			TextEditor.getInstance().setSelectionStart(offset);
			if (TextEditor.getInstance().getSelectionEnd() == -1) { 
				showSelectionHandles(SelectionHandle.CENTER, SelectionHandle.RIGHT);
			} else {
				showSelectionHandles(SelectionHandle.LEFT, SelectionHandle.RIGHT);
			}
		}
		
		invalidate();
	}
	
	public void setParser(Tokenizer parser) {
		this.parser = parser;
		// Token updates from this parser trigger redraws, and it shares the editor's indent width.
		this.parser.setListener(parserListener);
		Tokenizer.setTabWidth(indentWidth);
	}
	
	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}
	
	public void setText(String text) {
		// Carriage returns are removed so CRLF input is stored with bare newlines.
		text = text.replace("\r", "");
		TextEditor.getInstance().setText(text);
		// Reports a full replacement, which re-tokenizes; scroll, bracket cache and gutter width
		// are then reset for the new text.
		notifyTextChanged(text, true);
		setScrollX(0);
		setScrollY(0);
		lastCursorOffset = -1;
		leftMargin = getLineNumberWidth(TextEditor.getInstance().getLineCount());
		parser.stopScanner();
	}
	
	public void moveCursorUp() { moveCursorByLines(-1); }
	public void moveCursorDown() { moveCursorByLines(1); }
	/**
	 * A page is one screenful of rows, visibleLineCount.
	 */
	public void pageDown() { moveCursorByLines(visibleLineCount); }
	public void pageUp() { moveCursorByLines(-visibleLineCount); }
	/**
	 * Moves the caret by whole lines, keeping its column where the target line is long enough, and
	 * scrolls when it leaves the visible rows.
	 */
	private void moveCursorByLines(int lineCount) {
		int fromLine = TextEditor.getInstance().getCurrentLine();
		// Already on the last line moving down, or on the first moving up: nothing to do.
		if(fromLine == TextEditor.getInstance().getLineCount() - 1 && lineCount > 0) return;
		if(fromLine == 0 && lineCount < 0) return;
		
		if (fromLine + lineCount < TextEditor.getInstance().getLineCount() && (fromLine + lineCount) >= 0) {
			int toLine = fromLine + lineCount;
			int toLineStart = TextEditor.getInstance().getLineStart(toLine);
			int toLineEnd = TextEditor.getInstance().getLineEnd(toLine);
			int offsetInLine = TextEditor.getInstance().getSelectionStart() - TextEditor.getInstance().getLineStart(fromLine);
			
			if (offsetInLine + toLineStart > toLineEnd) {
				TextEditor.getInstance().setSelectionStart(toLineEnd);
			} else {
				TextEditor.getInstance().setSelectionStart(offsetInLine + toLineStart);
			}		

			int lineHeight = TextEditor.getInstance().getLineHeight();
			int topLine = (int) ((float) getScrollY() / (float) lineHeight);
			int currentLine = TextEditor.getInstance().getCurrentLine();
			if ((currentLine < topLine && lineCount < 0) || (currentLine + lineCount > topLine + (visibleLineCount - 1) && (lineHeight * lineCount + scrollYPosition) > 0)) {
				// scrollToLine moves the caret to the line start, so the kept column is restored.
				int offset = TextEditor.getInstance().getSelectionStart();
				scrollToLine(currentLine);
				TextEditor.getInstance().setSelectionStart(offset);
			}
			// Lets the next draw adjust horizontal scroll to the new caret x.
			needsScrollToCursor = true;
			invalidate();
		}
	}
	
	public void moveToLineEnd() {
		// The caret goes to the end offset of its line; the next draw scrolls to it.
		TextEditor.getInstance().setSelectionStart(TextEditor.getInstance().getLineEnd(TextEditor.getInstance().getCurrentLine()));
		needsScrollToCursor = true;
	}
	
	public void extendSelectionToLineEnd() {
		// Only the selection end moves, so the caret position becomes the start of a selection to
		// the line end.
		TextEditor.getInstance().setSelectionEnd(TextEditor.getInstance().getLineEnd(TextEditor.getInstance().getCurrentLine()));
		needsScrollToCursor = true;
	}	
	
	public void moveToLineStart() {
		TextEditor.getInstance().setSelectionStart(TextEditor.getInstance().getLineStart(TextEditor.getInstance().getCurrentLine()));
		needsScrollToCursor = true;
	}
	
	public void moveToNextWord() {
		// On whitespace the caret skips the whole run; otherwise it skips to the end of the word
		// it is in.
		char currentChar = TextEditor.getInstance().getCharAt(TextEditor.getInstance().getSelectionStart());
		int skipCount = 0;
		
		if (currentChar == ' ' || currentChar == '\t') {
			skipCount += TextEditor.getInstance().getCurrentWhiteSpaceCount(false);
		} else {
			int[] pos = new int[2];
			TextEditor.getInstance().getWordBoundaries(TextEditor.getInstance().getSelectionStart(), pos);
			skipCount += pos[1] - TextEditor.getInstance().getSelectionStart();
		}
		
		// A zero skip, as at a character that is neither whitespace nor inside a word, becomes 1
		// so the caret still advances.
		if (skipCount == 0) {
			skipCount = 1;
		}
		TextEditor.getInstance().setSelectionStart(TextEditor.getInstance().getSelectionStart() + skipCount);
		needsScrollToCursor = true;
	}
	
	public int getLineForOffset(int offset) {
		return TextEditor.getInstance().getLineForOffset(offset);
	}
	
	public void setSelectionEnd(int offset) {
		TextEditor.getInstance().setSelectionEnd(offset);
	}	
	
	public void setSelectionStart(int offset) {
		TextEditor.getInstance().setSelectionStart(offset);
		needsScrollToCursor = true;
	}
	
	public void moveToPreviousWord() {
		// Looks at the character before the caret, or the first character when the caret is at 0.
		char currentChar = TextEditor.getInstance().getCharAt(TextEditor.getInstance().getSelectionStart() > 0 ? TextEditor.getInstance().getSelectionStart() - 1 : 0);
		int skipCount = 0;
		
		if (currentChar == ' ' || currentChar == '\t') {
			skipCount += TextEditor.getInstance().getCurrentWhiteSpaceCount(true);
		} else {
			String word = TextEditor.getInstance().getWordBeforeCursor();
			skipCount += word.length();
		}

		if (skipCount == 0) {
			skipCount = 1;
		}
		TextEditor.getInstance().setSelectionStart(TextEditor.getInstance().getSelectionStart() - skipCount);
		needsScrollToCursor = true;
	}
	
	public void scrollToLine(int line) {
		int offset = TextEditor.getInstance().getLineStartOffset(line);
		getCharCoordinates(offset, tempPoint, leftMargin);
		TextEditor.getInstance().setSelectionStart(offset);
		if(line > visibleLineCount) {
			setScrollY((int) tempPoint[1] - drawingHeight / 2);
		} else {
			setScrollY((int) tempPoint[1]);
		}
	}
	
	@Override
	public void setScrollX(int value) {
		// Negative scroll is clamped to 0 and mirrored into scrollXPosition so scrollBy starts
		// from the real value.
		if (value < 0) value = 0;
		scrollXPosition = value;
		super.setScrollX(value);
	}
	
	@Override
	public void setScrollY(int value) {
		// Y is only mirrored here; clamping happens in scrollBy.
		scrollYPosition = value;
		super.setScrollY(value);
	}
	
	public void updateSelectionHandles() {
		if (selectionHandles != null) {
			selectionHandles.updateHandlePositions();
		}
	}
	
	/**
	 * Scrolls vertically so the offset's line is at the top, and horizontally only when its x is
	 * off screen. Because text moves by twice the scroll, a scroll of x/2 − width/6 puts the
	 * character a third of the way across.
	 */
	public void scrollToOffset(int offset) {
		getCharCoordinates(offset, tempPoint, leftMargin);
		int xScroll = getScrollX();
		int width = getWidth();
		if (tempPoint[0] > (xScroll + width) || tempPoint[0] < xScroll) {
			setScrollX((int) (tempPoint[0] / 2) - (width / 6));
			setScrollY((int) tempPoint[1]);
		} else {
			setScrollY((int) tempPoint[1]);
		}		
	}
	
	/**
	 * Turns the scroller's absolute positions into per-frame deltas and applies them through
	 * scrollBy, so clamping, the listener and handle updates all apply; X deltas are halved there.
	 */
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if (!scrolling) {
				// On the first animation frame the previous position is the fling's start, not a
				// stale value from an earlier fling.
				lastScrollX = scroller.getStartX(); 
				lastScrollY = scroller.getStartY();
			}
			int diffX = scroller.getCurrX() - lastScrollX;
			int diffY = scroller.getCurrY() - lastScrollY;
			lastScrollX = scroller.getCurrX();
			lastScrollY = scroller.getCurrY();
			
			scrollBy((float) diffX, (float) diffY);
			scrolling = true;
			flinging = true;
		} else {
			scrolling = false;
			flinging = false;
		}
	}
	
	public void fling(int startX, int startY, int velX, int velY, int minX, int maxX, int minY, int maxY) {
		scroller.fling(startX, startY, velX, velY, minX, maxX, minY, maxY);
		// The redraw makes the framework call computeScroll, which drives the animation.
		postInvalidate();
	}
	
	/**
	 * Scrolls by a pixel delta. X is halved because text shifts by twice the scroll: a 40 px drag
	 * adds 20 to scroll X and moves the text 40 px. Both axes are clamped at 0 before the listener
	 * and handles are updated.
	 */
	public void scrollBy(float x, float y) {
		scrollXPosition = (int) x / 2 + scrollXPosition;
		if (scrollXPosition < 0) scrollXPosition = 0;
		scrollYPosition += y;
		if (scrollYPosition < 0) scrollYPosition = 0;
		if (scrollListener != null) scrollListener.onScroll(scrollXPosition, scrollYPosition);
		
		scrollTo(scrollXPosition, scrollYPosition);
		if (selectionHandles != null) {
			selectionHandles.updateHandlePositions();
		}
		invalidate();
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Only the first character of the event is typed, upper-cased when shift is held.
		char charCode = event.getCharacters().charAt(0);
		boolean shiftHeld = ((event.getMetaState() & KeyEvent.META_SHIFT_ON) == KeyEvent.META_SHIFT_ON);

		if (shiftHeld) {
			charCode = Character.toUpperCase(charCode);
		}
		
		TextEditor.getInstance().typeChar(charCode);
		return true;
	}		
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		char charCode;
		boolean shiftHeld = ((event.getMetaState() & KeyEvent.META_SHIFT_ON) == KeyEvent.META_SHIFT_ON);

		if (hasFocus()) {
			switch(keyCode) {
		    // Back and modifier keys are not edits; they fall through to the default handling.
		    case KeyEvent.KEYCODE_BACK:
		    case KeyEvent.KEYCODE_SHIFT_LEFT:
		    case KeyEvent.KEYCODE_SHIFT_RIGHT:
		    case KeyEvent.KEYCODE_CTRL_LEFT:
		    case KeyEvent.KEYCODE_CTRL_RIGHT:
		    case KeyEvent.KEYCODE_META_LEFT:
		    case KeyEvent.KEYCODE_META_RIGHT:
		    	break;
		    case KeyEvent.KEYCODE_TAB:
		    	// With no selection a tab character is typed; with one, the selection is indented
		    	// instead.
		    	if (TextEditor.getInstance().getSelectionEnd() == -1) {
		    		TextEditor.getInstance().typeChar((char) event.getUnicodeChar());
		    	} else {
		    		TextEditor.getInstance().indentSelection();
		    	}
		    	return true;
		    case KeyEvent.KEYCODE_ENTER:			    	
		    	// Auto-indent: the newline is followed by the current line's leading whitespace,
		    	// e.g. on "    foo" Enter inserts a newline plus four spaces.
		    	String lineText = TextEditor.getInstance().currentLineText();
            	int indentionLength = TextEditor.getInstance().getIndentionWhitespaceCount(lineText);
		    	if(indentionLength > 0) {
		    		TextEditor.getInstance().insertText((char) event.getUnicodeChar() + lineText.substring(0, indentionLength));
		    		break;
		    	} 
		    	TextEditor.getInstance().typeChar((char) event.getUnicodeChar());
		    	break;
		    case KeyEvent.KEYCODE_DEL:
		    	// Handled as delete through TextEditor, which decides what is removed when nothing
		    	// is selected.
		    	TextEditor.getInstance().deleteSelectedText();
		    	return true;
		    default:
		    	charCode = (char)event.getUnicodeChar();
		    	// Only printable ASCII (32 to 126) is typed here; other keys report unhandled
		    	// without reaching the default handling.
		    	if (charCode > 31 && charCode < 127) {
		    		switch (charCode) {
				    	// Opening brackets insert their closing pair and step the caret back one
				    	// from where insertText leaves it, putting it between the two.
				    	case '{':
				    		TextEditor.getInstance().insertText("{}");
				    		setRelativeCursorPosition(-1);
				    		break;
				    	case '(':
				    		TextEditor.getInstance().insertText("()");
				    		setRelativeCursorPosition(-1);
				    		break;
				    	case '[':
				    		TextEditor.getInstance().insertText("[]");
				    		setRelativeCursorPosition(-1);
				    		break;
		    			default:
		    				if (shiftHeld) {
		    					charCode = Character.toUpperCase(charCode);
		    				}
		    				TextEditor.getInstance().typeChar(charCode);
		    				break;
		    		}
		    	} else {
		    		return false;
		    	}
		    	return true;
			}
		} 
		// Reached when the view lacks focus or for back and modifier keys.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    // The detector handles the gesture first; clearing touching on release hides the scroll
	    // bar on the next draw.
	    boolean retVal = gestureDetector.onTouchEvent(ev);
	    
	    int action = ev.getAction();
	    switch (action) {
		    case MotionEvent.ACTION_UP:
		    	touching = false;
		    	break;
	    }

	    return retVal;
	}
	
	/**
	 * Shifts the caret by a signed number of characters.
	 */
	public void setRelativeCursorPosition(int offset) {
		TextEditor.getInstance().setSelectionStart(TextEditor.getInstance().getSelectionStart() + offset);
	}
	
	/**
	 * find(start) searches from start; foundLocation must hold at least two entries and receives
	 * the match start and end.
	 */
	public boolean selectNextMatch(Matcher match, int start, Integer[] foundLocation) {
		boolean found = match.find(start);
		if (found) {
			foundLocation[0] = match.start();
			foundLocation[1] = match.end();
			
			// The old end is cleared before the new start and end are set, the same sequence
			// selectRange uses, then the view scrolls to the match.
			TextEditor.getInstance().setSelectionEnd(-1);
			TextEditor.getInstance().setSelectionStart(foundLocation[0]);
			TextEditor.getInstance().setSelectionEnd(foundLocation[1]);
			scrollToOffset(foundLocation[0]);
		}
		return found;
	}
	
	public boolean selectNextOccurrence(String needle, int start, Integer[] foundLocation) {
		int found = TextEditor.getInstance().find(needle, start);
		// TextEditor.find returns -1 when there is no occurrence; the end is the start plus the
		// needle length.
		if (found > -1) {
			foundLocation[0] = found;
			foundLocation[1] = found + needle.length();
			
			TextEditor.getInstance().setSelectionEnd(-1);
			TextEditor.getInstance().setSelectionStart(foundLocation[0]);
			TextEditor.getInstance().setSelectionEnd(foundLocation[1]);
			scrollToOffset(foundLocation[0]);
		}
		return found > -1;
	}
	
	public String getWordAtCursor() {
		return TextEditor.getInstance().getWordAtCursor();
	}
	
	public String getWordBeforeCursor() {
		return TextEditor.getInstance().getWordBeforeCursor();
	}
	
	public int getCursorYPosition() {
		// Content y of the top of the caret line, without scroll.
		return TextEditor.getInstance().getCurrentLine() * TextEditor.getInstance().getLineHeight();
	}
	
	public int getCursorYPositionOnScreen() {
		int lineHeight = TextEditor.getInstance().getLineHeight();
		int topLine = (int) ((float) getScrollY() / (float) lineHeight);
		int currentLine = TextEditor.getInstance().getCurrentLine();
		
		return ((currentLine - topLine) * lineHeight) + (lineHeight / 2);
	}
	
	public void selectRange(int start, int end) {
		TextEditor.getInstance().setSelectionEnd(-1);
		TextEditor.getInstance().setSelectionStart(start);
		TextEditor.getInstance().setSelectionEnd(end);
		scrollToOffset(start);
	}
	
	/**
	 * The pending auto-hide is cancelled too, so it cannot fire later.
	 */
	public void hideSelectionHandles() {
		if (selectionHandles != null) {
			selectionHandles.hideHandles();
			selectionHandles.hideTimer.cancel();
		}
	}
	
	public void deselectAll() {
		TextEditor.getInstance().removeSelection();
		hideSelectionHandles();
	}
	
	/**
	 * Replaces any current pair with new handles of the given kinds at the present selection.
	 */
	public void showSelectionHandles(int startType, int endType) {
		if (selectionHandles != null) {
			selectionHandles.hideHandles();
			selectionHandles.hideTimer.cancel();
		}
		
		selectionHandles = new SelectionHandles(startType, endType);
		selectionHandles.showHandles(TextEditor.getInstance().getSelectionStart(), TextEditor.getInstance().getSelectionEnd());
	}
	
	/**
	 * Re-tokenizes and rescans the new text, hides handles whose offsets may no longer match,
	 * tells the listener, and flags a scroll to the caret before redrawing.
	 */
	protected void notifyTextChanged(String text, boolean textReplaced) {
		parser.tokenize(text);
		parser.requestScan();
		if (selectionHandles != null) {
			selectionHandles.hideHandles();
		}
		if (textChangedListener != null) {
			textChangedListener.onTextChanged(text, textReplaced);
		}
		needsScrollToCursor = true;
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int scrollY = getScrollY();
		int scrollX = getScrollX();
		// A negative scroll Y is treated as 0 when choosing the first line.
		int topY = scrollY < 0 ? 0 : scrollY;
		int lineHeight = TextEditor.getInstance().getLineHeight();
		int startLineFrom = (int) ((float) topY / (float) lineHeight);
		int paddingTop = getPaddingTop();
		int currentLine = TextEditor.getInstance().getCurrentLine();
		float y = TextEditor.getInstance().getLineTop(startLineFrom) + paddingTop;
		
		// Recomputed from this frame's lines only; flings use it as their limit.
		maxLineWidth = 0;
		parser.reset();
		
		// The bracket pair is looked up only when the caret has moved since the last lookup.
		if (lastCursorOffset != TextEditor.getInstance().getSelectionStart() && TextEditor.getInstance().getSelectionStart() >= 0) {
			findMatchingBracket();
			lastCursorOffset = TextEditor.getInstance().getSelectionStart();
		}
		
		for (int i = startLineFrom; i < (visibleLineCount + startLineFrom); ++i) {
			// The canvas is already translated by the scroll, and x subtracts scrollX again, so
			// text appears shifted by twice the scroll.
			float lineWidth, x = (-scrollX) + leftMargin;
			
			if (i >= TextEditor.getInstance().getLineCount()) {
				break;
			}
			
			// The current-line band is painted before the text so the text lies on top.
			if(i == currentLine) {
				drawCurrentLine(canvas, y - lineHeight + paddingTop, getWidth() + scrollX, y);
			}
			
			String lineString = TextEditor.getInstance().getLine(i);
			// The tokenizer is positioned on line i before drawing it; drawLine returns the drawn
			// width.
			parser.seekTo(i);
			lineWidth = parser.drawLine(lineString, canvas, paint, x, y, scrollX, getWidth());
			
			drawLineNumber(canvas, i + 1, currentLine, y, lineHeight);
			
			lineWidths[i - startLineFrom] = (int) lineWidth;
			if (lineWidth > maxLineWidth) maxLineWidth = (int) lineWidth;
			y += lineHeight;
		}
		// The bracket box and the selection are drawn after the text, so the multiply fill tints
		// the text instead of hiding it.
		drawMatchingBracket(canvas);
		drawSelection(canvas, lineWidths, lineHeight, paddingTop, startLineFrom);
		
		if(touching || flinging) drawScrollBar(canvas);
	}
	
	/**
	 * Paints the selection or the caret from the coordinates of selection start and end, then
	 * scrolls horizontally towards the caret if a move flagged it.
	 */
	private void drawSelection(Canvas canvas, int[] lineWidths, int lineHeight, int paddingTop, int startLineFrom) {
		int scrollX = getScrollX();
		int selectionStart = TextEditor.getInstance().getSelectionStart(), selectionEnd = TextEditor.getInstance().getSelectionEnd();
		
		getCharCoordinates(selectionStart, cursorCoords, leftMargin - scrollX);
				
		if (selectionEnd > -1) {
			getCharCoordinates(selectionEnd, selectionEndCoords, leftMargin - scrollX);
			float selectedLineCount = Math.abs(selectionEndCoords[1] - cursorCoords[1]) / lineHeight;
			
			paint.setColor(Color.rgb(49, 150, 201));
			paint.setXfermode(multiplyMode);
			
			// First selected line: the end's line when the end comes first, otherwise the caret's
			// current line.
			int displayStartLine = selectionEnd < selectionStart ? getLineForOffset(selectionEnd) : TextEditor.getInstance().getCurrentLine();
			paint.setStyle(Style.FILL);
			
			for (int i = 0; i < selectedLineCount - 1; i++) {
				int lineNum = displayStartLine + 1 + i;
				// Only rows drawn this frame have a recorded width, so the others are skipped.
				if (lineNum > startLineFrom - 1 && ((lineNum - startLineFrom) < lineWidths.length)) {
					float top = lineNum * lineHeight;
					float right = lineWidths[lineNum - startLineFrom];
					canvas.drawRect(leftMargin, top + paddingTop , right, top + lineHeight + paddingTop, paint); 
				}
			}
			
			// Orders the two points so drawing runs from the earlier offset to the later one.
			float left = selectionStart < selectionEnd ? cursorCoords[0] : selectionEndCoords[0];
			float right = selectionStart < selectionEnd ? selectionEndCoords[0] : cursorCoords[0];
			float top = selectionStart < selectionEnd ? cursorCoords[1] : selectionEndCoords[1];
			float bottom = selectionStart < selectionEnd ? selectionEndCoords[1] : cursorCoords[1];
			
			if (selectedLineCount == 0) {
				// Single-line selection: one rectangle between the two x positions.
				canvas.drawRect(left, top + paddingTop, right, bottom + paddingTop + lineHeight, paint);
			} else {
				if (displayStartLine >= startLineFrom && ((displayStartLine - startLineFrom) < lineWidths.length)) {
					// First line runs from the earlier point to its drawn width; last line runs
					// from the margin to the later point.
					canvas.drawRect(left, top + paddingTop, lineWidths[displayStartLine - startLineFrom], top + paddingTop + lineHeight, paint);
				}
				canvas.drawRect(leftMargin, bottom + paddingTop, right, bottom + paddingTop + lineHeight, paint);
			}
			paint.setXfermode(null);
			paint.setStyle(Style.FILL_AND_STROKE);
		} else if (cursorCoords[0] >= getScrollX() / 2 && hasFocus()) {
			paint.setColor(cursorColor);
			paint.setStrokeWidth(2 * paint.density);
			paint.setAlpha(130);
			canvas.drawLine(cursorCoords[0], paddingTop + cursorCoords[1], cursorCoords[0], cursorCoords[1] + getPaddingTop() + paint.getTextSize() + 3, paint);
			paint.setStrokeWidth(0);
			paint.setAlpha(255);
		}
		// A flagged caret outside the view moves the scroll a quarter of the width towards it,
		// clamped at 0 on the left.
		if (cursorCoords[0] > getWidth() + scrollX && needsScrollToCursor) {
			setScrollX(scrollX + (getWidth() / 4));
		} else if (cursorCoords[0] < scrollX && needsScrollToCursor) {
			int newScrollX = scrollX - (getWidth() / 4);
			if (newScrollX < 0) newScrollX = 0;
			setScrollX(newScrollX);
		}
		
		needsScrollToCursor = false;
	}
	
	/**
	 * Thumb size is the view's share of the content plus two extra view heights; e.g. 1000 lines
	 * of 36 px in 720 px give 37440, so 720 × 720 / 37440 ≈ 13.8, raised to the 20 px minimum.
	 */
	private void drawScrollBar(Canvas canvas) {
		final int scrollBarWidth = 3;
		final float defaultHeight = 20;
		float totalHeight = TextEditor.getInstance().getLineCount() * TextEditor.getInstance().getLineHeight() + drawingHeight * 2;
		float height = drawingHeight * (drawingHeight / totalHeight);
		if(height < defaultHeight) height = defaultHeight;
		float scrollPos = drawingHeight * (getScrollY() / (totalHeight + height));
		
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(scrollBarWidth * paint.density);
		paint.setAlpha(150);
		// Offsets by the scroll because the canvas is translated, keeping the bar 5 px from the
		// view's right edge.
		canvas.drawLine(getScrollX() + getWidth() - 5, getScrollY() + scrollPos, getScrollX() + getWidth() - 5, getScrollY() + scrollPos + height, paint); 
		paint.setStrokeWidth(0);
		paint.setAlpha(255);
	}
	
	private void drawCurrentLine(Canvas canvas, float startY, float width, float endY) {
		paint.setColor(currentLineColor);
		paint.setStyle(Style.FILL);
		// The band spans from 0 to width plus scroll so it covers the whole visible width on the
		// translated canvas.
		canvas.drawRect(0, startY, width, endY, paint);
		paint.setStyle(Style.FILL_AND_STROKE);
	}
	
	private void drawLineNumber(Canvas canvas, int lineNumber, int currentLine, float y, int lineHeight) {
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(0);
		// Numbers are drawn at the left padding, lifted by lineNumberMargin from the row's y.
		canvas.drawText(Integer.toString(lineNumber), getPaddingLeft() - getScrollX(), y - lineNumberMargin, paint);
	}
	
	private float getLineNumberWidth(int lineCount) {
		// Room for one digit per power of ten plus 3.5 units of text size / 2.5; e.g. 250 lines at
		// 40 px text give (2 + 3.5) × 16 = 88 px plus padding.
		float width = ((int) (Math.log10(lineCount)) + 3.5f) * (paint.getTextSize() / 2.5f);
		return getPaddingLeft() + width;
	}
	
	/**
	 * Draws a red box around the paired bracket found by findMatchingBracket and, when it is on
	 * another line, a dashed line in the gutter joining the two lines.
	 */
	private void drawMatchingBracket(Canvas canvas) {
		char charCode = TextEditor.getInstance().getCurrentChar();
		
		switch(charCode) {
			case '{':
			case '}':
			case '[':
			case ']':
			case '(':
			case ')':
				float cursorY = getCursorYPosition();
				float bracketY = bracketCoords[1];
				
				paint.setStyle(Style.STROKE);
				paint.setColor(Color.RED);
				paint.setStrokeWidth(1.5f);
				
				int strokeXOffset = getScrollX();
				
				canvas.drawRect(bracketCoords[0] - strokeXOffset, bracketCoords[1], bracketCoords[0] 
						+ Highlighter.charWidth(charCode) - strokeXOffset, bracketCoords[1] + paint.getTextSize() + 1, paint);
				
				float diffY = bracketCoords[1] - cursorY;
				// The dashed line is drawn only when the pair is at least one line away; it runs
				// from the bottom of the upper line to the top of the lower.
				if(Math.abs(diffY) >= TextEditor.getInstance().getLineHeight()) {
					float startLineY;
					float endLineY;
					
					if(diffY > 0) {
						startLineY = cursorY + TextEditor.getInstance().getLineHeight();
						endLineY = bracketY;
					} else {
						startLineY = cursorY;
						endLineY = bracketY + TextEditor.getInstance().getLineHeight();
					}
										
					paint.setPathEffect(new DashPathEffect(new float[] { 3, 3 }, 0));	
					canvas.drawLine(leftMargin - 3 - strokeXOffset, startLineY, leftMargin - 3 - strokeXOffset, endLineY, paint); 
					paint.setPathEffect(null);
				}
				
				paint.setStyle(Style.FILL_AND_STROKE);
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(1);
			default:
				break;
		}
	}
	
	/**
	 * For a bracket under the caret, stores the paired bracket's coordinates in bracketCoords;
	 * getPairOffset gets the bracket, its partner, the caret offset, and true for closing
	 * brackets.
	 */
	private void findMatchingBracket() {
		int charCode = TextEditor.getInstance().getCurrentChar();
		
		switch(charCode) {
		case '{':
			getCharCoordinates(TextEditor.getInstance().getPairOffset("{", "}", TextEditor.getInstance().getSelectionStart(), false), bracketCoords, leftMargin);
			break;
		case '}':
			getCharCoordinates(TextEditor.getInstance().getPairOffset("}", "{", TextEditor.getInstance().getSelectionStart(), true), bracketCoords, leftMargin);
			break;
		case '[':
			getCharCoordinates(TextEditor.getInstance().getPairOffset("[", "]", TextEditor.getInstance().getSelectionStart(), false), bracketCoords, leftMargin);
			break;
		case ']':
			getCharCoordinates(TextEditor.getInstance().getPairOffset("]", "[", TextEditor.getInstance().getSelectionStart(), true), bracketCoords, leftMargin);
			break;
		case '(':
			getCharCoordinates(TextEditor.getInstance().getPairOffset("(", ")", TextEditor.getInstance().getSelectionStart(), false), bracketCoords, leftMargin);
			break;
		case ')':
			getCharCoordinates(TextEditor.getInstance().getPairOffset(")", "(", TextEditor.getInstance().getSelectionStart(), true), bracketCoords, leftMargin);
			break;
		}
	}
	
	/**
	 * Selects the word under a screen point and shows the handles on its ends; selectionHandles
	 * must already exist.
	 */
	private void selectAtPoint(int x, int y) {
		int offset = getOffsetForX(x - leftMargin + getScrollX() * 2, getScrollY() + y , getPaddingTop());
		int pos[] = new int[2];
		
		TextEditor.getInstance().getWordBoundaries(offset, pos);
		TextEditor.getInstance().setSelectionStart(pos[0]);
		TextEditor.getInstance().setSelectionEnd(pos[1]);		
		
		postInvalidate();
		selectionHandles.showHandles(pos[0], pos[1]);
	}
	
	/**
	 * Finds the content position of an offset: y is the line top, x sums the widths of the parser
	 * pattern's matches in the line before the offset, counting each tab as indentWidth. Offsets
	 * past the line end are treated as the end.
	 */
	public void getCharCoordinates(int charIndex, float[] coordsToSet, float startXOffset) {
		int lineFrom = getLineForOffset(charIndex);
		coordsToSet[1] = lineFrom * (TextEditor.getInstance().getLineHeight());
		
		int lineIndex = charIndex - TextEditor.getInstance().getLineStart(lineFrom);
		
		if (lineIndex < 0) lineIndex = 0;
		String lineString = TextEditor.getInstance().getLine(lineFrom);
		int count = lineIndex >= lineString.length() ? lineString.length() : lineIndex;
		String toCursor = lineString.substring(0, count);
		Matcher match = parser.getPattern().matcher(toCursor);
		float xPos = 0;
		
		while (match.find()) {
			String matchString = match.group();
			if (matchString.startsWith("\t")) {
				xPos += indentWidth * TextEditor.getInstance().getCharCount(matchString, '\t');
			} else {
				xPos += Highlighter.measureText(matchString, paint);
			}
		}
		coordsToSet[0] = xPos + startXOffset;
	}
	
	/**
	 * Maps a content x and y to a text offset. The line is (y − top + 3) / line height, e.g. (76 −
	 * 8 + 3) / 36 = 1. Points below the last line give the end of the text.
	 */
	public int getOffsetForX(float xPos, int yOffset, int yStart) {
		int line = ((yOffset - yStart + 3)/ TextEditor.getInstance().getLineHeight());
		
		if (TextEditor.getInstance().getLineCount() == 0) {
			return 0;
		}
		if (line >= TextEditor.getInstance().getLineCount()) {
			return TextEditor.getInstance().getLineEnd(TextEditor.getInstance().getLineCount() - 1);
		}
		String lineString = TextEditor.getInstance().getLine(line);		
		int offset = TextEditor.getInstance().getLineEnd(line);	
		int lineStart = line > 0 ? TextEditor.getInstance().getLineEnd(line - 1) + 1 : 0;
		float textWidth = Highlighter.measureText(lineString, paint);
		int tabCount = TextEditor.getInstance().getCharCount(lineString, '\t');	
		
		// Each tab is measured as tabWidth but drawn as indentWidth; e.g. with 10 and 40, "\tfoo"
		// gains 30 px.
		float totalWidth = textWidth + (tabCount*indentWidth - tabCount*tabWidth);
		if (xPos > totalWidth) {
			// A touch right of the line's end gives the line end.
			return offset;
		} else {
			// Starts from a proportional guess, e.g. x 100 on a 400 px line of 40 characters gives
			// 10, then steps one character at a time towards x.
			float pct = (xPos / totalWidth);
			int guessOffset = (int) (pct * lineString.length());
			if (guessOffset < lineString.length()) {
				String toCursor = "";
				float guessx = 0;
				int tabsToCursor = 0;
				float diffx = 99999;
				// Walk from the proportional guess towards the touched x position
				while (true) {
					if (guessOffset < 0) {
						guessOffset = 0;
						break;
					}
					toCursor = lineString.substring(0, guessOffset);
					
					float toCursorWidth = Highlighter.measureText(toCursor, paint);
					tabsToCursor = TextEditor.getInstance().getCharCount(toCursor, '\t');
					guessx = toCursorWidth + (tabsToCursor*indentWidth - tabsToCursor*tabWidth);
					
					// Walking stops when x is within 10 px, when a step no longer brings it
					// closer, or at the line end.
					if ((Math.abs(diffx) > Math.abs(xPos - guessx))) {
						diffx = xPos - guessx;
						if (Math.abs(diffx) < 10) {
							break;
						}						
						if (diffx < 0) {
							guessOffset--;
						} else {
							guessOffset++;
						}
						if (guessOffset < lineString.length()) {
							continue;
						}
					}
					break;
				}
			}
			// A guess equal to the line length is stepped back onto the last character.
			if (guessOffset == lineString.length() && guessOffset > 0) {
				guessOffset -= 1;
			}
			// The line start is one past the previous line's end offset.
			offset = lineStart + guessOffset;
		}
		return offset;
	}	
	
	public int getLineCount() {
		return TextEditor.getInstance().getLineCount();
	}
	
	public Tokenizer.Token getSyntaxTokenAt(int line) {
		return Tokenizer.findToken(line);
	}
	
	/**
	 * Runs on the Timer's thread and posts the hide to the handler's thread, where the popups are
	 * handled.
	 */
	public class HandleHideTask extends TimerTask {
    	@Override
    	public void run() {
    		handler.post(new Runnable() {					
				@Override
				public void run() {
					if (selectionHandles != null) {
						selectionHandles.hideHandles();
					}
				}
			});
    		
    	}
	}	
	
	/**
	 * Owns the start and end handle popups; active is set while they are shown, and hideTimer
	 * hides a caret-only handle after three seconds.
	 */
	private class SelectionHandles implements ViewTreeObserver.OnTouchModeChangeListener {
		private SelectionHandle startHandle;
		private SelectionHandle endHandle;
		private boolean active;
		/**
		 * A cancelled java.util.Timer cannot schedule again, so each restart cancels it and makes
		 * a new one.
		 */
		public Timer hideTimer = null;
		
		public SelectionHandles(int startType, int endType) {
			startHandle = new SelectionHandle(this, startType);
			endHandle = new SelectionHandle(this, endType);
			hideTimer = new Timer();
		}

		/**
		 * Moves shown handles after a scroll, dismissing any whose line is above the top or below
		 * the last full row.
		 */
		public void updateHandlePositions() {
			if (active) {				
				int selectionStart = TextEditor.getInstance().getSelectionStart();
				int selectionEnd = TextEditor.getInstance().getSelectionEnd();
				SelectionHandle start = selectionStart == selectionStart ? startHandle : endHandle;
				SelectionHandle end = selectionEnd == selectionEnd ? endHandle : startHandle;
				
				float y = 0;
								
				float coords[] = tempPoint;
				int scrollY = getScrollY();
				int scrollX= getScrollX();
				int top = getPaddingTop();
				// Refreshes the editor's screen position that the handle uses to place itself
				// vertically.
				start.updateAnchor();				
				getCharCoordinates(selectionStart, coords, leftMargin - scrollX);
				y = (int) (coords[1]) - scrollY;
				if (y < 0 || y > (drawingHeight - TextEditor.getInstance().getLineHeight()) ) {
					start.dismissPopup();
				} else {
					start.movePopup((int) coords[0] - scrollX, (int) y + top);
				}
				
				if (selectionEnd > -1) {
					end.updateAnchor();
					getCharCoordinates(selectionEnd, coords, leftMargin - scrollX);
					y = (int) (coords[1]) - scrollY;
					if (y < 0 || y > (drawingHeight - TextEditor.getInstance().getLineHeight()) ) {
						end.dismissPopup();
					} else {
						end.movePopup((int) coords[0] - scrollX, (int) y + top);
					}
				} else {
					// With no selection end, the start handle is dismissed and the pair marked
					// inactive.
					startHandle.dismissPopup();
					active = false;
				}
			}
		}
		
		/**
		 * Shows handles at the given offsets; x subtracts twice the scroll to match drawn text,
		 * and y sits one line below the character's top.
		 */
		public void showHandles(int start, int end) {
			float coords[] = tempPoint;
			int scrollY = getScrollY();
			int top = getPaddingTop();
			getCharCoordinates(start, coords, leftMargin);
			startHandle.showPopup((int) coords[0] - (getScrollX() * 2), (int) coords[1] + top + TextEditor.getInstance().getLineHeight() - scrollY);
			
			if (end > -1) {
				getCharCoordinates(end, coords, leftMargin);
				// The end handle and selection are applied only if the end line starts above the
				// view's bottom.
				if ((int) (coords[1]) - scrollY < drawingHeight) {
					endHandle.showPopup((int) coords[0] - (getScrollX() * 2), (int) coords[1] + top + TextEditor.getInstance().getLineHeight() - scrollY);
					applySelection(start, end);
				}				
			} else {
				// Caret only: restart the three-second auto-hide.
				hideTimer.cancel();
				hideTimer = new Timer();			
				hideTimer.schedule(new HandleHideTask(), (1000 * 3));			
			}
			active = true;
		}
		
		public void hideHandles() {
			if (active) {
				startHandle.dismissPopup();
				endHandle.dismissPopup();
				active = false;
			}
		}
		
		/**
		 * Moves a handle's offset to the point under a drag. A move whose offset goes against the
		 * finger's horizontal direction, or does not change it, is ignored, e.g. a leftward drag
		 * giving a larger offset.
		 */
		public void dragHandle(SelectionHandle handle, int x, int y, int lastX, int lastY) {
			if (active) {
				int handleOffset = 0;
				if(handle == startHandle) {
					handleOffset = TextEditor.getInstance().getSelectionStart();				
				} else {
					handleOffset = TextEditor.getInstance().getSelectionEnd();
				}
				
				int offset = getOffsetAt(x, y);
				if((offset > handleOffset && x < lastX) 
						|| (offset < handleOffset && x > lastX)
						|| offset == handleOffset) {
					return;
				}
				
				// The value returned by the setter is used as the new offset, so the popup follows
				// what TextEditor stored.
				int newOffset = handle == startHandle ? TextEditor.getInstance().setSelectionStart(offset) : TextEditor.getInstance().setSelectionEnd(offset);
				float coords[] = tempPoint;
				getCharCoordinates(newOffset, coords, leftMargin);
				handle.movePopup((int) coords[0] - (getScrollX() * 2), (int) coords[1] - getScrollY() + getPaddingTop());
				
				invalidate();
			}
		}
		
		/**
		 * Writes both offsets to TextEditor.
		 */
		private void applySelection(int start, int end) {
			TextEditor.getInstance().setSelectionStart(start);
			TextEditor.getInstance().setSelectionEnd(end);
		}

		@Override
		public void onTouchModeChanged(boolean isInTouchMode) {
			// Leaving touch mode hides the handles.
			if (!isInTouchMode) hideHandles();
		}
	}

	/**
	 * This is the handle that appears at the cursor or at either end of the selection region - it is
	 * responsible for displaying itself and communicating events to the Selection Handles class.
	 */
	private class SelectionHandle extends View {
		/**
		 * Handle kinds; they choose the drawable and which point of it marks the text position.
		 */
		private static final int LEFT = 1;
		private static final int CENTER = 2;
		private static final int RIGHT = 3;
		private boolean dragging;
		private final PopupWindow popup;
		private SelectionHandles owner;
		private Drawable handleDrawable;
		private int[] screenLocation;
		private boolean shown;
		/**
		 * Vertical shift from screen to editor coordinates, minus one line height, refreshed on
		 * touch down and by updateAnchor.
		 */
		private int handleOffsetY;
		/**
		 * X inside the handle that marks the text position: right edge for LEFT, centre for
		 * CENTER, left edge for RIGHT.
		 */
		private int handleXOffset;
		private int handleWidth;
		private int handleHeight;
		private int dragOffsetX;
		private int dragOffsetY;
		private int lastTouchX;
		private int handleType;
		private int lastTouchY;

		public SelectionHandle(SelectionHandles owner, int type){
			super(SyntaxEditor.this.getContext());
			this.owner = owner;
			this.handleType = type;
			
			switch (type) {
				case LEFT:		
					handleDrawable = getResources().getDrawable(R.drawable.text_select_handle_left);
					handleHeight = handleDrawable.getIntrinsicHeight();
					handleWidth = handleDrawable.getIntrinsicWidth();
					handleXOffset = handleWidth;
					break;
				case CENTER:
					handleDrawable = getResources().getDrawable(R.drawable.text_select_handle_middle);
					handleHeight = handleDrawable.getIntrinsicHeight();
					handleWidth = handleDrawable.getIntrinsicWidth();
					handleXOffset = handleWidth/2;
					break;
				case RIGHT:
					handleDrawable = getResources().getDrawable(R.drawable.text_select_handle_right);
					handleHeight = handleDrawable.getIntrinsicHeight();
					handleWidth = handleDrawable.getIntrinsicWidth();
					handleXOffset = 0;
					break;
				default:
					break;
			}
			
			popup = new PopupWindow(this);
			// Clipping is off so the popup can be placed partly past the window edge.
			popup.setClippingEnabled(false);
			popup.setWidth(handleWidth);
			popup.setHeight(handleHeight);

			screenLocation = new int[2];
				
			shown = false;
			 
			invalidate();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		    // The view is exactly the size of the handle drawable.
		    setMeasuredDimension(handleWidth, handleHeight);
		}
		
		@Override
		protected void onDraw(Canvas c) {
			handleDrawable.setBounds(0, 0, handleWidth, handleHeight);
			handleDrawable.draw(c);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
	        // Raw screen coordinates stay stable while the popup itself moves under the finger.
	        int x = (int) ev.getRawX();
	        int y = (int) ev.getRawY();
	        switch (ev.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
	            	SyntaxEditor.this.getLocationOnScreen(screenLocation);	            	
	            	// Converts raw screen y into editor y one line above, so the drag targets the
	            	// text line above the handle.
	            	handleOffsetY = -screenLocation[1] - TextEditor.getInstance().getLineHeight();
	            	// The drag tracks the handle's anchor point rather than the spot the finger
	            	// touched inside it.
	            	dragOffsetX = handleXOffset - (int)ev.getX();
	            	dragOffsetY = handleOffsetY - (int)ev.getY();
	            	lastTouchX = x + dragOffsetX;
	                lastTouchY = y + dragOffsetY;
                    dragging = true;
                    
                    // A centre handle stays up while dragged; on release its three-second hide is
                    // restarted.
                    if (handleType == CENTER) owner.hideTimer.cancel();
	                break;
	            }
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL: {
	                dragging = false;
	                if (handleType == CENTER) {
	                	owner.hideTimer.cancel();
	                	owner.hideTimer = new Timer();			
	        			owner.hideTimer.schedule(new HandleHideTask(), (1000 * 3));
	                }
	                break;
	            }
	            case MotionEvent.ACTION_MOVE: {
	                int newX = x + dragOffsetX;
	                int newY = y + dragOffsetY;
	                
	            	// The target y is kept within the drawing height.
	            	if (newY < 0) newY = 0;
	            	else if (newY > drawingHeight) newY = drawingHeight;
	                
	            	owner.dragHandle(this, newX, newY, lastTouchX, lastTouchY);
                    lastTouchX = newX;
                    lastTouchY = newY;
                    break;
	            }
	        }
            return true;
		}
		
		/**
		 * Converts view coordinates to window coordinates and offsets by the anchor point, then
		 * shows the popup there.
		 */
		public void showPopup(int x, int y) {			
			int[] coords = windowLocation;
			SyntaxEditor.this.getLocationInWindow(coords);
			coords[0] += x - handleXOffset;
			coords[1] += y - handleOffsetY;
			popup.showAtLocation(SyntaxEditor.this, Gravity.NO_GRAVITY, coords[0], coords[1]);
			shown = true;
		}
		
		/**
		 * Reloads the editor's screen position and the vertical offset derived from it.
		 */
		public void updateAnchor() {
			SyntaxEditor.this.getLocationOnScreen(screenLocation);	            	
        	handleOffsetY = -screenLocation[1] - TextEditor.getInstance().getLineHeight();
		}
		
		private void movePopup(int x, int y) {
			if (!shown) {
				// If the popup is not yet shown, it is shown where update would place it.
				popup.showAtLocation(SyntaxEditor.this, Gravity.NO_GRAVITY, x - handleXOffset, y - handleOffsetY);
				shown = true;
			} else {
				// Passing -1 for width and height keeps the popup's current size.
				popup.update(x - handleXOffset, y - handleOffsetY, -1, -1);
			}
		}
		
		/**
		 * Any exception from dismiss is caught and ignored; dragging is cleared before the call
		 * either way.
		 */
		public void dismissPopup() {
			try {
				dragging = false;
				popup.dismiss();
				shown = false;
			} catch (Exception e) {}
		}
	}
}
