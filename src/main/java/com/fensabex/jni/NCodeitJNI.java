/*
 * Declares every native entry point the Java side calls. The NHelper_* group takes no object
 * handle, new_TextProcessor and delete_TextProcessor create and free a native object, and each
 * TextProcessor_* call works on the handle it is given. The library must already be loaded, for
 * instance by LibraryLoader.loadNativeLibrary, because this class has no static initializer that
 * loads it; a call made before that throws UnsatisfiedLinkError. NHelper and TextProcessor forward
 * to these methods, and this class holds no state of its own.
 */
package com.fensabex.jni;

/**
 * Binding is by name: each method links to the exported symbol Java_com_fensabex_jni_NCodeitJNI_
 * followed by its name, with each underscore escaped as _1, unless the library registers it
 * through RegisterNatives. Renaming a method, the class or the package therefore breaks linking at
 * the first call.
 */
public class NCodeitJNI {
  /**
   * None of the NHelper_* entries takes a handle. NHelper exposes each one under its own wrapper
   * name, and that mapping from suffix to wrapper is visible only in NHelper.
   */
  public final static native long NHelper_a();

  public final static native void NHelper_b();

  public final static native void NHelper_c(Object jarg0, int jarg1);

  public final static native String NHelper_d();

  public final static native String NHelper_decrypt(String jarg0);

  public final static native String NHelper_e();

  public final static native String NHelper_encrypt(String jarg0);

  public final static native void NHelper_f();

  public final static native void NHelper_g();

  public final static native int NHelper_getMatchingBrackets(String jarg0,
      int jarg1, int jarg2);

  public final static native String NHelper_h();

  public final static native String NHelper_i();

  public final static native void NHelper_init(String jarg0, String jarg1);

  public final static native boolean NHelper_isAndroidEnabled();

  public final static native boolean NHelper_isCppEnabled();

  public final static native boolean NHelper_isCssEnabled();

  public final static native boolean NHelper_isFtpEnabled();

  public final static native boolean NHelper_isJavaEnabled();

  public final static native boolean NHelper_isPhpEnabled();

  public final static native boolean NHelper_j(int jarg0);

  public final static native void NHelper_k(Object jarg0);

  public final static native String NHelper_l(String jarg0);

  public final static native void NHelper_m(String jarg0);

  public final static native String NHelper_n();

  public final static native void NHelper_o(String jarg0);

  public final static native void NHelper_p(String jarg0);

  public final static native String NHelper_q();

  public final static native String NHelper_r();

  public final static native boolean NHelper_s(String jarg0);

  public final static native String NHelper_t();

  public final static native String NHelper_u();

  public final static native String NHelper_w();

  public final static native String NHelper_y();

  public final static native void NHelper_z(String jarg0);

  /**
   * Frees a native object by handle. NHelper.release calls it at most once per handle, and only
   * while owned is true.
   */
  public final static native void delete_NHelper(long jarg0);

  /**
   * Allocates a native text processor and returns its handle as a long. The public TextProcessor
   * constructor stores the handle with owned set to true, so that wrapper is responsible for the
   * matching delete_TextProcessor.
   */
  public final static native long new_TextProcessor();

  public final static native void delete_TextProcessor(long jarg0);

  /**
   * From here on, each method takes the raw handle first and the Java wrapper second. Passing the
   * wrapper makes it a JNI local reference for the length of the call, so it stays reachable and
   * its finalizer cannot free the handle while native code is still using it.
   */
  public final static native void TextProcessor_setText(long jarg0,
      TextProcessor jarg0_, String jarg1);

  public final static native char TextProcessor_getCharBeforeCursor(
      long jarg0, TextProcessor jarg0_);

  public final static native char TextProcessor_getCurrentChar(long jarg0,
      TextProcessor jarg0_);

  public final static native char TextProcessor_getCharAt(long jarg0,
      TextProcessor jarg0_, long jarg1);

  public final static native String TextProcessor_getWordAtCursor(
      long jarg0, TextProcessor jarg0_);

  public final static native String TextProcessor_getWordAt(long jarg0,
      TextProcessor jarg0_, int jarg1);

  public final static native String TextProcessor_getSelection(long jarg0,
      TextProcessor jarg0_);

  public final static native int TextProcessor_getLineStartOffset(
      long jarg0, TextProcessor jarg0_, long jarg1);

