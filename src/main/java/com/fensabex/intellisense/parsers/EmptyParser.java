/*
 * Parser that does nothing: it builds no index, parses nothing, has no symbol table or project
 * directory (it returns null for both), and clears the completion suggestion.
 */
package com.fensabex.intellisense.parsers;

import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;

import java.io.File;

public class EmptyParser extends ParserBase
{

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
        // Only the suggestion is reset; the other CompletionState flags keep whatever an earlier
        // parser left in them.
        CompletionState.suggestion = "";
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
        return null;
    }
}
