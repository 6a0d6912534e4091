package com.dexer.tools.dex;

import com.android.dx.command.dexer.DxContext;
import com.android.dx.command.dexer.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs the dx dexer in-process. Errors of the last run are kept for the error panel.
 */
public class DexCompiler {
	/**
	 * reset() replaces this stream instead of clearing it, so a stream fetched earlier by
	 * getErrorOutput() keeps the earlier run's text.
	 */
	private static ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();

	/**
	 * Clears dx's static state and the error output; called before every run.
	 */
	public static void reset() {
		Main.clearInternTables();
		errorOutput = new ByteArrayOutputStream();
	}

	/**
	 * Takes a dx command line and returns 0 on success. "--dex" and the "--incremental-flush"
	 * options are not dx options and are skipped; arguments not starting with "--" are inputs.
	 */
	public static int run(String[] argv) {
		ArrayList<String> flags = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		for(String arg : argv) {
			// Options must carry their value after "=", because a separate value word lands among
			// the inputs. For example, {"--dex", "--output=a.dex", "in.jar"} gives flags
			// ["--output=a.dex"] and files ["in.jar"].
			if(arg.equals("--dex") || arg.startsWith("--incremental-flush"))
				continue;
			if(arg.startsWith("--"))
				flags.add(arg);
			else
				files.add(arg);
		}
		// Normal dx output is dropped; only the error stream is kept.
		DxContext context = new DxContext(new ByteArrayOutputStream(), errorOutput);
		Main.Arguments arguments = new Main.Arguments(context);
		arguments.parseFlags(flags.toArray(new String[flags.size()]));
		arguments.fileNames = files.toArray(new String[files.size()]);
		arguments.makeOptionsObjects();
		try {
			return new Main(context).runDx(arguments);
		}catch(IOException ioex) {
			context.err.println(ioex.getMessage());
			return 1;
		}
	}

	public static ByteArrayOutputStream getErrorOutput() {
		return errorOutput;
	}
}
