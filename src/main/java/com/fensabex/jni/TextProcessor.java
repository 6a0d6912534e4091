/*
 * Wraps one native text processor handle and forwards each editing, query and selection method to
 * an NCodeitJNI.TextProcessor_* entry, passing both the handle and this wrapper. The no-argument
 * constructor allocates the native object and takes ownership of it, while the protected
 * constructor can wrap an existing handle without owning it. release frees the native object at a
 * known point, and finalize calls it again as a fallback at garbage collection. After release the
 * handle is 0, and any further call passes 0 to native code.
 */
package com.fensabex.jni;

public class TextProcessor {
  /**
   * Raw native handle held as a long; it becomes 0 after release.
   */
  private long pointer;

  /**
   * When true, release deletes the native object; when false, release only forgets the handle.
   */
  protected boolean owned;

  /**
   * Passing cMemoryOwn as false lets a wrapper view a native object whose lifetime is managed
   * elsewhere; release then zeroes pointer without calling delete_TextProcessor.
   */
  protected TextProcessor(long cPtr, boolean cMemoryOwn) {
    owned = cMemoryOwn;
    pointer = cPtr;
  }

  /**
   * Runs release when the collector finds the wrapper unreachable, so a native object that was
   * never released is freed only then, at an unpredictable time.
   */
  @Override
  protected void finalize() {
    release();
  }

  /**
   * Safe to call more than once. With pointer p and owned true, the first call clears owned,
   * deletes p and sets pointer to 0; a second call sees 0 and does nothing. Synchronized so that
   * finalize and an explicit call cannot both delete the object.
   */
  public synchronized void release() {
    if (pointer != 0) {
      if (owned) {
        owned = false;
        NCodeitJNI.delete_TextProcessor(pointer);
      }
      pointer = 0;
    }
  }

  public TextProcessor() {
    this(NCodeitJNI.new_TextProcessor(), true);
  }

  public void setText(String szIn) {
    NCodeitJNI.TextProcessor_setText(pointer, this, szIn);
  }

  public char getCharBeforeCursor() {
    return NCodeitJNI.TextProcessor_getCharBeforeCursor(pointer, this);
  }

  public char getCurrentChar() {
    return NCodeitJNI.TextProcessor_getCurrentChar(pointer, this);
  }

  /**
   * Some positions are passed as long (getCharAt, getLine, deleteLine, getLineStart) and others as
   * int offsets. The Java types have to match the NCodeitJNI declarations exactly.
   */
  public char getCharAt(long ln) {
    return NCodeitJNI.TextProcessor_getCharAt(pointer, this, ln);
  }

  public String getWordAtCursor() {
    return NCodeitJNI.TextProcessor_getWordAtCursor(pointer, this);
  }

  public String getWordAt(int iOffset) {
    return NCodeitJNI.TextProcessor_getWordAt(pointer, this, iOffset);
  }

  public String getSelection() {
    return NCodeitJNI.TextProcessor_getSelection(pointer, this);
  }

  public int getLineStartOffset(long iLine) {
    return NCodeitJNI.TextProcessor_getLineStartOffset(pointer, this, iLine);
  }

  public int getLineForOffset(int iOffset) {
    return NCodeitJNI.TextProcessor_getLineForOffset(pointer, this, iOffset);
  }

  public int getCharCount(String szData, char cChar) {
    return NCodeitJNI.TextProcessor_getCharCount(pointer, this, szData, cChar);
  }

  public int getCurrentWhiteSpaceCount(boolean bInWordCheck) {
    return NCodeitJNI.TextProcessor_getCurrentWhiteSpaceCount(pointer, this,
        bInWordCheck);
  }

  public int getIndentionWhitespaceCount(String szData) {
    return NCodeitJNI.TextProcessor_getIndentionWhitespaceCount(pointer, this,
        szData);
  }

  public String getLine(long ln) {
    return NCodeitJNI.TextProcessor_getLine(pointer, this, ln);
  }

  public int getCurrentLine() {
    return NCodeitJNI.TextProcessor_getCurrentLine(pointer, this);
  }