  public final static native int TextProcessor_getLineForOffset(long jarg0,
      TextProcessor jarg0_, int jarg1);

  public final static native int TextProcessor_getCharCount(long jarg0,
      TextProcessor jarg0_, String jarg1, char jarg2);

  public final static native int TextProcessor_getCurrentWhiteSpaceCount(
      long jarg0, TextProcessor jarg0_, boolean jarg1);

  public final static native int TextProcessor_getIndentionWhitespaceCount(
      long jarg0, TextProcessor jarg0_, String jarg1);

  public final static native String TextProcessor_getLine(long jarg0,
      TextProcessor jarg0_, long jarg1);

  public final static native int TextProcessor_getCurrentLine(long jarg0,
      TextProcessor jarg0_);

  public final static native void TextProcessor_removeSelection(
      long jarg0, TextProcessor jarg0_);

  public final static native void TextProcessor_deleteLine(long jarg0,
      TextProcessor jarg0_, long jarg1);

  public final static native void TextProcessor_swapLineAndSelection(
      long jarg0, TextProcessor jarg0_, boolean jarg1);

  public final static native void TextProcessor_swapLines(long jarg0,
      TextProcessor jarg0_, long jarg1, long jarg2, boolean jarg3);

  public final static native void TextProcessor_deleteSelectedText(
      long jarg0, TextProcessor jarg0_);

  /**
   * The __SWIG_0 and __SWIG_1 suffixes keep the two insertText overloads distinct at the symbol
   * level. This one takes a String; the next takes the int that TextProcessor.insertChar supplies.
   */
  public final static native void TextProcessor_insertText__SWIG_0(
      long jarg0, TextProcessor jarg0_, String jarg1);

  public final static native void TextProcessor_insertText__SWIG_1(
      long jarg0, TextProcessor jarg0_, int jarg1);

  public final static native void TextProcessor_insertTextAfterLine(
      long jarg0, TextProcessor jarg0_, String jarg1, long jarg2);

  public final static native int TextProcessor_getLineTop(long jarg0,
      TextProcessor jarg0_, int jarg1);

  public final static native int TextProcessor_getPairOffset(long jarg0,
      TextProcessor jarg0_, String jarg1, String jarg2, int jarg3, boolean jarg4);

  public final static native int TextProcessor_setSelectionStart(
      long jarg0, TextProcessor jarg0_, int jarg1);

  public final static native int TextProcessor_setSelectionEnd(long jarg0,
      TextProcessor jarg0_, int jarg1);

  public final static native void TextProcessor_setLineHeight(long jarg0,
      TextProcessor jarg0_, int jarg1);

  public final static native int TextProcessor_getLineHeight(long jarg0,
      TextProcessor jarg0_);

  public final static native int TextProcessor_getLineCount(long jarg0,
      TextProcessor jarg0_);

  public final static native String TextProcessor_getText(long jarg0,
      TextProcessor jarg0_);

  /**
   * Returns nothing: results come back through native code writing into the caller-supplied int
   * array. The spelling differs from TextProcessor.getWordBoundaries and has to stay as it is to
   * match the native symbol.
   */
  public final static native void TextProcessor_getWordBoundries(
      long jarg0, TextProcessor jarg0_, int jarg1, int[] jarg2);

  public final static native String TextProcessor_getWordBeforeCursor(
      long jarg0, TextProcessor jarg0_);

  public final static native int TextProcessor_getLineStart(long jarg0,
      TextProcessor jarg0_, long jarg1);

  public final static native int TextProcessor_getLineEnd(long jarg0,
      TextProcessor jarg0_, int jarg1);

  public final static native int TextProcessor_find__SWIG_1(long jarg0,
      TextProcessor jarg0_, String jarg1, int jarg2);

  public final static native int TextProcessor_findFirstOf(long jarg0,
      TextProcessor jarg0_, int jarg1, int jarg2, boolean jarg3);

  public final static native void TextProcessor_indentSelection(
      long jarg0, TextProcessor jarg0_);

  public final static native int TextProcessor_getTextLength(long jarg0,
      TextProcessor jarg0_);

  public final static native int TextProcessor_getSelectionStart(
      long jarg0, TextProcessor jarg0_);

  public final static native int TextProcessor_getSelectionEnd(long jarg0,
      TextProcessor jarg0_);
}
