/*
 * Exposes the handle-free NCodeitJNI.NHelper_* natives as static methods with descriptive names.
 * Each method forwards its arguments unchanged and returns the native result without checks or
 * caching. The class also carries the same release and finalize scheme that TextProcessor uses for
 * a native handle, guarded by owned so that delete_NHelper runs at most once.
 */
package com.fensabex.jni;

public class NHelper {
  /**
   * Native object handle, where 0 means none; release treats 0 as having nothing to free.
   */
  private long pointer;

  protected boolean owned;

  @Override
  protected void finalize() {
    release();
  }

  /**
   * Synchronized so that the finalizer and an explicit call cannot both reach delete_NHelper.
   * owned is cleared before the delete and pointer is zeroed after it, so every later call returns
   * at once.
   */
  public synchronized void release() {
    if (pointer != 0) {
      if (owned) {
        owned = false;
        NCodeitJNI.delete_NHelper(pointer);
      }
      pointer = 0;
    }
  }

  public static void init(String sAppName, String sKey) {
    NCodeitJNI.NHelper_init(sAppName, sKey);
  }

  public static String encrypt(String sSrc) {
    return NCodeitJNI.NHelper_encrypt(sSrc);
  }

  public static String decrypt(String sSrc) {
    return NCodeitJNI.NHelper_decrypt(sSrc);
  }

  /**
   * Every method from here down forwards its arguments as given, nulls included, so handling of
   * null or odd input is left to native code.
   */
  public static String transformText(String sSrc) {
    return NCodeitJNI.NHelper_l(sSrc);
  }

  public static void flush(Object target) {
    NCodeitJNI.NHelper_k(target);
  }

  public static void setTarget(Object target, int sw) {
    NCodeitJNI.NHelper_c(target, sw);
  }

  public static void beginSession() {
    NCodeitJNI.NHelper_f();
  }

  public static void setOption(String option) {
    NCodeitJNI.NHelper_o(option);
  }

  public static void endSession() {
    NCodeitJNI.NHelper_g();
  }

  public static void setMode(String szMode) {
    NCodeitJNI.NHelper_m(szMode);
  }

  public static void setPath(String sPath) {
    NCodeitJNI.NHelper_z(sPath);
  }

  public static String getVersion() {
    return NCodeitJNI.NHelper_t();
  }

  public static void setName(String sName) {
    NCodeitJNI.NHelper_p(sName);
  }

  public static boolean isJavaEnabled() {
    return NCodeitJNI.NHelper_isJavaEnabled();
  }

  public static boolean isPhpEnabled() {
    return NCodeitJNI.NHelper_isPhpEnabled();
  }

  public static boolean isCssEnabled() {
    return NCodeitJNI.NHelper_isCssEnabled();
  }

  public static boolean isAndroidEnabled() {
    return NCodeitJNI.NHelper_isAndroidEnabled();
  }

  public static boolean isCppEnabled() {
    return NCodeitJNI.NHelper_isCppEnabled();
  }

  public static boolean isFtpEnabled() {
    return NCodeitJNI.NHelper_isFtpEnabled();
  }

  public static String getStatus() {
    return NCodeitJNI.NHelper_q();
  }

  public static String getSerial() {
    return NCodeitJNI.NHelper_w();
  }

  public static String getToken() {
    return NCodeitJNI.NHelper_e();
  }

  public static String getEdition() {
    return NCodeitJNI.NHelper_r();
  }

  public static String getCodeSyntax() {
    return NCodeitJNI.NHelper_d();
  }

  public static String getMarkupSyntax() {
    return NCodeitJNI.NHelper_h();
  }

  public static String getLocale() {
    return NCodeitJNI.NHelper_y();
  }

  public static String getPlatform() {
    return NCodeitJNI.NHelper_u();
  }

  public static String getDigest() {
    return NCodeitJNI.NHelper_i();
  }

  public static String getKey() {
    return NCodeitJNI.NHelper_n();
  }

  public static boolean isValid(String szKey) {
    return NCodeitJNI.NHelper_s(szKey);
  }

  /**
   * The int feature id is passed through without any range check on the Java side.
   */
  public static boolean isFeatureEnabled(int fid) {
    return NCodeitJNI.NHelper_j(fid);
  }

  /**
   * Returns the native long unchanged; no unit conversion is done here.
   */
  public static long getTimestamp() {
    return NCodeitJNI.NHelper_a();
  }

  public static void clearState() {
    NCodeitJNI.NHelper_b();
  }

  public static int getMatchingBrackets(String sData, int iStart, int iEnd) {
    return NCodeitJNI.NHelper_getMatchingBrackets(sData, iStart, iEnd);
  }
}
