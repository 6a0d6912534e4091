/*
 * Draws the editor into a recording canvas and checks two things: that each token's colour matches
 * the ColorMap of its language in AppSettings, and where the red stroked box lands around a
 * matching bracket. The draw helper reuses the shared activity and editor from Ui. It opens a new
 * file of the given language, loads the text and caret, and paints the whole editor into a fresh
 * Screen, so each Screen holds exactly one paint. Screen overrides the text, rectangle and line
 * calls to record them, and the tests then assert on what was recorded.
 */
package com.fensabex.ime;

import static com.fensabex.highlight.Highlighter.TokenType.*;
import static com.fensabex.ime.Ui.*;
import static org.junit.Assert.*;
import android.graphics.*;
import com.fensabex.controls.text.SyntaxEditor.SyntaxLanguage;
import com.fensabex.highlight.*;
import com.fensabex.highlight.Highlighter.ColorMap;
import com.fensabex.highlight.Highlighter.TokenType;
import com.fensabex.settings.AppSettings;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the editor draws: tokens in their language's colours, and the box on the matching bracket. */
@RunWith(RobolectricTestRunner.class)
public class HighlightTest {

	/** Records the colour each text is first drawn in, the red box and the dashed guide. */
	static class Screen extends Canvas {
		/**
		 * Keyed by trimmed text in draw order; only the first colour a text is drawn in is kept.
		 */
		final Map<String, Integer> colours = new LinkedHashMap<>();
		/**
		 * Left and top of the most recent red stroked rectangle; null if none was drawn.
		 */
		float[] box;
		/**
		 * Once a line with any path effect is drawn this stays true, because of the |= below.
		 */
		boolean guide;

		Screen() {
			// The bitmap only gives the canvas a target; the overrides record text, rectangles and
			// lines instead of painting them.
			super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Trimming lets keys like "5" match text drawn with surrounding spaces; putIfAbsent
			// keeps the first colour, so a later repaint of the same text in another colour is not
			// recorded.
			colours.putIfAbsent(text.trim(), paint.getColor());
		}

		@Override
		public void drawRect(float l, float t, float r, float b, Paint paint) {
			// Rectangles of any other colour or a fill style are ignored.
			if (paint.getColor() == Color.RED && paint.getStyle() == Paint.Style.STROKE) box = new float[] {l, t};
		}

		@Override
		public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
			guide |= paint.getPathEffect() != null;
		}

		/** Checks tokens against the colours of their type; no token may be invisible. */
		void check(ColorMap map, Object... tokenAndType) {
			// Arguments alternate text and type, so an odd count throws
			// ArrayIndexOutOfBoundsException. A token that was never drawn gives null from
			// colours.get, and unboxing it throws NullPointerException instead of failing an
			// assertion.
			for (int i = 0; i < tokenAndType.length; i += 2) {
				assertEquals((String) tokenAndType[i], map.getColor((TokenType) tokenAndType[i + 1]),
						(int) colours.get(tokenAndType[i]));
			}
			// Checks every recorded text, not just the listed tokens, for a non-zero alpha.
			for (Map.Entry<String, Integer> c : colours.entrySet()) assertNotEquals(c.getKey(), 0, Color.alpha(c.getValue()));
		}
	}

	/**
	 * load runs after newFile so the caret is set on the new file; the bracket test depends on
	 * that caret.
	 */
	static Screen draw(SyntaxLanguage type, String text, int caret) {
		a.newFile(type, text);
		load(text, caret);
		Screen s = new Screen();
		e.draw(s);
		return s;
	}

	@Test
	public void eachLanguageDrawsItsTokensInItsColours() {
		// Starting with empty text sets Ui.a and Ui.e before the settings are read.
		start("", 0);
		AppSettings s = a.getSettings();
		draw(SyntaxLanguage.JAVA, "public int x = 5; // c", 0).check(s.getJavaColors(),
				"public", KEYWORD, "5", NUMBER, "// c", COMMENT);
		// JavaScript, JSON and XML are all checked against the HTML colour map.
		draw(SyntaxLanguage.JAVASCRIPT, "var x = 5; 's'", 0).check(s.getHtmlColors(),
				"var", KEYWORD, "=", SYMBOL, "5", NUMBER, "'s'", STRING);
		draw(SyntaxLanguage.JSON, "{\"a\": 7}", 0).check(s.getHtmlColors(), "\"a\"", STRING, "7", NUMBER);
		draw(SyntaxLanguage.CPP, "#include <a>\nint x;", 0).check(s.getCColors(), "#include", MACRO, "int", KEYWORD);
		draw(SyntaxLanguage.XML, "<a b=\"c\"><!-- d --></a>", 0).check(s.getHtmlColors(),
				"<a", XMLTAG, "b", XMLATTRIBUTE, "\"c\"", STRING, "<!-- d -->", XMLCOMMENT);
		draw(SyntaxLanguage.MAKEFILE, "all: x\nCC=gcc\n\t$(CC) # c", 0).check(s.getMakefileColors(),
				"all", TARGET, "CC", ASSIGNEDVAR, "$(CC)", USEVAR, "# c", COMMENT);
		String html = "<p>\n<script>\nvar x;\n</script>\n<style>\n.c { color: red; }\n</style>\n<?php\n$v = 0;\n?>";
		// All three blocks of one HTML file are drawn in one pass, and each embedded language is
		// checked against its own map on the same Screen.
		Screen mixed = draw(SyntaxLanguage.HTML, html, 0);
		mixed.check(s.getHtmlColors(), "<p>", XMLTAG, "var", KEYWORD);
		// The CSS value is recorded together with its semicolon, so "red;" is the key.
		mixed.check(s.getCssColors(), "c", CSSCLASS, "color", KEYWORD, "red;", CSSVALUE);
		mixed.check(s.getPhpColors(), "$v", PHPVAR);
	}

	@Test
	public void aBracketBeforeTheCaretBoxesItsPartner() {
		start("", 0);
		int lh = TextEditor.getInstance().getLineHeight();
		Screen block = draw(SyntaxLanguage.JAVA, "a {\n  b(c)\n}", 3);
		assertEquals(2 * lh, block.box[1], 0);
		assertTrue(block.guide);
		Screen call = draw(SyntaxLanguage.JAVA, "a {\n  b(c)\n}", 10);
		assertEquals(lh, call.box[1], 0);
		assertEquals(3 * Highlighter.charWidth('a'), call.box[0] - block.box[0], 0.5);
		// This pair stays on one line, so no guide is drawn.
		assertFalse(call.guide);
	}
}
