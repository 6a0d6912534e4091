package com.fensabex.highlight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.jni.NHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for the highlighters; the scanner thread, the token list, the listener, tab width and base
 * offset are static and so shared by every instance.
 */
public abstract class Tokenizer {

	protected static int baseOffset;
	protected static float tabWidth;
	protected TokenKind state = TokenKind.PARSE;
	protected int[] colors;
	protected HashSet<String> keywords;
	protected Pattern pattern;
	private static Listener listener;
	private static ArrayList<Token> pendingTokens = new ArrayList<Token>();
	private static ArrayList<Token> tokens = new ArrayList<Token>();
	private static boolean rescanRequested = false;
	private static boolean stopped  = false;
	private static Thread scanThread;
	private static Pattern tokenPattern = Pattern.compile(NHelper.getPlatform());
	private static Handler handler = new Handler();
	public abstract void reset();
	public abstract float drawLine(String line, Canvas canvas, Paint paint, float xPos, float yPos, float scrollX, float viewWidth);
	public abstract void seekTo(int line);
	public void tokenize(CharSequence text) {}
	
	
	public static interface Listener {
		public void onTokensReady();
	}

	public Pattern getPattern() {
		return null ;
	}
	
	public void setListener(Listener l) {
		listener = l;
	}
	
	public static void setTabWidth(float width) {
		tabWidth = width;
	}
	
	public static void setBaseOffset(int offset) {
		// Scales the offset by screen density and then divides by four, e.g. 20 at density 2.0
		// gives 40 / 4 = 10 pixels.
		baseOffset = (int) (offset * AnacodeActivity.displayDensity) / 4;
	}
	
	public static enum TokenKind {
		PARSE, MULTILINECOMMENT, SINGLELINECOMMENT, CPPMACRO, STARTTAGSTART, STARTTAGEND, SCRIPTTAGSTART, CSSCLASS, CSSID, CSSVALUE, TARGET, ASIGNVAR
	}
	
	protected static class Span {
		public int end;
		
		public Span(int end) {
			this.end = end;
		}
	}
	
	public static class Token extends Span {
		public int start;
		public TokenKind kind;
		
		public Token(int start, int end, TokenKind kind) {
			super(end);
			this.start = start;
			this.kind = kind;
		}
		
	}
	
	/**
	 * Returns the token whose range holds the line, with start exclusive and end inclusive; a
	 * line equal to a token's start does not match it.
	 */
	public static Token findToken(int line) {
		Token found = null;
		int left = 0, right = tokens.size();
		// Lists of one to three tokens are walked in order; the loop stops once a token starts
		// after the line, since the list is ordered by start.
		if (right == 1) {
			found = tokens.get(0);
			return (found.start >= line || found.end < line) ? null : found;
		} else if (right < 4) {
			for (int i = 0; i < right; i++) {
				found = tokens.get(i);
				if (line < found.start) return null;
				if (found.start < line && found.end >= line) return found;
			}
		} else {
			// binary search over the ordered token list
			right--;
			while (left <= right) {
				int mid = (left + right) / 2;
				found = tokens.get(mid);
				if (found.start < line && found.end >= line) return found;

				// A line exactly at a token's start falls through both tests and ends the search
				// with null.
				if (found.end < line) left = mid + 1;
				else if (found.start > line) right = mid - 1;
				else return null;
			}
		}
		
		return null;
	}
	
	public static void startScanner() {
		// background scan of the whole text, repeated every five seconds when requested
		scanThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The loop ends only through the stopped flag; interrupting the thread only cuts
				// the sleep short.
				while (!stopped) {
					if (rescanRequested) {
						// Cleared before the scan, so a request made during it gets a pass of its own.
						rescanRequested = false;
						pendingTokens.clear();
						Matcher m = tokenPattern.matcher(TextEditor.getInstance().getText());
						while (m.find()) {
							final String group = m.group();
							char chr = group.charAt(0), next = group.length() > 1 ? group.charAt(1) : ' ';
							// Matches starting with a quote or with "//" add no token, so the list
							// only records spans that can cross lines.
							if (chr == '"' || chr == '\'') {
								// ignore string							
							} else if (chr == '/' && next == '/') {
								// ignore comment
							} else {
								final int start = TextEditor.getInstance().getLineForOffset(m.start());
								final int end = TextEditor.getInstance().getLineForOffset(m.end());
								// A kind left null here reaches seekTo as a null state.
								TokenKind kind = null;
								if (chr == '<') kind = group.startsWith("<!--") ? TokenKind.MULTILINECOMMENT : TokenKind.STARTTAGSTART ;
								else if (chr == '/' && next == '*') kind = TokenKind.MULTILINECOMMENT;
								pendingTokens.add(new Token(start, end, kind));
							}
						}

						// Readers get a copy, so clearing pendingTokens on the next pass does not
						// empty the list findToken is searching.
						tokens = (ArrayList<Token>) pendingTokens.clone();
						
						// The listener runs on the thread that built the handler, not on the scan
						// thread.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if (listener != null) listener.onTokensReady();
							}
						});
					}
					
					try {
						// A requested scan can wait up to five seconds before it starts.
						Thread.sleep(5000);
					} catch (InterruptedException e) {}
				}
				
			}
			
		});
		
		scanThread.setPriority(Thread.MIN_PRIORITY);
		scanThread.start();
	}
	
	/**
	 * Only sets the flag; the scan itself waits for the next pass of the scanner loop.
	 */
	public void requestScan() {
		rescanRequested = true;
	}
	
	public void stopScanner() {
		scanThread.interrupt();
	}
	
}
