/*
 * Draws one line of C/C++ text onto an Android canvas token by token and colours each token,
 * carrying the lexer `state` from line to line so that block comments, line comments and `#` lines
 * keep their colour. `seekTo` is called with a line number to restore `state` from a cached range
 * that `findToken` looks up, and `reset` drops that cache. `drawLine` splits the line with
 * `lineTokenPattern` and lets `applyTokenColor` pick the paint, which may also change `state`. It
 * then advances `x` by each token's measured width. `setColors` must run first, because the
 * `colors` slots 0 to 6 are read during drawing.
 */
package com.fensabex.highlight;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fensabex.jni.NHelper;

import java.util.regex.Matcher;

public class CppHighlighter extends Highlighter {
	/**
	 * Last range returned by `findToken`; its `start` and `end` are compared with line numbers in
	 * `seekTo`.
	 */
	Tokenizer.Token currentRange;

	public CppHighlighter() {
		super(NHelper.getToken());
	}

	@Override	
	public float drawLine(String line, Canvas canvas, Paint p, float x,
			float y, float scrollX, float viewWidth) {

		// Fast path for a line lying wholly inside an open block comment: `pattern` only splits it
		// into tab runs and non-tab runs, and every non-tab run is drawn in the comment colour.
		if(state == Tokenizer.TokenKind.MULTILINECOMMENT && !line.contains("*/"))
		{
			// already know that it is in a multiline comment and this line isn't 
			// closing it (ie, this line is solid comment)

			if(line.length()>0) {
				Matcher m = pattern.matcher(line);
				while (m.find()) {
					String token = m.group(0);

					if(token.length()>0) {
						if(!token.startsWith("\t")) {
							p.setColor(colors[1]);
							p.setStrokeWidth(strokeWidth);
							float width = measureText(token, p);
	
							if(x >= -scrollX)
								canvas.drawText(token, x,
										y-baseOffset, p);
	
							x += width;
						}
						else {
							// Tab runs draw nothing and move `x` by tab count times `tabWidth`, so
							// "\t\t" with a `tabWidth` of 32 adds 64.
							x += TextEditor.getInstance().getCharCount(token,'\t') * tabWidth;
						}
					}
				}
			}
		}
		else {
			Matcher m = lineTokenPattern.matcher(line);
			final float clipright = scrollX+viewWidth;
			while (m.find() && (!(x > clipright) || state == Tokenizer.TokenKind.MULTILINECOMMENT)) {
				String token = m.group(0);

				if(token.length()>0) {
					if(!token.startsWith("\t")) {
						applyTokenColor(token, p);
						float width = measureText(token, p);
	
						// A token that ends left of the visible area is not drawn, but it still
						// advances `x`.
						if(x + width >= -scrollX)
							canvas.drawText(token, x,
									y-baseOffset, p);
	
						x += width;
					}
					else {
						x += TextEditor.getInstance().getCharCount(token,'\t') * tabWidth;
					}
				}
			}

			// Line comments and macros end with their line, so `state` goes back to PARSE before
			// the next line is drawn.
			if(state == Tokenizer.TokenKind.SINGLELINECOMMENT || state == Tokenizer.TokenKind.CPPMACRO)
				state = Tokenizer.TokenKind.PARSE;
		}

		return x;
	}
	
	@Override
	public void reset() {
		currentRange = null;
	}
	
	@Override
	public void seekTo(int line) {
		// The cached range is looked up again only when line falls outside it, so nearby seeks
		// reuse it.
		if(currentRange==null ||
		  currentRange.end < line || currentRange.start > line) {
			currentRange = findToken(line);
		}
		
		// A line outside any cached range is plain code.
		if(currentRange!=null) {
			state = currentRange.kind;
		}
		else
			state = Tokenizer.TokenKind.PARSE;
	}
	

	/**
	 * Sets the paint colour and stroke for one non-tab token from the current `state` and the
	 * token's first characters, and moves `state` when the token opens or closes a comment or
	 * macro.
	 */
	private void applyTokenColor(String token, Paint p) {
		char first = token.charAt(0);
		char first2 = '\0';
		char last = '\0';
		int len = token.length();
		
		if(len > 1)
			first2 = token.charAt(1);

		switch(state) {
		// Nothing changes here, so the rest of the line keeps the paint set by the token that
		// opened the comment or macro.
		case CPPMACRO:
		case SINGLELINECOMMENT:
			break;

		case MULTILINECOMMENT:
			last = token.charAt(len-1);

			if(len > 1) 
				first2 = token.charAt(len-2);

			if(last=='/' && first2=='*') 
				state = Tokenizer.TokenKind.PARSE;

			p.setColor(colors[1]);
			p.setStrokeWidth(strokeWidth);
			break;

		default:
			if(first == '\"' || first == '\'') {
				p.setColor(colors[4]);
				p.setStrokeWidth(strokeWidth);
			}
			else if(first == '/' && first2 == '/') {
				p.setColor(colors[1]);
				p.setStrokeWidth(strokeWidth);

				state = Tokenizer.TokenKind.SINGLELINECOMMENT;
			}
			else if(first == '/' && first2 == '*') {
				p.setColor(colors[1]);
				p.setStrokeWidth(strokeWidth);

				last = token.charAt(len-1);

				if(len > 1) 
					first2 = token.charAt(len-2);

				if(last !='/' || first2 !='*')
					state = Tokenizer.TokenKind.MULTILINECOMMENT;
			}
			else if(first == '#') {
				p.setColor(colors[6]);
				p.setStrokeWidth(strokeWidth);

				state = Tokenizer.TokenKind.CPPMACRO;
			}
			else if(token.length()>0 &&
					first >= '0' && first <= '9') {
				p.setColor(colors[5]);
				p.setStrokeWidth(strokeWidth);
			}
			else if(keywords.contains(token)) {
				p.setColor(colors[0]);
				p.setStrokeWidth(boldStrokeWidth);
			}
			else if((first >= 'A' && first <= 'Z') ||
					(first >= 'a' && first <= 'z') || first == '_') {
				p.setColor(colors[2]);
				p.setStrokeWidth(strokeWidth);
			}
			else {
				p.setColor(colors[3]);
				p.setStrokeWidth(strokeWidth);
			}
		}
	}


	/**
	 * Fills seven slots in the fixed index order that `applyTokenColor` reads; a type missing from
	 * the map gives 0.
	 */
	public void setColors(ColorMap colorMap) {

		colors = new int[7];
		
		colors[0] = colorMap.getColor(Highlighter.TokenType.KEYWORD);
		colors[1] = colorMap.getColor(Highlighter.TokenType.COMMENT);
		colors[2] = colorMap.getColor(Highlighter.TokenType.TEXT);
		colors[3] = colorMap.getColor(Highlighter.TokenType.SYMBOL);
		colors[4] = colorMap.getColor(Highlighter.TokenType.STRING);
		colors[5] = colorMap.getColor(Highlighter.TokenType.NUMBER);
		colors[6] = colorMap.getColor(Highlighter.TokenType.MACRO);		
	}
}
