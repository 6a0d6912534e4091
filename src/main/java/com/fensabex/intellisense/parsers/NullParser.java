/*
 * Fallback parser with no indexing, no parsing and no symbol table: getSymbolTable returns null.
 * Completion always treats the input as a plain word, clearing the member-access, call and
 * suppressed flags and suggesting the word before the cursor. The project directory is the file's
 * parent.
 */
package com.fensabex.intellisense.parsers;

import com.fensabex.highlight.TextEditor;
import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;

import java.io.File;

public class NullParser extends ParserBase
{

    public NullParser()
    {
        super();
    }

    @Override
    public void indexFile(String path, Tree projectTree)
    {

    }

    @Override
    public void buildIndex(String directory, Tree projectTree)
    {

    }

    @Override
    public void parseContent(String content)
    {

    }

    @Override
    public void computeCompletion()
    {
        CompletionState.memberAccess = false;
        CompletionState.callContext = false;
        CompletionState.suppressed = false;
        // No member access is ever detected, even right after a '.'.
        CompletionState.suggestion = TextEditor.getInstance().getWordBeforeCursor();
    }

    @Override
    public PairList<String, TreeNode> getSymbolTable()
    {
        return null;
    }

    @Override
    public boolean ensureImported(TreeNode node)
    {
        return false;
    }

    @Override
    public String getProjectDir(File file)
    {
        // Returns null when the file has no parent component.
        return file.getParent();
    }
}
