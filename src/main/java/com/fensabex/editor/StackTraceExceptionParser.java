/*
 * Formats uncaught exceptions for Google Analytics reporting as the thread name followed by the
 * full printed stack trace, causes included.
 */
package com.fensabex.editor;

import com.google.android.gms.analytics.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceExceptionParser implements ExceptionParser {
	
	@Override
	public String getDescription(String sThreadName, Throwable cause) {
	    StringWriter sw = new StringWriter();
	    cause.printStackTrace(new PrintWriter(sw));
	    
	    return "Thread: " + sThreadName + ", Exception: " + sw.toString();
	}

}
