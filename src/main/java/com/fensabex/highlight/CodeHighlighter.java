/*
 * Draws one line of source code at a time onto a canvas, coloring each token with a small state
 * machine kept in the inherited state field so that comments can span lines. drawLine walks the
 * regex matches and advances the x position by each token's measured width or by the tab width. It
 * calls applyStyle, which picks the paint color and stroke and moves state into and out of comment
 * modes. Before drawing from an arbitrary line, seekTo should run so that state matches the token
 * found for that line, and reset drops the cached token. setColors must fill the seven-entry color
 * table before drawing, since every style reads colors by index.
 */
package com.fensabex.highlight;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fensabex.jni.NHelper;

import java.util.regex.Matcher;

public class CodeHighlighter extends Highlighter {

    /**
     * The last token returned by findToken, kept so that repeated seekTo calls can skip the
     * lookup; it is null until the first seek and after reset.
     */
    Tokenizer.Token spanCache;

    public CodeHighlighter() {
        super(NHelper.getCodeSyntax());
    }

    @Override
    public float drawLine(String lineText, Canvas canvas, Paint paint, float xOffset, float yOffset, float scrollX, float viewWidth) {
        if (state == Tokenizer.TokenKind.MULTILINECOMMENT && !lineText.contains("*/")) {
            if (lineText.length() > 0) {
                Matcher m = pattern.matcher(lineText);
                while (m.find()) {
                    String token = m.group(0);
                    if(token.length() > 0) {
                        if(!token.startsWith("\t")) {
                            paint.setColor(colors[1]);
                            paint.setStrokeWidth(strokeWidth);
                            float tokenWidth = measureText(token, paint);
                            // The width is added even when the token lies left of the view and is
                            // not drawn, so later tokens keep their true positions.
                            if(xOffset >= -scrollX) canvas.drawText(token, xOffset, yOffset - baseOffset, paint);
                            xOffset += tokenWidth;
                        }
                        else {
                            // Tab runs are not drawn; x moves by tabWidth times the count from
                            // getCharCount, e.g. 48 for a two-tab token with tabWidth 24 if that
                            // count is 2. TextEditor.init must already have run, or getInstance
                            // returns null.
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
            // A // comment ends with its line, so the state drops back to PARSE here. Tokens after
            // the // keep the comment color because applyStyle leaves the paint unchanged in that
            // state.
            if(state == Tokenizer.TokenKind.SINGLELINECOMMENT) {
                state = Tokenizer.TokenKind.PARSE;
            }
        }
        // The returned value is the x position just past the last token handled.
        return xOffset;
    }

    /**
     * Sets the color and stroke width for one non-empty token from its leading and trailing
     * characters and the current state, and changes state when the token opens or closes a
     * comment. Tokens must arrive in line order, since each result depends on the state the
     * previous one left.
     */
    private void applyStyle(String token, Paint paint){
        char first = token.charAt(0);
        int len = token.length();
        char second = (len > 1) ? token.charAt(1) : '\0';
        switch(state){
            // Inside a // comment the paint set for the opening token is left as it is.
            case SINGLELINECOMMENT:{break;}
            case MULTILINECOMMENT:{
                char last = token.charAt(len - 1);
                char secondLast = (len > 1) ? token.charAt(len - 2) : '\0';
                if(last == '/' && secondLast == '*'){
                    state = Tokenizer.TokenKind.PARSE;
                }
                paint.setColor(colors[1]);
                paint.setStrokeWidth(strokeWidth);
                break;
            }
            default: {
                // The branches are tested in order: quotes, then a $ token longer than one
                // character, comment openers, a leading digit, keywords, identifier starts, and
                // last everything else as a symbol.
                if(first == '"' || first == '\'') {
                    paint.setColor(colors[4]);
                    paint.setStrokeWidth(strokeWidth);
                }
                else if(first == '$' && token.length() > 1) {
                    paint.setColor(colors[6]);
                    paint.setStrokeWidth(strokeWidth);
                }
                else if(first == '/' && second == '/') {
                    paint.setColor(colors[1]);
                    paint.setStrokeWidth(strokeWidth);
                    state = Tokenizer.TokenKind.SINGLELINECOMMENT;
                }
                else if(first == '/' && second == '*') {
                    paint.setColor(colors[1]);
                    paint.setStrokeWidth(strokeWidth);
                    char last = token.charAt(len - 1);
                    char secondLast = (len > 1) ? token.charAt(len - 2) : '\0';
                    // The state moves to MULTILINECOMMENT unless the token ends in "*/".
                    if(last != '/' || secondLast != '*') {
                        state = Tokenizer.TokenKind.MULTILINECOMMENT;
                    }
                }
                else if(len > 0 && first >= '0' && first <= '9') {
                    paint.setColor(colors[5]);
                    paint.setStrokeWidth(strokeWidth);
                }
                else if(keywords.contains(token)) {
                    paint.setColor(colors[0]);
                    // Only keywords use the bold stroke width.
                    paint.setStrokeWidth(boldStrokeWidth);
                }
                else if((first >= 'A' && first <='Z') || (first >= 'a' && first <= 'z') || (first == '_')){
                    paint.setColor(colors[2]);
                    paint.setStrokeWidth(strokeWidth);
                }
                else {
                    paint.setColor(colors[3]);
                    paint.setStrokeWidth(strokeWidth);
                }
                break;
            }
        }
    }

    @Override
    public void reset() {
        // Dropping the cache forces the next seekTo to call findToken again.
        spanCache = null;
    }

    @Override
    public void seekTo(int line) {
        // The cached token is fetched again whenever its start is before the line or its end is
        // after it.
        if(spanCache == null || spanCache.start < line || spanCache.end > line) {
            spanCache = findToken(line);
        }
        // The drawing state for the line is the kind of the cached token; with no token found,
        // drawing starts in PARSE.
        if(spanCache != null) {
            state = spanCache.kind;
        }
        else {
            state = Tokenizer.TokenKind.PARSE;
        }
    }

    public void setColors(Highlighter.ColorMap colorMap) {
        // A new table replaces the old one, and its index order must match the indices that
        // applyStyle and drawLine read.
        colors = new int[7];
        colors[0] = colorMap.getColor(TokenType.KEYWORD);
        colors[1] = colorMap.getColor(TokenType.COMMENT);
        colors[2] = colorMap.getColor(TokenType.TEXT);
        colors[3] = colorMap.getColor(TokenType.SYMBOL);
        colors[4] = colorMap.getColor(TokenType.STRING);
        colors[5] = colorMap.getColor(TokenType.NUMBER);
        colors[6] = colorMap.getColor(TokenType.PHPVAR);
    }
}
