/*
 * Collects JavaScript functions and var declarations from the editor text for the symbol table.
 * parseContent fills a new list and publishes it through a volatile static, so readers always see
 * a complete list. Completion uses no type information: typing '.' only sets member access, and
 * anything else uses the word before the cursor.
 */
package com.fensabex.intellisense.parsers;

import com.fensabex.highlight.TextEditor;
import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsSymbolParser extends ParserBase
{

    /**
     * Group 1 is the name with its parameter list, so "function add(a, b)" gives "add(a, b)".
     */
    private Pattern functionPattern = Pattern.compile("\\bfunction\\s+([a-zA-Z_]+[a-zA-Z0-9_]*\\([^)]*\\))");
    /**
     * Only var declarations followed by ';', '=', ',' or ')' count. "var count = 0" gives "count",
     * while let and const are not matched.
     */
    private Pattern varPattern = Pattern.compile("\\bvar\\s+([a-zA-Z_][:a-zA-Z0-9_]*)\\s*[;=,)]");

    private static volatile PairList<String, TreeNode> publishedSymbols;
    private static PairList<String, TreeNode> pendingSymbols;
    public JsSymbolParser()
    {
        super();
        pendingSymbols = new PairList<>();
        publishedSymbols = new PairList<>();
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
        Matcher varMatcher = varPattern.matcher(content);
        Matcher functionMatcher = functionPattern.matcher(content);
        pendingSymbols = new PairList<>();
        while (varMatcher.find())
        {
            int line =  TextEditor.getInstance().getLineForOffset(varMatcher.end());
            // No type is known for a var, so the name itself is stored in the type slot.
            pendingSymbols.addUnsynchronized(varMatcher.group(1), new TreeNode(line, varMatcher.group(1), TreeNode.NodeType.variable,
                    varMatcher.group(1)));
        }
        while (functionMatcher.find())
        {
            int line =  TextEditor.getInstance().getLineForOffset(functionMatcher.end());
            pendingSymbols.addUnsynchronized(functionMatcher.group(1), new TreeNode(line, functionMatcher.group(1),
                    TreeNode.NodeType.method, functionMatcher.group(1)));
        }
        // Variables are added before functions, and the list is published in one assignment.
        publishedSymbols = pendingSymbols;
    }

    @Override
    public void computeCompletion()
    {
        char lastChar = TextEditor.getInstance().getCurrentChar();
        CompletionState.memberAccess = false;
        CompletionState.callContext = false;
        CompletionState.suppressed = false;
        switch (lastChar)
        {
            default:
                CompletionState.suggestion = TextEditor.getInstance().getWordBeforeCursor();
                break;
            case '.':
                CompletionState.memberAccess = true;
                // With no inferred type, a placeholder is the suggestion after a '.'.
                CompletionState.suggestion = "?";
        }
    }

    @Override
    public PairList<String, TreeNode> getSymbolTable()
    {
        return publishedSymbols;
    }

    @Override
    public boolean ensureImported(TreeNode node)
    {
        return false;
    }

    @Override
    public String getProjectDir(File file)
    {
        return file.getParent();
    }

}
