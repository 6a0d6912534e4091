/*
 * Draws one line of shell-style text at a time, giving variable uses, assignment names, targets,
 * '#' comments and other text their own colours. drawLine walks the regex matches of a line and
 * hands each to colorSegment, which sets the paint and may cut the match down to a leading group.
 * The state field carries the comment, assignment or target mode between segments of a line, and
 * seekTo sets it from the background token list before drawing starts.
 */
package com.fensabex.highlight;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fensabex.jni.NHelper;

import java.util.regex.Matcher;

public class ShellHighlighter extends Highlighter {
	Token token;

	public ShellHighlighter() {
		super(NHelper.getKey());
	}

	@Override
	public float drawLine(String line, Canvas canvas, Paint paint, float xPos,
			float yPos, float scrollX, float viewWidth) {
		if (line.isEmpty())
			return xPos;

		Matcher matcher = lineTokenPattern.matcher(line);
		final float limit = scrollX + viewWidth;
		// Matching stops once the pen passes the right edge of the view, so text beyond it is not
		// measured.
		while (matcher.find()) {
			if (xPos > limit)
				break;

			String token = matcher.group(0);
			if (token.length() > 0) {
				if (!token.startsWith("\t")) {
					// characters of the current match already drawn
					int consumed = 0;
					// When colorSegment returns a leading group, the rest of the same match is
					// drawn on the next pass. For example, a 4-character match whose group is 3
					// characters draws 3 characters, then 1.
					do {
						token = colorSegment(matcher, token, paint);
						final float len = measureText(token, paint);
						if (xPos + len >= -scrollX) {
							canvas.drawText(token, xPos, yPos - baseOffset,
									paint);
						}

						xPos += len;

						consumed += token.length();
						if (matcher.group().length() > consumed)
							token = matcher.group()
									.substring(consumed);

					} while (consumed < matcher.group().length());
				} else {
					xPos += TextEditor.getInstance()
							.getCharCount(token, '\t') * tabWidth;
				}
			}
		}

		// This is reset after every non-empty line, so a '#' comment never carries into the next
		// line.
		state = TokenKind.PARSE;
		return xPos;
	}

	/**
	 * Colour slots follow setColors: 0 comment, 1 target, 2 assigned name, 3 used name, 4 other
	 * text.
	 */
	private String colorSegment(Matcher matcher, String token, Paint paint) {
		char chr = token.charAt(0), lastChr = token.charAt(token.length() - 1);

		switch (state) {
		case SINGLELINECOMMENT: // eat the rest of the line up to \n
			// The paint is left as the '#' branch set it, so the rest of the line stays in comment
			// colour.
			break;
		default: // new token
			if (chr == '$') { // variable use
				paint.setColor(colors[3]);
				paint.setStrokeWidth(boldStrokeWidth);
				state = TokenKind.PARSE;
			} else if (lastChr == '=' && state != TokenKind.ASIGNVAR && matcher.group(2) != null) {
				paint.setColor(colors[2]);
				paint.setStrokeWidth(boldStrokeWidth);
				// we may only deal with the left side of the assignment
				token = matcher.group(2);
				state = TokenKind.ASIGNVAR;
			} else if (chr == '#') {
				paint.setColor(colors[0]);
				paint.setStrokeWidth(strokeWidth);
				state = TokenKind.SINGLELINECOMMENT;
			} else if (lastChr == ':' && state != TokenKind.TARGET && matcher.group(1) != null) {
				paint.setColor(colors[1]);
				paint.setStrokeWidth(boldStrokeWidth);
				token = matcher.group(1);
				state = TokenKind.TARGET;
			} else {
				paint.setColor(colors[4]);
				paint.setStrokeWidth(strokeWidth);
				state = TokenKind.PARSE;
			}
			break;
		}
		
		return token;
	}

	@Override
	public void reset() {
		token = null;
	}

	@Override
	public void seekTo(int line) {
		// The cached token is reused only when the line equals both its start and its end.
		if (token == null || token.start < line
				|| token.end > line)
			token = findToken(line);
		if (token != null)
			state = token.kind;
		else
			state = TokenKind.PARSE;
	}

	public void setColors(ColorMap colorMap) {
		// 0: Comments
		// 1: Target
		// 2: Assigned var
		// 3: Used var
		// 4: generals
		colors = new int[7];
		colors[1] = colorMap.getColor(TokenType.TARGET);
		colors[0] = colorMap.getColor(TokenType.COMMENT);
		colors[4] = colorMap.getColor(TokenType.TEXT);
		colors[2] = colorMap.getColor(TokenType.ASSIGNEDVAR);
		colors[3] = colorMap.getColor(TokenType.USEVAR);
	}

}
