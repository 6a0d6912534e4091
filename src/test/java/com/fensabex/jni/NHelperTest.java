/*
 * Checks the native helper's string functions and the regular expressions it hands out: passwords
 * survive an encrypt/decrypt round trip, bracket matching honours nesting and a length bound, and
 * each pattern splits sample lines into the expected tokens. The tile helper is the shared check
 * for per-line patterns: consecutive matches must cover the whole line with no gaps and never mix
 * tabs with other characters. The native library is loaded once for the class, before any test
 * calls NHelper.
 */
package com.fensabex.jni;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NHelperTest {
	@BeforeClass
	public static void load() {
		LibraryLoader.loadNativeLibrary();
	}

	/** The matches of a per-line pattern, checked to tile the line with tab runs apart. */
	private static List<String> tile(String regex, String line) {
		List<String> tokens = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(line);
		// Offset where the previous match ended; each new match must begin exactly there, so any
		// characters the pattern skips fail the test.
		int end = 0;
		while (m.find()) {
			assertEquals(line + " gap at", end, m.start());
			// A token is either all tabs or free of tabs, so a tab always splits tokens.
			assertTrue(m.group(), m.group().matches("\t+|[^\t]+"));
			tokens.add(m.group());
			end = m.end();
		}
		// The last match must reach the end of the line; an empty line passes with no tokens.
		assertEquals(line, line.length(), end);
		return tokens;
	}

	@Test
	public void passwordsRoundTrip() {
		String s = "pä$s wörd\t密码😀\"'";
		String e = NHelper.encrypt(s);
		// The encrypted form is lowercase hex, so the plain 'p' of the input cannot show through.
		assertTrue(e, e.matches("[0-9a-f]+"));
		assertFalse(e.contains("p"));
		assertEquals(s, NHelper.decrypt(e));
		// Input that is not valid hex decodes to an empty string instead of throwing.
		assertEquals("", NHelper.decrypt("0x12zz!"));
		assertEquals("", NHelper.decrypt(NHelper.encrypt("")));
	}

	@Test
	public void matchingBrackets() {
		String c = "class A { void f() { } int g; } class B {";
		// Offset 7 is the space before the brace at 8; the nested pair at 19 and 21 is skipped and
		// 30, the brace closing class A, is returned. From 32 the brace of class B never closes,
		// and a length of 25 cuts the scan off before 30, so both give -1.
		assertEquals(30, NHelper.getMatchingBrackets(c, c.length(), 7));
		assertEquals(-1, NHelper.getMatchingBrackets(c, c.length(), 32));
		assertEquals(-1, NHelper.getMatchingBrackets(c, 25, 7));
	}

	@Test
	public void codePatternsTileLines() {
		List<String> t = tile(NHelper.getStatus(), "\t\tfoo(\"s\\\"q\", 'c', 0x1F);\t/* cm */ x /* open\tmore");
		assertTrue(t.containsAll(List.of("\t\t", "foo", "\"s\\\"q\"", "'c'", "0x1F", "/* cm */", "/* open", "\t", "more")));
		// on a line that closes a comment, no string or line comment swallows the "*/"
		assertEquals(List.of(" ", "it", "'s * x ", "*/", " ", "y", ";", " ", "// c ", "*/"),
				tile(NHelper.getStatus(), " it's * x */ y; // c */"));
		assertEquals("#include", tile(NHelper.getToken(), "#include <a.h>\tint").get(0));
		assertTrue(tile(NHelper.getCodeSyntax(), "$name = $ + \"x\";").containsAll(List.of("$name", "$", "\"x\"")));
		assertEquals(List.of("#", "main", " ", ".", "cls", " ", "{", " ", "font-size", ":", " ", "12px \"A\";", " ", "}"),
				tile(NHelper.getEdition(), "#main .cls { font-size: 12px \"A\"; }"));
		assertEquals(List.of("<a", " ", "href", "=", "\"x\"", ">", "t", "<br", "/>", "</b>", "<!-- c -->", "\t", "x", "-->"),
				tile(NHelper.getMarkupSyntax(), "<a href=\"x\">t<br/></b><!-- c -->\tx-->"));
	}

	@Test
	public void makefileGroups() {
		// Group 1 holds the target names of a rule line and group 2 the variable of an assignment;
		// the group that does not apply is null.
		Pattern p = Pattern.compile(NHelper.getKey());
		Matcher m = p.matcher("all clean: main.o");
		assertTrue(m.find());
		assertEquals("all clean:", m.group());
		assertEquals("all clean", m.group(1));
		m = p.matcher("CFLAGS += -O2");
		assertTrue(m.find());
		assertEquals("CFLAGS +=", m.group());
		assertEquals("CFLAGS", m.group(2));
		assertNull(m.group(1));
		assertTrue(tile(p.pattern(), "\t$(CC) -o $@ x=1 # note").containsAll(List.of("\t", "$(CC)", "$@", "x=1", "# note")));
	}

	@Test
	public void scannerYieldsOnlyKnownShapes() {
		String text = "a = \"/* no\"; // <b>\n/* one\n two */ if (a<b) x;\n<!-- c\n -->\n<div\n class='x'>'q";
		Matcher m = Pattern.compile(NHelper.getPlatform()).matcher(text);
		List<String> found = new ArrayList<String>();
		while (m.find())
			found.add(m.group());
		assertEquals(List.of("\"/* no\"", "// <b>", "/* one\n two */", "<b) x", "<!-- c\n -->", "<div\n class='x'>", "'q"), found);
	}

	@Test
	public void htmlBlockGroups() {
		String html = "<p>\n<SCRIPT type=\"x\">\nvar a;\n</script>\n<style>\np {}\n</style>\n<?php\necho 1;\n?>\n<?php\nx";
		Matcher m = Pattern.compile(NHelper.getVersion()).matcher(html);
		List<String> tags = new ArrayList<String>();
		while (m.find()) {
			String tag = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
			tags.add(tag + "|" + m.group().substring(m.group().length() - 2));
		}
		// The last two characters show where each block ended: SCRIPT matches regardless of case,
		// and an unclosed "<?php" runs to the end of the input.
		assertEquals(List.of("SCRIPT|t>", "style|e>", "?php|?>", "?php|\nx"), tags);
	}
}
