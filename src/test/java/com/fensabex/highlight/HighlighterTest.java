/*
 * Robolectric tests for the syntax highlighters that draw lines the way the editor's draw loop
 * does, then read back the colour each drawn piece of text was given. colored gives every
 * TokenType of a highlighter its own colour, built from a base number. The Recorder canvas turns
 * each paint colour back into a token type and a highlighter index. draw resets, seeks and draws
 * one line. It also asserts that every non-tab character is drawn once, in order, and that the
 * returned end x matches the character and tab widths. scan puts text in the shared TextEditor
 * buffer and waits for the background scanner. The multi-line tests need that before they draw.
 */
package com.fensabex.highlight;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fensabex.highlight.Highlighter.ColorMap;
import com.fensabex.highlight.Highlighter.TokenType;
import com.fensabex.jni.LibraryLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Draws lines as SyntaxEditor.onDraw does (reset, seekTo(line), drawLine) on a canvas that records
 * each drawText with the paint's colour; colour n*100+k stands for TokenType k of highlighter n.
 */
@RunWith(RobolectricTestRunner.class)
public class HighlighterTest {
	/**
	 * Passed to Tokenizer.setTabWidth; draw expects each tab to move the end x by exactly this
	 * amount and by nothing else.
	 */
	private static final float TAB = 40;

	@BeforeClass
	public static void load() {
		LibraryLoader.loadNativeLibrary();
	}

	/**
	 * Records text instead of painting it: text collects every drawn string so draw can compare it
	 * with the line, and tokens keeps each non-blank string labelled with its colour.
	 */
	private static class Recorder extends Canvas {
		final StringBuilder text = new StringBuilder();
		final List<String> tokens = new ArrayList<String>();

		@Override
		public void drawText(String s, float x, float y, Paint paint) {
			text.append(s);
			// Decodes the colour that colored set: c % 100 is the TokenType ordinal and c / 100 is
			// the base, shown as @base only when it is nonzero, so 205 reads as ordinal 5 @2.
			int c = paint.getColor();
			if (s.trim().length() > 0)
				tokens.add(s.trim() + "=" + TokenType.values()[c % 100] + (c >= 100 ? "@" + c / 100 : ""));
		}
	}

	/**
	 * Gives each TokenType of h the colour base*100+ordinal and, for a Highlighter, the keywords,
	 * then returns h for chaining. setColors is found by reflection among public methods, so a
	 * type without a public setColors(ColorMap) throws NoSuchMethodException. The decoding in
	 * Recorder holds only while there are fewer than 100 TokenType values.
	 */
	private static <H extends Tokenizer> H colored(H h, int base, String... keywords) throws Exception {
		ColorMap map = new ColorMap();
		for (TokenType t : TokenType.values())
			map.setColor(t, base * 100 + t.ordinal());
		h.getClass().getMethod("setColors", ColorMap.class).invoke(h, map);
		if (h instanceof Highlighter)
			((Highlighter) h).setKeywords(keywords);
		return h;
	}

	/** Draws line number 'line' and checks that every character but the tabs is drawn once, in order. */
	private static String draw(Tokenizer h, String text, int line) {
		Recorder canvas = new Recorder();
		// reset before seekTo, as in the editor, so that state left by an earlier line on the same
		// instance does not leak into this one.
		h.reset();
		h.seekTo(line);
		float end = h.drawLine(text, canvas, new Paint(), 0, 30, 0, 100000);
		// Counts tabs as the length lost by removing them: for "\ta\tb" that is 4 - 2 = 2.
		int tabs = text.length() - text.replace("\t", "").length();
		// Tabs never reach drawText, so the recorded text must equal the line without its tabs;
		// this also catches any character drawn twice or skipped.
		assertEquals(text.replace("\t", ""), canvas.text.toString());
		// Holds only if every drawn char measures as wide as 'a'. For "\tab" the expected end is 2
		// * charWidth('a') + 40.
		assertEquals(text, Highlighter.charWidth('a') * (text.length() - tabs) + TAB * tabs, end, 0.01);
		return String.join(" ", canvas.tokens);
	}

