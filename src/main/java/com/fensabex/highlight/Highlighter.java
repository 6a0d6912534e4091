/*
 * Base for the language highlighters. It compiles the token regex passed in by each subclass into
 * `lineTokenPattern`, which `getPattern` hands to `Tokenizer`, and builds `pattern`, which splits
 * text into tab and non-tab runs. It also keeps the keyword set. A static table of character
 * widths is shared by every highlighter and stays null until `measureCharWidths` runs, so
 * `measureText` and `charWidth` need that call first.
 */
package com.fensabex.highlight;

import android.graphics.Paint;

import com.fensabex.anacode.AnacodeActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

public abstract class Highlighter extends Tokenizer {
	/**
	 * Stroke widths are scaled by screen density; keywords use the bold width.
	 */
	protected static final float boldStrokeWidth = 0.33f*AnacodeActivity.displayDensity;
	protected static final float strokeWidth = 0f*AnacodeActivity.displayDensity;
	public enum TokenType { KEYWORD, COMMENT,
		TEXT, SYMBOL, STRING, NUMBER, MACRO, XMLTAG, XMLCOMMENT, XMLATTRIBUTE,
		CSSID, CSSCLASS,CSSVALUE,PHPVAR, TARGET,ASSIGNEDVAR,USEVAR};

	protected Pattern lineTokenPattern;
	private static boolean fixedWidth = false;
	private static float[] charWidths;

	public Highlighter(String regex) {
		lineTokenPattern = Pattern.compile(regex);
		keywords = new HashSet<String>();
		// Splits text into runs of tabs and runs of non-tabs, so "\t\tint x" yields "\t\t" and
		// "int x".
		pattern = Pattern.compile("(?:\\t+|[^\\t]+)");
	}

	/**
	 * Replaces the whole keyword set; repeated words collapse into one entry.
	 */
	public void setKeywords(String[] kwrds) {
		keywords.clear();
		for(int i=0;i<kwrds.length;i++) {
			keywords.add(kwrds[i]);
		}
	}
	
	/**
	 * Covers only chars 0 to 255, so `charWidth` on a char of 256 or above throws
	 * `ArrayIndexOutOfBoundsException`.
	 */
	public static void measureCharWidths(Paint p) {
		charWidths = new float[256];
		float totalWidth = 0;
		
		for(int i=0; i<256; i++) {
			charWidths[i] = p.measureText(String.valueOf((char)i));
			totalWidth+=charWidths[i];
		}
		
		fixedWidth = totalWidth % 256f == 0f;
	}
	
	public static float measureText(String lineString, Paint p) {
		// width of 'a' multiplied by the character count
		return charWidths['a']*lineString.length();
	}
	
	public static float charWidth(char ch) {
		return charWidths[ch];
	}

	@Override
	public Pattern getPattern() {
		return lineTokenPattern;
	}

	public static class ColorMap {
		HashMap<TokenType, Integer> colors = new HashMap<TokenType, Integer> ();

		public void setColor(TokenType key, int color) {
			colors.put(key, color);
		}

		/**
		 * A type that was never set gives colour 0.
		 */
		public int getColor(TokenType key) {
			Integer color = colors.get(key);

			if(colors.containsKey(key))
				return color;
			else
				return 0;
		}
	}
}