  public void removeSelection() {
    NCodeitJNI.TextProcessor_removeSelection(pointer, this);
  }

  public void deleteLine(long ln) {
    NCodeitJNI.TextProcessor_deleteLine(pointer, this, ln);
  }

  public void swapLineAndSelection(boolean bForward) {
    NCodeitJNI.TextProcessor_swapLineAndSelection(pointer, this, bForward);
  }

  public void swapLines(long line1, long line2, boolean bForward) {
    NCodeitJNI.TextProcessor_swapLines(pointer, this, line1, line2, bForward);
  }

  public void deleteSelectedText() {
    NCodeitJNI.TextProcessor_deleteSelectedText(pointer, this);
  }

  public void insertText(String szText) {
    NCodeitJNI.TextProcessor_insertText__SWIG_0(pointer, this, szText);
  }

  /**
   * Takes the character as an int and routes it to the int overload of the native insertText.
   */
  public void insertChar(int iChar) {
    NCodeitJNI.TextProcessor_insertText__SWIG_1(pointer, this, iChar);
  }

  public void insertTextAfterLine(String szText, long ln) {
    NCodeitJNI.TextProcessor_insertTextAfterLine(pointer, this, szText, ln);
  }

  public int getLineTop(int offset) {
    return NCodeitJNI.TextProcessor_getLineTop(pointer, this, offset);
  }

  public int getPairOffset(String chrs, String dir, int offset,
      boolean bAutoSelect) {
    return NCodeitJNI.TextProcessor_getPairOffset(pointer, this, chrs, dir,
        offset, bAutoSelect);
  }

  public int setSelectionStart(int iSStart) {
    return NCodeitJNI.TextProcessor_setSelectionStart(pointer, this, iSStart);
  }

  public int setSelectionEnd(int iSEnd) {
    return NCodeitJNI.TextProcessor_setSelectionEnd(pointer, this, iSEnd);
  }

  public void setLineHeight(int iHeight) {
    NCodeitJNI.TextProcessor_setLineHeight(pointer, this, iHeight);
  }

  public int getLineHeight() {
    return NCodeitJNI.TextProcessor_getLineHeight(pointer, this);
  }

  public int getLineCount() {
    return NCodeitJNI.TextProcessor_getLineCount(pointer, this);
  }

  public String getText() {
    return NCodeitJNI.TextProcessor_getText(pointer, this);
  }

  /**
   * The native call fills pOut in place instead of returning a value, so the caller must allocate
   * the array.
   */
  public void getWordBoundaries(int iOffset, int pOut[]) {
    NCodeitJNI.TextProcessor_getWordBoundries(pointer, this, iOffset, pOut);
  }

  public String getWordBeforeCursor() {
    return NCodeitJNI.TextProcessor_getWordBeforeCursor(pointer, this);
  }

  public int getLineStart(long ln) {
    return NCodeitJNI.TextProcessor_getLineStart(pointer, this, ln);
  }

  public int getLineEnd(int iOffset) {
    return NCodeitJNI.TextProcessor_getLineEnd(pointer, this, iOffset);
  }

  public int find(String szStrings, int iStartFrom) {
    return NCodeitJNI.TextProcessor_find__SWIG_1(pointer, this, szStrings,
        iStartFrom);
  }

  public int findFirstOf(int iStartFrom, int iStartTo, boolean bNext) {
    return NCodeitJNI.TextProcessor_findFirstOf(pointer, this, iStartFrom,
        iStartTo, bNext);
  }

  public void indentSelection() {
    NCodeitJNI.TextProcessor_indentSelection(pointer, this);
  }

  public int getTextLength() {
    return NCodeitJNI.TextProcessor_getTextLength(pointer, this);
  }

  public int getSelectionStart() {
    return NCodeitJNI.TextProcessor_getSelectionStart(pointer, this);
  }

  public int getSelectionEnd() {
    return NCodeitJNI.TextProcessor_getSelectionEnd(pointer, this);
  }
}
