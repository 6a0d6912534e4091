/*
 * Loads the native library ncodeit from java.library.path, throwing UnsatisfiedLinkError when it
 * cannot be found.
 */
package com.fensabex.jni;

public class LibraryLoader
{
    public static void loadNativeLibrary()
    {
        System.loadLibrary("ncodeit");
    }
}
