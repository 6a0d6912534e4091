/*
 * Drives a native-backed text buffer that holds the text plus a selection, where a start offset
 * alone is a cursor and an end of -1 means no range. Each test builds one through tp, edits it and
 * checks both the text and where the cursor lands; others cover line indexing, word and bracket
 * lookup, search, clamping of bad offsets and use from several threads at once.
 */
package com.fensabex.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric's runner, as the other tests: a native library loads into one class loader per JVM.
@RunWith(RobolectricTestRunner.class)
public class TextProcessorTest {

  @Before
  public void load() {
    LibraryLoader.loadNativeLibrary();
  }

  /**
   * Text is set before the selection because setText resets the end to -1, as
   * selectionClampsAndKeepsAnchor shows.
   */
  private static TextProcessor tp(String text, int start, int end) {
    TextProcessor t = new TextProcessor();
    t.setText(text);
    t.setSelectionStart(start);
    t.setSelectionEnd(end);
    return t;
  }

  @Test
  public void insertBackspaceAndReplaceSelection() {
    TextProcessor t = tp("ab\ncd", 1, -1);
    t.insertText("XY");
    assertEquals("aXYb\ncd", t.getText());
    assertEquals(3, t.getSelectionStart());
    // With no range, deleting acts as backspace: the Y before cursor 3 goes and the cursor moves
    // to 2.
    t.deleteSelectedText();
    assertEquals("aXb\ncd", t.getText());
    assertEquals(2, t.getSelectionStart());
    // Range 2..5 of "aXb\ncd" is "b\nc"; typing a character replaces it, giving "aXZd" with the
    // cursor at 3 and the range cleared.
    t.setSelectionEnd(5);
    assertEquals("b\nc", t.getSelection());
    t.insertChar('Z');
    assertEquals("aXZd", t.getText());
    assertEquals(3, t.getSelectionStart());
    assertEquals(-1, t.getSelectionEnd());
    // An end below the start still selects: 1..3 covers "XZ".
    t.setSelectionEnd(1);
    t.deleteSelectedText();
    assertEquals("ad", t.getText());
    assertEquals(1, t.getSelectionStart());
    // Backspace at offset 0 changes nothing.
    t.setSelectionStart(0);
    t.deleteSelectedText();
    assertEquals("ad", t.getText());
  }

  @Test
  public void deleteLineAndInsertAfterLine() {
    TextProcessor t = tp("a\nbb\ncc", 6, -1);
    // Removing "bb\n" leaves the cursor at 2, the start of the line that moved up, not at 6 - 3 =
    // 3.
    t.deleteLine(1);
    assertEquals("a\ncc", t.getText());
    assertEquals(2, t.getSelectionStart());
    // Deleting the last line also removes the newline before it.
    t.deleteLine(1);
    assertEquals("a", t.getText());
    t.deleteLine(0);
    assertEquals("", t.getText());
    t = tp("x\ny", 2, -1);
    t.insertTextAfterLine("Q", 0);
    assertEquals("xQ\ny", t.getText());
    assertEquals(3, t.getSelectionStart());
    t.insertTextAfterLine("i;\n", -1);
    assertEquals("i;\nxQ\ny", t.getText());
    assertEquals(6, t.getSelectionStart());
  }

  @Test
  public void indentAndMoveLines() {
    TextProcessor t = tp("a\nb\nc", 0, 2);
    t.indentSelection();
    assertEquals("\ta\n\tb\nc", t.getText());
    assertEquals("\ta\n\t", t.getSelection());
    t = tp("ab\ncd\nef", 7, -1);
    // With true the cursor follows its line, keeping column 1 of "ef" at 4; with false it stays at
    // offset 4, now inside "ab".
    t.swapLines(2, 1, true);
    assertEquals("ab\nef\ncd", t.getText());
    assertEquals(4, t.getSelectionStart());
    t.swapLines(1, 0, false);
    assertEquals("ef\nab\ncd", t.getText());
    assertEquals(4, t.getSelectionStart());
    t = tp("a\nbc\nde\nf", 3, 6);
    t.swapLineAndSelection(true);
    assertEquals("bc\nde\na\nf", t.getText());
    assertEquals("c\nd", t.getSelection());
    t.swapLineAndSelection(false);
    t.swapLineAndSelection(false);
    assertEquals("a\nf\nbc\nde", t.getText());
    assertEquals("c\nd", t.getSelection());
    t.swapLineAndSelection(false);
    assertEquals("a\nf\nbc\nde", t.getText());
  }

  @Test
  public void linesAndOffsets() {
    TextProcessor t = tp("", 0, -1);
    assertEquals(1, t.getLineCount());
    t.setText("ab\n\u00e9\ud83d\ude00x\n");
    assertEquals(3, t.getLineCount());
    assertEquals(3, t.getLineStart(1));
    assertEquals(3, t.getLineStartOffset(1));
    assertEquals(7, t.getLineEnd(1));
    assertEquals(8, t.getLineEnd(2));
    assertEquals("\u00e9\ud83d\ude00x", t.getLine(1));
    assertEquals(0, t.getLineForOffset(2));
    assertEquals(1, t.getLineForOffset(7));
    assertEquals(2, t.getLineForOffset(8));
    assertEquals('x', t.getCharAt(6));
    t.setSelectionStart(5);
    assertEquals(1, t.getCurrentLine());
    t.setLineHeight(10);
    assertEquals(30, t.getLineTop(2));
  }

