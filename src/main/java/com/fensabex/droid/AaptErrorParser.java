package com.fensabex.droid;

import com.fensabex.anacode.CompileMessagePanel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AaptErrorParser {
	/**
	 * Expects "file:line: error: message" or "file:line: warning: message".
	 */
	private static Pattern errorPattern = Pattern.compile("^(.+?):(\\d+): (error|warning): (.+)$");
	public static boolean parseErrors(String[] errors, ArrayList<CompileMessagePanel.CompileMessage> messages) {
		// Other non-blank lines, such as "ERROR: ..." or aapt's summary, are kept whole with line -1.
		boolean found = false;
		for(int i = 0; i < errors.length; i++) {
			final String er = errors[i];
			if(er.trim().length() == 0) continue;
			found = true;

			Matcher m = errorPattern.matcher(er);
			if(!m.matches()) {
				messages.add(new CompileMessagePanel.CompileMessage(-1, "ERROR", "", er));
			}else {
				// The path is kept so the row opens the file at the line.
				messages.add(new CompileMessagePanel.CompileMessage(Integer.parseInt(m.group(2)),
						m.group(3).equals("error") ? "ERROR" : "WARNING", m.group(1), m.group(4)));
			}
		}
		// True when any line was not blank, even if no line matched the pattern.
		return found;
	}
}
