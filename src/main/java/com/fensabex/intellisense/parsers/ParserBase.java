package com.fensabex.intellisense.parsers;

import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;

import java.io.File;

public abstract class ParserBase
{
    /**
     * The native ctags library is loaded once when the class initializes, so every native method
     * below can be called from any subclass without a separate load step.
     */
    static
    {
        System.loadLibrary("ctags");
    }

    public abstract void buildIndex(String directory, Tree projectTree);
    public abstract void indexFile(String path, Tree projectTree);
    public abstract void parseContent(String content);
    public abstract void computeCompletion();
    //returns true if the type was not imported yet (an import is inserted unless it lives in the same package)
    public abstract boolean ensureImported(TreeNode node);
    public abstract PairList<String, TreeNode> getSymbolTable();
    public abstract String getProjectDir(File file);

    /**
     * Shared static output of computeCompletion. Every parser resets the flags before setting
     * suggestion, so a reader sees only the latest call's state.
     */
    public static class CompletionState
    {
        public static boolean memberAccess; //completing a member after an access operator
        public static boolean callContext; //the member access follows a call
        public static boolean suppressed;
        public static String suggestion; //last suggestion calculated
    }


    public native int CTagsMain(String cmdline);
    private native int CTagsParseSingleFile(String cmdline, long treePtr);

    public int parseSingleFile(String filePath, Tree tree)
    {
        // The tree is passed to native code by its handle, so the native side fills the Java tree
        // in place.
        return CTagsParseSingleFile(filePath, tree.getHandle());
    }

    public void saveIndex(String projectDir, Tree projectTree)
    {
        // Writes the in-memory tree to the project's index file.
        projectTree.saveToFile(projectDir + "/.anacodept.act", '-');
    }

    /**
     * The tree is always cleared first. When no index file exists, buildIndex runs, and if that
     * leaves the tree empty, the file it may have written is loaded instead.
     */
    public void loadOrBuildIndex(String projectDir, Tree projectTree)
    {
        File indexFile = new File(projectDir + "/.anacodept.act");
        projectTree.clearAll();
        if (!indexFile.exists())
        {
            buildIndex(projectDir, projectTree);
            if (projectTree.size() == 0)
            {
                if (indexFile.exists() == true)
                {
                    projectTree.loadFromFile(indexFile.getAbsolutePath(), '-');
                }
            }
        }
        else projectTree.loadFromFile(indexFile.getAbsolutePath(), '-');
    }
}
