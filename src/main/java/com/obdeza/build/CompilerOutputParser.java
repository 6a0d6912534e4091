/*
 * Splits gcc and linker output into CompileMessage entries using one regex with four alternatives:
 * a compiler diagnostic with file, line, column and kind, a linker "in function" error, a linker
 * fatal error, and a catch-all that takes any other line as it stands. Each match fills defaults,
 * overrides them from whichever groups matched, and appends to the caller's list. Results are
 * added to that list rather than replacing it.
 */
package com.obdeza.build;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.CompileMessagePanel.CompileMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for processing Gcc output.
 */
public class CompilerOutputParser 
{    
    /**
     * Groups 1 to 5 are path, line, column, kind and text; 6 and 7 are function and text; 8 is the
     * ld fatal text. Because "." stops at a newline, the last alternative yields one match per
     * leftover line.
     */
    private static Pattern diagnosticPattern = Pattern.compile(
        "(?:(?:[^:]+: In function[^:]+:[\\r\\n])?([^?+:]+?\\.(?:cpp|c|h)):([0-9]+):([0-9]+): (warning|error|fatal error):([^\\n]+)" +
        "|ld:[^:]+: in function ([a-zA-Z0-9_]+):[^:]+: error: (.+)" +
        "|ld: fatal error: (.+)" +
        "|.+)");      
	
    /**
     * Parses gcc output and stores each compilation message
     * @param output string gcc output containing compilation messages
     * @param compileMessage an array list where messages will be stored
     * @return true when there's at least one compilation message and false otherwise
     */
    public static boolean parseOutput(String output, ArrayList<CompileMessage> compileMessage)
    {
        // Empty output returns false at once, even when the list already holds entries.
        if (output.length() == 0)
            return false;

        Matcher matcher = diagnosticPattern.matcher(output);
        int errorLine;

        // parses the output match by match and stores each message
        while (matcher.find())
        {        	         	
            String errorPath = "General message";
            String errorType = "error";
            String errorLineStr = "-1";
            String description;
            
            if (matcher.group(1) != null)
            {
            	errorPath = matcher.group(1).trim();
            	errorType = matcher.group(4);
            	errorLineStr = matcher.group(2);
            	description = matcher.group(5);
            	
            	// A path that does not exist as given is retried against the parent directory of
            	// the activity's current path, and is replaced only when that file exists.
            	File file = new File(errorPath);
            	if (!file.exists()) {
            		file = new File(AnacodeActivity.getInstance().getCurrentPath());
            		File fullPathFile = new File(file.getParent() + "/" + errorPath);
            		if (fullPathFile.exists()) {
            			errorPath = fullPathFile.getAbsolutePath(); 
            		}
            	}
            }
            else if (matcher.group(6) != null)
            {
            	description = matcher.group(6) + ":" + matcher.group(7);
            }
            else if (matcher.group(8) != null)
            {
            	description = matcher.group(8);
            }
            else
            {
            	// Any other line, such as a make summary, is stored whole with line -1, path
            	// "General message" and type ERROR.
            	description = matcher.group();
            }

            try 
            {
                errorLine = Integer.parseInt(errorLineStr);
            }
            catch (NumberFormatException e) 
            {
            	// Reached only when the digits overflow an int. The entry gets line -1, and the
            	// method returns at once without reading later matches.
            	compileMessage.add(new CompileMessage(-1, errorType.contains("error") ? "ERROR" : "WARNING", errorPath, description));   
                return true;
            }

            // Entries whose text contains "note:" are dropped.
            if (!errorType.contains("note") && !description.contains("note:"))
            {
            	compileMessage.add(new CompileMessage(errorLine, errorType.contains("error") ? "ERROR" : "WARNING", errorPath, description));
            }            
        }

        // Counts entries that were already in the list before this call.
        return compileMessage.size() > 0;
    }
}
