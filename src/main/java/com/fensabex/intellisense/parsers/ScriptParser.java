/*
 * Script-file parser that builds no index and hands parsing and the symbol table to its own
 * JsSymbolParser. That parser's symbol fields are static, so creating it resets the table shared
 * with any other instance of it. Completion here ignores '.' and suggests only the word before the
 * cursor, and getProjectDir never returns null.
 */
package com.fensabex.intellisense.parsers;

import com.fensabex.highlight.TextEditor;
import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;

import java.io.File;

public class ScriptParser extends ParserBase
{

    private JsSymbolParser symbolParser;
    
    public ScriptParser()
    {
        super();
        symbolParser = new JsSymbolParser();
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
        // Symbols end up in the JsSymbolParser's static published list, which getSymbolTable below
        // returns.
        symbolParser.parseContent(content);
    }

    @Override
    public void computeCompletion()
    {
        CompletionState.memberAccess = false;
        CompletionState.callContext = false;
        CompletionState.suppressed = false;
        // Unlike JsSymbolParser's own completion, a '.' gets no special handling here.
        CompletionState.suggestion = TextEditor.getInstance().getWordBeforeCursor();
    }

    @Override
    public PairList<String, TreeNode> getSymbolTable()
    {
        return symbolParser.getSymbolTable();
    }

    @Override
    public boolean ensureImported(TreeNode node)
    {
        return false;
    }

    @Override
    public String getProjectDir(File file)
    {
        String result = file.getParent();
        // When the file has no parent, an empty string is returned in place of null.
        return result == null ? "" : result;
    }

}
