/*
 * Draws one line of markup onto a canvas, coloring each regex token with a state machine in the
 * inherited state field. That state tracks "<!--" comments and whether a start tag is open.
 * drawLine advances the x position by each token's measured width or by the tab width, and
 * applyStyle picks the color and stroke and changes state. Nothing resets state at the end of a
 * line, so an open tag or comment carries into the next drawn line. seekTo sets the starting state
 * from the token findToken returns, and setColors must fill the five-entry color table before
 * drawing.
 */
package com.fensabex.highlight;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fensabex.jni.NHelper;

import java.util.regex.Matcher;

public class MarkupHighlighter extends Highlighter {

    /**
     * The last token found by findToken, reused by seekTo while the line stays inside it; reset
     * clears it.
     */
    Tokenizer.Token spanCache;

    public MarkupHighlighter() {
        super(NHelper.getMarkupSyntax());
    }

    @Override
    public float drawLine(String lineText, Canvas canvas, Paint paint, float xOffset, float yOffset, float scrollX, float viewWidth) {
        // A line inside an open comment with no "-->" is painted entirely in the comment color
        // without calling applyStyle, so the comment state stays set for the following line.
        if (state == Tokenizer.TokenKind.MULTILINECOMMENT && !lineText.contains("-->")) {
            if (lineText.length() > 0) {
                Matcher m = pattern.matcher(lineText);
                while (m.find()) {
                    String token = m.group(0);
                    if(token.length() > 0) {
                        if(!token.startsWith("\t")) {
                            paint.setColor(colors[0]);
                            paint.setStrokeWidth(strokeWidth);
                            float tokenWidth = measureText(token, paint);
                            // The width is added even when the token is not drawn, which keeps
                            // later tokens at their true positions.
                            if(xOffset >= -scrollX) canvas.drawText(token, xOffset, yOffset - baseOffset, paint);
                            xOffset += tokenWidth;
                        }
                        else {
                            // Tabs are not drawn; x moves by tabWidth per count returned for '\t',
                            // which needs TextEditor.init to have run first.
                            int count = TextEditor.getInstance().getCharCount(token, '\t');
                            xOffset += count * tabWidth;
                        }
                    }
                }
            }
        }
        else {
            Matcher m = lineTokenPattern.matcher(lineText);
            float rangeX = scrollX + viewWidth;
            // Past the right edge drawing stops unless a comment is open, so a "-->" beyond the
            // view can still return the state to PARSE.
            while (m.find() && (!(xOffset > rangeX) || state == Tokenizer.TokenKind.MULTILINECOMMENT)) {
                String token = m.group(0);
                if(token.length() > 0) {
                    if(!token.startsWith("\t")) {
                        applyStyle(token, paint);
                        float tokenWidth = measureText(token, paint);
                        if(xOffset + tokenWidth >= -scrollX) canvas.drawText(token, xOffset, yOffset - baseOffset, paint);
                        xOffset += tokenWidth;
                    }
                    else {
                        int count = TextEditor.getInstance().getCharCount(token, '\t');
                        xOffset += count * tabWidth;
                    }
                }
            }
        }
        return xOffset;
    }

    /**
     * Chooses the color and stroke for one non-empty token from its first four and last three
     * characters and the state. For the tokens "<a", "href", "\"x\"" and ">" in turn, the state
     * goes to STARTTAGSTART, stays there twice, then returns to PARSE. The colors come out as tag,
     * attribute, string, tag.
     */
    private void applyStyle(String token, Paint paint) {
        int len = token.length();
        char first = token.charAt(0);
        char second = (len > 1) ? token.charAt(1) : '\0';
        char third = (len > 2) ? token.charAt(2) : '\0';
        char fourth = (len > 3) ? token.charAt(3) : '\0';
        char last = token.charAt(len - 1);
        char secondLast = (len > 1) ? token.charAt(len - 2) : '\0';
        switch(state) {
            case MULTILINECOMMENT: {
                char thirdLast = (len > 2) ? token.charAt(len - 3) : '\0';
                // Only a token ending in "-->" closes the comment, and it is still painted in the
                // comment color.
                if(last == '>' && secondLast == '-' && thirdLast == '-') {
                    state = Tokenizer.TokenKind.PARSE;
                }
                paint.setColor(colors[0]);
                paint.setStrokeWidth(strokeWidth);
                break;
            }
            default: {
                // A token opening with "<!--" is a comment. It leaves the state alone if it also
                // ends with "-->", as "<!--x-->" does; otherwise the comment continues over later
                // tokens and lines.
                if(first == '<' && second == '!' && third == '-' && fourth == '-') {
                    paint.setColor(colors[0]);
                    paint.setStrokeWidth(strokeWidth);
                    if(!token.endsWith("-->")) {
                        state = Tokenizer.TokenKind.MULTILINECOMMENT;
                    }
                }
                else if((last == '>' && secondLast == '/') || last == '>') {
                    paint.setColor(colors[1]);
                    paint.setStrokeWidth(boldStrokeWidth);
                    state = Tokenizer.TokenKind.PARSE;
                }
                else if(first == '<') {
                    paint.setColor(colors[1]);
                    state = Tokenizer.TokenKind.STARTTAGSTART;
                    paint.setStrokeWidth(boldStrokeWidth);
                }
                else if((first == '"' || first == '\'') && state == Tokenizer.TokenKind.STARTTAGSTART) {
                    paint.setColor(colors[2]);
                    paint.setStrokeWidth(strokeWidth);
                }
                else if(state == Tokenizer.TokenKind.STARTTAGSTART) {
                    paint.setColor(colors[3]);
                    paint.setStrokeWidth(strokeWidth);
                }
                else {
                    // Outside a tag, plain text gets the text color.
                    paint.setColor(colors[4]);
                    paint.setStrokeWidth(strokeWidth);
                }
                break;
            }
        }
    }

    @Override
    public void reset() {
        // Clears the cache so that the next seekTo asks findToken again.
        spanCache = null;
    }

    @Override
    public void seekTo(int line) {
        // The cached token is reused while the line lies inside it (after its start, up to its
        // end, as findToken matches); seeking before it or past it looks it up again.
        if(spanCache == null || spanCache.end < line || spanCache.start >= line) {
            spanCache = findToken(line);
        }
        if(spanCache != null) {
            state = spanCache.kind;
        }
        else {
            // With no token found, the line starts in PARSE.
            state = Tokenizer.TokenKind.PARSE;
        }
    }

    public void setColors(Highlighter.ColorMap colorMap) {
        // Indices follow applyStyle: 0 comment, 1 tag, 2 quoted value, 3 attribute, 4 text.
        colors = new int[5];
        colors[4] = colorMap.getColor(TokenType.TEXT);
        colors[2] = colorMap.getColor(TokenType.STRING);
        colors[1] = colorMap.getColor(TokenType.XMLTAG);
        colors[0] = colorMap.getColor(TokenType.XMLCOMMENT);
        colors[3] = colorMap.getColor(TokenType.XMLATTRIBUTE);
    }
}
