/*
 * Launches user programs in an external terminal app by building one shell command line and
 * sending it in a RUN_SCRIPT intent through the activity returned by
 * AnacodeActivity.getInstance(). runScript runs a script file after setting its permissions, while
 * runDalvik starts a dex file's main class with the system dalvikvm after emptying the VM cache
 * directory. Every word added to the command goes through shellQuote. When the target file is
 * absent, both methods post an error dialog through the Handler instead of launching.
 */
package com.fensabex.execution;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.dialogs.DialogHelper;
import com.fensabex.editor.FileUtils;

import java.io.File;
import java.io.IOException;

public class TerminalExecutor {

    /**
     * Bound to the looper of the thread that constructs this executor, which must have one; the
     * missing-file alerts run on that thread, not on the caller's.
     */
    private Handler handler = new Handler();

    public void runScript(String filename, String[] args) throws IOException, InterruptedException {

        // The quoted name gets a ./ prefix, so run.sh becomes ./'run.sh', which the shell reads as
        // ./run.sh.
        String exec = "./" + shellQuote(filename);
        if (!new File(filename).exists()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", "Unable to execute. File doesn't exist! Please check the Exec Settings.");
                }
            });
        } else {
             if (args != null) {
                 exec = appendArgs(exec, args);
             }

            String[] chmodCmd = {
                    "chmod",
                    "-R",
                    "755",
                    filename
            };
            // Grants execute permission before launch (write stays with the owner); the terminal
            // cannot run the script without it.
            FileUtils.runCommand(chmodCmd, null, null);

            // startActivity throws ActivityNotFoundException when no installed app handles this
            // action.
            Intent intent = new Intent("jackpal.androidterm.RUN_SCRIPT");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("jackpal.androidterm.iInitialCommand", exec);
            AnacodeActivity.getInstance().startActivity(intent);

        }
    }

    public void runDalvik(String dexFile, String mainClass, String[] args) throws IOException, InterruptedException {

        String binary = "/system/bin/dalvikvm";
        String classpath = "-cp";

        // For out/classes.dex and Main, the command starts as /system/bin/dalvikvm -cp
        // 'out/classes.dex' 'Main'.
        String exec = binary + " " + classpath + " " + shellQuote(dexFile) + " "
                + shellQuote(mainClass) ;

        if (!new File(dexFile).exists()) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", "Unable to execute. File classes.dex does not exist!");
                }
            });
        } else {

            if (args != null) {
                exec = appendArgs(exec, args);
            }

            // Old cached optimized dex files are removed first so the VM rebuilds them from the
            // current classes.dex. The shell expands the wildcard.
            String[] cleanupCache = {
                    "sh", "-c", "rm -R " + Environment.getExternalStorageDirectory().getPath() +
                        "/.anacode/dalvik-cache/*.*"
            };
            FileUtils.runCommand(cleanupCache, null, null);

            // create cache directory if it doesn't exist
            File cacheDir = new File(Environment.getExternalStorageDirectory().getPath() +
                "/.anacode/dalvik-cache");
            if (!cacheDir.exists()) cacheDir.mkdirs();

            Intent intent = new Intent("jackpal.androidterm.RUN_SCRIPT");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("jackpal.androidterm.iInitialCommand", exec);
            AnacodeActivity.getInstance().startActivity(intent);

        }
    }

    /**
     * Adds each argument as its own quoted word, so {"a b", "c"} appends 'a b' 'c' and the space
     * stays inside one argument.
     */
    private String appendArgs(String exec, String[] args) {
        if (args != null) {
            for (String arg : args) {
                exec += " " + shellQuote(arg);
            }
        }
        return exec;
    }

    /**
     * Inside single quotes the shell expands nothing, so each embedded quote is rewritten as '\''
     * (close, escaped quote, reopen): it's becomes 'it'\''s'. Null becomes an empty quoted word.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