  @Test
  public void selectionClampsAndKeepsAnchor() {
    TextProcessor t = tp("hello", 1, 4);
    // The start clamps to the text length and the clamped value is returned; the end of 4 stays as
    // the anchor, so the selection becomes 4..5.
    assertEquals(5, t.setSelectionStart(99));
    assertEquals(4, t.getSelectionEnd());
    assertEquals("o", t.getSelection());
    assertEquals(0, t.setSelectionStart(-3));
    assertEquals("hell", t.getSelection());
    assertEquals(5, t.setSelectionEnd(42));
    t.removeSelection();
    assertEquals("", t.getSelection());
    assertEquals(0, t.getSelectionStart());
    t.setText("hi");
    // New text drops the range.
    assertEquals(-1, t.getSelectionEnd());
  }

  @Test
  public void words() {
    TextProcessor t = tp("<string-array $v>.foo  bar", 10, -1);
    // Hyphen and dollar sign belong to words; a non-word character or a negative offset gives an
    // empty word.
    assertEquals("string-array", t.getWordAt(3));
    assertEquals("$v", t.getWordAt(15));
    assertEquals("", t.getWordAt(16));
    assertEquals("", t.getWordAt(-4));
    int[] b = new int[2];
    t.getWordBoundaries(19, b);
    // Boundaries are start inclusive and end exclusive, "foo" being 18..21; on the '.' both ends
    // are equal.
    assertArrayEquals(new int[] {18, 21}, b);
    t.getWordBoundaries(17, b);
    assertEquals(b[0], b[1]);
    assertEquals("string-array", t.getWordAtCursor());
    // Cursor 10 sits inside "string-array": the word before it spans 1..10, the current char is at
    // 10 and the one before at 9, both 'r'.
    assertEquals("string-ar", t.getWordBeforeCursor());
    assertEquals('r', t.getCurrentChar());
    assertEquals('r', t.getCharBeforeCursor());
    t.setSelectionStart(21);
    // False counts the spaces from the cursor forward, true those before it.
    assertEquals(2, t.getCurrentWhiteSpaceCount(false));
    t.setSelectionStart(23);
    assertEquals(2, t.getCurrentWhiteSpaceCount(true));
    assertEquals("", t.getWordBeforeCursor());
    // Only leading spaces and tabs count.
    assertEquals(3, t.getIndentionWhitespaceCount(" \t x "));
    assertEquals(2, t.getCharCount("a{b{c", '{'));
  }

  @Test
  public void bracketPairs() {
    TextProcessor t = tp("f(a(b)c).x{]", 0, -1);
    // Forward from 2 the nested pair at 3 and 5 is skipped and 7 is returned; backward from 8 or 9
    // gives 1 whichever order the bracket strings come in.
    assertEquals(7, t.getPairOffset("(", ")", 2, false));
    assertEquals(1, t.getPairOffset(")", "(", 8, true));
    assertEquals(1, t.getPairOffset("(", ")", 9, true));
    assertEquals(-1, t.getPairOffset("{", "}", 11, false));
    assertEquals(-1, t.getPairOffset("(", ")", 5, true));
    // Pair lookup leaves the cursor where it was.
    assertEquals(0, t.getSelectionStart());
  }

  @Test
  public void findAndFindFirstOf() {
    TextProcessor t = tp("<a>Foo <b>foo", 0, -1);
    // Search ignores case, starts at the given offset and finds nothing for an empty string.
    assertEquals(3, t.find("FOO", 0));
    assertEquals(10, t.find("foo", 4));
    assertEquals(-1, t.find("foo", 11));
    assertEquals(-1, t.find("", 0));
    // The start offset is included in either direction: backward from 9 or 7 gives 7, and forward
    // from 1 passes the '<' at 0.
    assertEquals(7, t.findFirstOf('<', 9, true));
    assertEquals(7, t.findFirstOf('<', 7, true));
    assertEquals(7, t.findFirstOf('<', 1, false));
    assertEquals(-1, t.findFirstOf('<', 8, false));
  }

  @Test
  public void outOfRangeInputIsHarmless() {
    // Both offsets clamp to the length 5.
    TextProcessor t = tp("ab\ncd", 9, 7);
    assertEquals(5, t.getSelectionStart());
    assertEquals(5, t.getSelectionEnd());
    assertEquals(0, t.getCharAt(-1));
    assertEquals(0, t.getCharAt(5));
    assertEquals(3, t.getLineStart(2));
    assertEquals(0, t.getLineForOffset(-1));
    assertEquals(1, t.getLineForOffset(99));
    assertEquals("", t.getLine(-1));
    assertEquals("", t.getLine(2));
    assertEquals(-1, t.getPairOffset("{", "}", -1, false));
    t.setText(null);
    assertEquals("", t.getText());
    // After release, reads give empty values and a later insert does not throw.
    t.release();
    assertEquals("", t.getText());
    assertEquals(-1, t.getSelectionEnd());
    t.insertText("x");
  }

  @Test
  public void concurrentEditsAreSerialised() throws InterruptedException {
    final TextProcessor t = tp("", 0, -1);
    Thread[] threads = new Thread[3];
    for (int i = 0; i < threads.length; i++) {
      threads[i] = new Thread(() -> {
        for (int k = 0; k < 2000; k++) {
          t.insertText("a\n");
          t.getLineForOffset(t.getText().length() / 2);
        }
      });
      threads[i].start();
    }
    for (Thread th : threads) {
      th.join();
    }
    // Three threads each insert "a\n" 2000 times: 3 * 2000 * 2 = 12000 chars and 6000 newlines, so
    // 6001 lines, which holds only if no insert is lost or torn among the concurrent reads and
    // writes.
    assertEquals(12000, t.getTextLength());
    assertEquals(6001, t.getLineCount());
  }
}