	/** Gives the buffer the text and waits for the scanner's spans of it, as SyntaxEditor.notifyTextChanged asks for them. */
	private static void scan(Tokenizer h, String text) throws InterruptedException {
		// The text goes into the shared TextEditor buffer, not directly to the tokenizer.
		TextEditor.getInstance().setText(text);
		// A one-element array lets the lambda set a flag that the loop below reads.
		final boolean[] ready = { false };
		h.setListener(() -> ready[0] = true);
		h.requestScan(); // before the scanner starts, so that its first pass scans
		Tokenizer.startScanner();
		// Polls up to 100 times at 50 ms, about 5 s, and idles the main looper each time so that
		// anything queued there runs before the flag is checked.
		for (int i = 0; i < 100 && !ready[0]; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(ready[0]);
	}

	private static void setUp() {
		TextEditor.init();
		Highlighter.measureCharWidths(new Paint());
		Tokenizer.setTabWidth(TAB);
	}

	@Test
	public void eachLanguageColoursItsTokens() throws Exception {
		setUp();
		assertEquals("int=KEYWORD n=TEXT ==SYMBOL 0x1F=NUMBER ;=SYMBOL \"a b\"=STRING /* c */=COMMENT return=KEYWORD"
				+ " f=TEXT (=SYMBOL n=TEXT )=SYMBOL ;=SYMBOL // end=COMMENT",
				draw(colored(new CLikeHighlighter(), 0, "int", "return"), "\tint n = 0x1F; \"a b\" /* c */ return f(n);\t// end", 0));
		assertEquals("var=KEYWORD a=TEXT ==SYMBOL 'x'=STRING +=SYMBOL 2=NUMBER ;=SYMBOL /* open=COMMENT",
				draw(colored(new JavaScriptHighlighter(), 0, "var"), "var a = 'x' + 2; /* open", 0));
		// One instance draws two lines; because draw resets first, the macro line's colouring does
		// not carry into the second line.
		Tokenizer cpp = colored(new CppHighlighter(), 0, "char", "return");
		// On a preprocessor line every token comes out as MACRO, even the trailing // comment.
		assertEquals("#define=MACRO N=MACRO 10=MACRO // x=MACRO", draw(cpp, "#define N 10 // x", 0));
		assertEquals("char=KEYWORD *=SYMBOL s=TEXT ==SYMBOL \"q\"=STRING ;=SYMBOL /* c */=COMMENT return=KEYWORD 0=NUMBER ;=SYMBOL",
				draw(cpp, "\tchar *s = \"q\"; /* c */ return 0;", 0));
		assertEquals("$name=PHPVAR ==SYMBOL \"x\"=STRING .=SYMBOL 5=NUMBER ;=SYMBOL echo=KEYWORD $name=PHPVAR ;=SYMBOL // c=COMMENT",
				draw(colored(new CodeHighlighter(), 0, "echo"), "$name = \"x\" . 5; echo $name; // c", 0));
		assertEquals("#=TEXT main=CSSID .=TEXT cls=CSSCLASS a=TEXT [=SYMBOL title=TEXT ==SYMBOL \"x\"=STRING ]=SYMBOL {=SYMBOL"
				+ " color=KEYWORD :=SYMBOL red;=CSSVALUE }=SYMBOL /* c */=COMMENT",
				draw(colored(new CssHighlighter(), 0, "color"), "#main .cls a[title=\"x\"] {\tcolor: red; } /* c */", 0));
		assertEquals("<a=XMLTAG href=XMLATTRIBUTE ==XMLATTRIBUTE \"x\"=STRING >=XMLTAG t=TEXT <br=XMLTAG />=XMLTAG"
				+ " </a>=XMLTAG <!-- c -->=XMLCOMMENT",
				draw(colored(new MarkupHighlighter(), 0), "<a href=\"x\">t<br/></a>\t<!-- c -->", 0));
		Tokenizer make = colored(new ShellHighlighter(), 0);
		// On makefile-style lines the target before ':' is coloured, as are an assigned variable
		// and $(X) as a used one; '#' starts a comment that also takes in $@.
		assertEquals("all=TARGET :=TEXT main.o=TEXT", draw(make, "all: main.o", 0));
		assertEquals("CFLAGS=ASSIGNEDVAR +==TEXT -O2=TEXT $(X)=USEVAR # c $@=COMMENT", draw(make, "CFLAGS += -O2 $(X)\t# c $@", 0));
	}

	@Test
	public void htmlBlocksPickTheirHighlighter() throws Exception {
		setUp();
		String html = "<p class=\"a\">x</p>\n<script>\nvar n = 1;\n</script>\n<style>\np { color: red; }\n</style>\n<?php\n$v = 2;\n?>\n";
		// as AnacodeActivity builds it: the CSS highlighter first, the markup one as the default
		MixedHighlighter mixed = new MixedHighlighter(colored(new CssHighlighter(), 3), colored(new JavaScriptHighlighter(), 2, "var"),
				colored(new MarkupHighlighter(), 1), colored(new CodeHighlighter(), 4));
		scan(mixed, html);
		mixed.tokenize(html);
		// split drops the empty string after the final newline, so ten lines are drawn.
		String[] lines = html.split("\n");
		List<String> drawn = new ArrayList<String>();
		for (int i = 0; i < lines.length; i++)
			drawn.add(draw(mixed, lines[i], i));
		// The @n suffixes come from the bases 1 to 4 and name the highlighter used: tag lines @1
		// for markup, the script body @2, the style body @3 and the PHP body @4.
		assertEquals(List.of("<p=XMLTAG@1 class=XMLATTRIBUTE@1 ==XMLATTRIBUTE@1 \"a\"=STRING@1 >=XMLTAG@1 x=TEXT@1 </p>=XMLTAG@1",
				"<script>=XMLTAG@1", "var=KEYWORD@2 n=TEXT@2 ==SYMBOL@2 1=NUMBER@2 ;=SYMBOL@2", "</script>=XMLTAG@1",
				"<style>=XMLTAG@1", "p=TEXT@3 {=SYMBOL@3 color=TEXT@3 :=SYMBOL@3 red;=CSSVALUE@3 }=SYMBOL@3", "</style>=XMLTAG@1",
				"<?php=XMLTAG@1", "$v=PHPVAR@4 ==SYMBOL@4 2=NUMBER@4 ;=SYMBOL@4", "?>=XMLTAG@1"), drawn);
	}

	@Test
	public void blockCommentsSpanLinesThroughTheScanner() throws Exception {
		setUp();
		String text = "int a; /* one\n\ttwo\nthree */ b\nc";
		CppHighlighter cpp = colored(new CppHighlighter(), 0, "int");
		scan(cpp, text);
		String[] lines = text.split("\n");
		List<String> drawn = new ArrayList<String>();
		for (int i = 0; i < lines.length; i++)
			drawn.add(draw(cpp, lines[i], i));
		assertEquals(List.of("int=KEYWORD a=TEXT ;=SYMBOL /* one=COMMENT", "two=COMMENT", "three=COMMENT */=COMMENT b=TEXT", "c=TEXT"), drawn);
	}

	@Test
	public void markupSeekingBackAboveACommentLeavesIt() throws Exception {
		setUp();
		MarkupHighlighter markup = colored(new MarkupHighlighter(), 0);
		scan(markup, "<p>\n<!-- a\nb\n-->\n");
		markup.seekTo(2);
		assertEquals(Tokenizer.TokenKind.MULTILINECOMMENT, markup.state);
		markup.seekTo(0); // upwards with no reset between, as when scrolling up
		assertEquals(Tokenizer.TokenKind.PARSE, markup.state);
	}
}
