package com.fensabex.highlight;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fensabex.jni.NHelper;

import java.util.regex.Matcher;

public class CLikeHighlighter extends Highlighter {

	Token token;

	public CLikeHighlighter() {
		super(NHelper.getStatus());
	}

	@Override
	public float drawLine(String line, Canvas canvas, Paint paint, float xPos,
			float yPos, float scrollX, float viewWidth) {
		// While a block comment is open and this line holds no closing mark, the whole line is
		// painted in the comment colour.
		if (state == TokenKind.MULTILINECOMMENT && !line.contains("*/")) {
			// Color whole line as comment
			if (line.length() > 0) {
				Matcher matcher = pattern.matcher(line);
				while (matcher.find()) {
					String token = matcher.group(0);
					if (token.length() > 0) {
						if (!token.startsWith("\t")) {
							paint.setColor(colors[1]);
							paint.setStrokeWidth(strokeWidth);
							final float len = measureText(token, paint);
							// Only the start is tested here, so a token that begins left of the
							// visible area is not drawn.
							if (xPos >= -scrollX) {
							canvas.drawText(token, xPos, yPos - baseOffset, paint);
							}
							xPos += len;
						} else {
							xPos += TextEditor.getInstance()
									.getCharCount(token, '\t') * tabWidth;
						}
					}
				}
			}
		} else {
			Matcher matcher = lineTokenPattern.matcher(line);
			final float limit = scrollX + viewWidth;
			while (matcher.find()) {
				// Past the right edge tokens are still read while in a comment, so the comment
				// state stays right for the next line.
				if (xPos <= limit || state == TokenKind.MULTILINECOMMENT) {
					String token = matcher.group(0);
					if (token.length() > 0) {
						if (!token.startsWith("\t")) {
							colorToken(token, paint);

							final float len = measureText(token, paint);
							// A token is drawn if any part of it is right of the visible area's left edge.
							if (xPos + len >= -scrollX)
								canvas.drawText(token, xPos, yPos - baseOffset,
										paint);

							xPos += len;
						} else {
							xPos += TextEditor.getInstance()
									.getCharCount(token, '\t') * tabWidth;
						}
					}
				} else
					break;
			}

			// A line comment ends with the line, so the next line starts in normal parsing.
			if (state == TokenKind.SINGLELINECOMMENT) {
				state = TokenKind.PARSE;
			}
		}

		return xPos;
	}

	@Override
	public void reset() {
		token = null;
	}

	@Override
	public void seekTo(int line) {

		// The cached token is kept only while line is equal to both its start and its
		// end; any other line looks it up again.
		if (token == null || token.start < line
				|| token.end > line)
			token = findToken(line);
		if (token != null)
			state = token.kind;
		else
			state = TokenKind.PARSE;
	}

	private void colorToken(String current, Paint paint) {
		int len = current.length();
		char first = current.charAt(0), second = len > 1 ? current.charAt(1)
				: 0;
		// Colour slots follow setColors: 0 keyword, 1 comment, 2 name, 3 symbol, 4 string, 5
		// number.
		switch (state) {
		case SINGLELINECOMMENT:
			break;
		case MULTILINECOMMENT: // check for comment closing part
			char last = current.charAt(len - 1), secondLast = len > 1 ? current
					.charAt(len - 2) : 0;
			if (last == '/' && secondLast == '*') {
				state = TokenKind.PARSE;
			}

			paint.setColor(colors[1]);
			paint.setStrokeWidth(strokeWidth);
			break;
		default: // new token
			if (first == '"' || first == '\'') {
				paint.setColor(colors[4]);
				paint.setStrokeWidth(strokeWidth);
			} else if (first == '/' && second == '/') {
				paint.setColor(colors[1]);
				paint.setStrokeWidth(strokeWidth);
				state = TokenKind.SINGLELINECOMMENT;
			} else if (first == '/' && second == '*') {
				paint.setColor(colors[1]);
				paint.setStrokeWidth(strokeWidth);
				last = current.charAt(len - 1);
				secondLast = len > 1 ? current.charAt(len - 2) : 0;
				// A token not ending in "*/" opens a multi-line comment.
				if (last != '/' || secondLast != '*') {
					state = TokenKind.MULTILINECOMMENT;
				}
			} else if (len > 0 && (first >= '0' && first <= '9')) {
				paint.setColor(colors[5]);
				paint.setStrokeWidth(strokeWidth);
			} else if (keywords.contains(current)) {
				paint.setColor(colors[0]);
				paint.setStrokeWidth(boldStrokeWidth);
			} else if ((first >= 'A' && first <= 'Z')
					|| (first >= 'a' && first <= 'z') || first == '_') {
				paint.setColor(colors[2]);
				paint.setStrokeWidth(strokeWidth);
			} else {
				paint.setColor(colors[3]);
				paint.setStrokeWidth(strokeWidth);
			}
			
			break;
		}
	}

	public void setColors(ColorMap colorMap) {
		// 0: Keywords [bold]
		// 1: Comments
		// 2: Functions [and local Variables]
		// 3: basic symbols [space, round/curly brackets, operators]
		// 4: Strings
		// 5: numbers
		colors = new int[6];
		colors[0] = colorMap.getColor(TokenType.KEYWORD);
		colors[1] = colorMap.getColor(TokenType.COMMENT);
		colors[2] = colorMap.getColor(TokenType.TEXT);
		colors[3] = colorMap.getColor(TokenType.SYMBOL);
		colors[4] = colorMap.getColor(TokenType.STRING);
		colors[5] = colorMap.getColor(TokenType.NUMBER);
	}
	
}
