/*
 * Declares an empty class with no members or behaviour.
 */
package com.fensabex.intellisense.parsers;

public class LibraryScanner
{
}
