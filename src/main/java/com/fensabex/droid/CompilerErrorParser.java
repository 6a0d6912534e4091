/*
 * Turns compiler error lines of the form file:line: text into CompileMessage entries for the
 * message panel.
 */
package com.fensabex.droid;

import com.fensabex.anacode.CompileMessagePanel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompilerErrorParser {
	/**
	 * Group 2 is the line number and group 3 the text; "A.java:12: x expected" gives 12 and "x
	 * expected".
	 */
	private static Pattern errorPattern = Pattern.compile("^(.+?):(\\d+):?\\s(.+)$");
	/**
	 * Returns false for an empty array or when every line parses. At the first line that doesn't
	 * match, it adds that line whole with line -1 and returns true.
	 */
	public static boolean parseErrors(String[] errors, ArrayList<CompileMessagePanel.CompileMessage> messages) {
		if(errors.length == 0) return false;
		for(int i = 0; i < errors.length; i++) {
			final String er = errors[i];

			Matcher m = errorPattern.matcher(er);
			if(!m.matches()) {
				messages.add(new CompileMessagePanel.CompileMessage(-1, "ERROR", "", er));
				return true;
			}else {
				String lineStr = m.group(2);
				final String msg = m.group(3);
				int line = 0;
				try {
					line = Integer.parseInt(lineStr);
				}catch(NumberFormatException nfex) {
					messages.add(new CompileMessagePanel.CompileMessage(-1, "ERROR", "", er));
					return true;
				}
				messages.add(new CompileMessagePanel.CompileMessage(line, "ERROR", "", msg));
			}
		}
		return false;
	}
}
