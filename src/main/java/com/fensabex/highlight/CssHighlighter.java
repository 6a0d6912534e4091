/*
 * Draws one line of CSS onto a canvas in the same token-by-token way, keeping the lexer `state`
 * between lines for block comments. A token beginning with '.' or '#' sets `state` to CSSCLASS or
 * CSSID. The token after it is then drawn bold in the class or id colour, and `state` returns to
 * PARSE. A token ending in ';' takes the value colour. `seekTo` and `reset` manage the cached
 * range that restores `state` at a line. `setColors` has to fill the nine `colors` slots before
 * drawing.
 */
package com.fensabex.highlight;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fensabex.jni.NHelper;

import java.util.regex.Matcher;

public class CssHighlighter extends Highlighter {
	Tokenizer.Token currentRange;

	public CssHighlighter() {
		super(NHelper.getEdition());
	}

	@Override
	public float drawLine(String line, Canvas canvas, Paint p, float x,
			float y, float scrollX, float viewWidth) {

		// Fast path for a line lying wholly inside an unclosed block comment, drawn entirely in
		// the comment colour.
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
						// Off-screen tokens on the left are skipped for drawing but still advance
						// `x`.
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

			// Only SINGLELINECOMMENT is cleared at the end of a line here; CSSID and CSSCLASS are
			// left as they are.
			if(state == Tokenizer.TokenKind.SINGLELINECOMMENT)
				state = Tokenizer.TokenKind.PARSE;
		}

		return x;
	}

	/**
	 * `last` and `last2` are computed before the switch because the comment-closing test and the
	 * ';' test both need them.
	 */
	private void applyTokenColor(String token, Paint p) {
		char first = token.charAt(0);
		int len = token.length();
		char first2 = '\0';
		char last = '\0', last2 = '\0';
		
		if(len > 1)
			first2 = token.charAt(1);
		
		last = token.charAt(token.length()-1);
		
		if(len>1)
			last2 = token.charAt(len-2);
		
		switch(state) {
		
		case MULTILINECOMMENT:
			if(last == '/' && last2 == '*')
				state = Tokenizer.TokenKind.PARSE;
			
			p.setColor(colors[1]);
			p.setStrokeWidth(strokeWidth);
			break;
			
		// CSSID lasts for exactly one token: the token after a '#' token gets `colors[6]` in bold,
		// and then `state` is PARSE again.
		case CSSID:
			p.setColor(colors[6]);
			p.setStrokeWidth(boldStrokeWidth);
			state = Tokenizer.TokenKind.PARSE;
			break;
			
		case CSSCLASS:
			p.setColor(colors[8]);
			p.setStrokeWidth(boldStrokeWidth);
			state = Tokenizer.TokenKind.PARSE;
			break;
			
		default:
			// The ';' test comes first, so "'x';" or ".a;" is coloured as a value, not as a string
			// or class.
			if(last == ';') {
				p.setColor(colors[7]);
				p.setStrokeWidth(boldStrokeWidth);
			}
			else if(first == '.') {
				state = Tokenizer.TokenKind.CSSCLASS;
				p.setColor(colors[2]);
				p.setStrokeWidth(boldStrokeWidth);
			}
			else if(first == '#') {
				state = Tokenizer.TokenKind.CSSID;
				p.setColor(colors[2]);
				p.setStrokeWidth(boldStrokeWidth);
			}
			else if(first == '\"' || first == '\'') {
				p.setColor(colors[4]);
				p.setStrokeWidth(strokeWidth);
			}
			else if(first == '/' && first2 == '*') {
				p.setColor(colors[1]);
				p.setStrokeWidth(strokeWidth);
				
				if(last != '/' || last2 != '*')
					state = Tokenizer.TokenKind.MULTILINECOMMENT;
			}
			else if(keywords.contains(token)) {
				p.setColor(colors[0]);
				p.setStrokeWidth(boldStrokeWidth);
			}
			else if((first >= 'A' && first <= 'Z') ||
					(first >= 'a' && first <= 'z')) {
				p.setColor(colors[2]);
				p.setStrokeWidth(strokeWidth);
			}
			else {
				p.setColor(colors[3]);
				p.setStrokeWidth(strokeWidth);
			}
			break;
		}
	}

	@Override
	public void reset() {
		currentRange = null;
	}
	
	@Override
	public void seekTo(int line) {
		if(currentRange==null ||
		  currentRange.end < line || currentRange.start > line) {
			currentRange = findToken(line);
		}
		
		if(currentRange!=null) {
			state = currentRange.kind;
		}
		else
			state = Tokenizer.TokenKind.PARSE;
	}

	/**
	 * Nine slots: 6 is id, 7 is value and 8 is class, the indices that `applyTokenColor` uses.
	 */
	public void setColors(ColorMap colorMap) {
		colors = new int[9];
		
		colors[0] = colorMap.getColor(Highlighter.TokenType.KEYWORD);
		colors[1] = colorMap.getColor(Highlighter.TokenType.COMMENT);
		colors[2] = colorMap.getColor(Highlighter.TokenType.TEXT);
		colors[3] = colorMap.getColor(Highlighter.TokenType.SYMBOL);
		colors[4] = colorMap.getColor(Highlighter.TokenType.STRING);
		colors[5] = colorMap.getColor(Highlighter.TokenType.NUMBER);
		colors[6] = colorMap.getColor(Highlighter.TokenType.CSSID);
		colors[8] = colorMap.getColor(Highlighter.TokenType.CSSCLASS);
		colors[7] = colorMap.getColor(Highlighter.TokenType.CSSVALUE);
	}
}
