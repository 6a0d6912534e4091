/*
 * Provides completion support for C-style sources. indexFile and buildIndex pass their work to the
 * native ctags calls inherited from ParserBase. parseContent scans the editor text with a regex
 * for variable declarations and builds a new list of them. That list is then published through the
 * volatile static symbolCache, so every instance shares one table. computeCompletion inspects the
 * characters before the cursor, recognises '.', '->', '::' and calls ending in ')', and writes its
 * outcome into the static CompletionState fields.
 */
package com.fensabex.intellisense.parsers;

import com.fensabex.highlight.TextEditor;
import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CParser extends ParserBase
{
    /**
     * Group 1 is the declared type, which may contain '::', template arguments and a trailing
     * qualifier, and group 2 is the name, which must be followed by ';', '=', ',' or ')'. For
     * example, "std::vector<int> v;" gives group 1 "std::vector<int>" and group 2 "v". A '&' or
     * '*' may stand between the type and the name.
     */
    private Pattern variablePattern = Pattern.compile("\\b([a-zA-Z_]+[:a-zA-Z0-9_]*(?:<[,a-zA-Z*\\s<>_]+>)?(?:[:a-zA-Z]+)?)\\s*(?:&|\\*|\\s)\\s*([a-zA-Z_]+[a-zA-Z0-9_]*)\\s*[;=,)]");
    private Pattern commentPattern = Pattern.compile("(?:'[^'\\\\]*(?:\\\\.[^'\\\\]*)*'|\"[^\\\"\\\\]*(?:\\\\.[^\\\"\\\\]*)*\"|/\\*.*?\\*/|//[^\\n]*)", Pattern.DOTALL);
    private Pattern includePattern = Pattern.compile("#include\\s*[\"<]([^\">]+)[\">]");

    /**
     * Readers get symbolCache, which is swapped in whole at the end of parseContent.
     * pendingSymbols is a new list for each parse, filled without synchronization in the meantime.
     */
    private volatile static PairList<String, TreeNode> symbolCache;
    private static PairList<String, TreeNode> pendingSymbols;

    private static ArrayList<String> importedNames;
    private int lastIndex;

    public CParser()
    {
        super();
        // These fields are static, so constructing a new parser discards whatever symbols an
        // earlier instance had published.
        pendingSymbols = new PairList<>();
        symbolCache = new PairList<>();
        importedNames = new ArrayList<>();
        lastIndex = -1;
    }

    @Override
    public void indexFile(String path, Tree projectTree)
    {
        // Only the first node found for the bare file name is emptied. Without this step, the
        // native single-file parse would add its symbols again next to the old ones.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        ArrayList<TreeNode> nodes = projectTree.findNodesByType(fileName, TreeNode.NodeType.file, 10);
        if (nodes.size() > 0)
            nodes.get(0).removeChildren();
        parseSingleFile(path, projectTree);
    }

    @Override
    public void buildIndex(String directory, Tree projectTree)
    {
         // The index is written next to the sources under the same name that
         // ParserBase.loadOrBuildIndex looks for. Both paths are wrapped in double quotes inside
         // the command line.
         String indexFile = directory + "/.anacodept.act";
         String cmdline = "ctags --verbose -R --build-search-tree \"--search-tree-path=" + indexFile +
                        "\" \"" + directory + "\"";
         CTagsMain(cmdline);
    }

    @Override
    public void parseContent(String content)
    {
        Matcher varMatcher = variablePattern.matcher(content);
        pendingSymbols = new PairList<>();
        while (varMatcher.find() == true)
        {
            // Without this check, a statement such as "return x;" would be recorded as a variable
            // x of type "return".
            if (keywords.contains(varMatcher.group(1)) == true)
                continue;
           // Match offsets are turned into line numbers by the editor, so content must be the
           // editor's current text or the lines will not line up.
           int line =  TextEditor.getInstance().getLineForOffset(varMatcher.end());
           // Duplicate names are kept as separate entries, one per declaration, each with its own
           // line.
           pendingSymbols.addUnsynchronized(varMatcher.group(2), new TreeNode(line, varMatcher.group(2),
                    TreeNode.NodeType.variable, varMatcher.group(1)));
        }
        // The reference is published, not copied. The next parseContent fills a new list, so
        // readers keep this one whole.
        symbolCache = pendingSymbols;
    }

    @Override
    public void computeCompletion()
    {
        char lastChar = TextEditor.getInstance().getCurrentChar();
        char previousChar = TextEditor.getInstance().getCharAt(TextEditor.getInstance().getSelectionStart() - 2);
        // The flags are cleared on every call, so a plain identifier completion does not inherit
        // member-access state from the previous keystroke.
        CompletionState.memberAccess = false;
        CompletionState.callContext = false;
        CompletionState.suppressed = false;
        String result = "";
        switch (lastChar)
        {
            case '.':
            case '>':
            case ':':
                int offsetToJump = 2;
                // A '-' or ':' before the trigger means a two-character operator ("->" or "::"),
                // so the word lookup starts one character further back. Case ':' falls through
                // into default's break. A ')' means member access on a call result, handled and
                // returned at once.
                switch (previousChar)
                {
                    case '-':
                    case ':':
                        offsetToJump = 3;
                    default:
                        break;
                    case ')':
                        // The search starts at the cursor and looks for the '(' that pairs with
                        // the ')'; -1 means none was found, and the suggestion is left empty.
                        int offset = TextEditor.getInstance().getPairOffset("(", ")", TextEditor.getInstance().getSelectionStart(), true);
                        if (offset != -1)
                        {
                            // The call text is the name just before the matching '('.
                            result = TextEditor.getInstance().getWordAt(offset - 1);
                            CompletionState.memberAccess = true;
                            CompletionState.callContext = true;
                        }
                        CompletionState.suggestion = result;
                        return;
                }
                // A lone ':', as after a label or in a conditional, is not member access, so the
                // suggestion stays empty.
                if (lastChar == ':' && previousChar != ':')
                    break;
                String key = TextEditor.getInstance().getWordAt(TextEditor.getInstance().getSelectionStart() - offsetToJump);
                // If the word read still ends with the '-' of "->", that character is trimmed so
                // the key matches a declared name.
                if (key.isEmpty() == false && key.charAt(key.length()-1) == '-')
                    key = key.substring(0, key.length() - 1);
                if (key.isEmpty() == true)
                {
                    result = "";
                    break;
                }
                int currentLine = TextEditor.getInstance().getCurrentLine();
                //find all nodes with key
                ArrayList<TreeNode> nodes = symbolCache.findByKey(key);
                int closestDistance = 9999999;
                for (TreeNode n : nodes)
                {
                    int dist = currentLine - n.getLine();
                    if (dist >= 0 && dist < closestDistance)
                    {
                        result = n.getReturnType();
                        closestDistance = dist;
                    }
                }
                // With no declaration at all, the word itself is suggested, which covers access
                // through a type or namespace name. If every declaration lies below the cursor,
                // result stays empty.
                if (nodes.size() == 0) result = key;
                CompletionState.memberAccess = true;
                break;
            default:
                // Any other character is ordinary identifier completion on the partial word.
                result  = TextEditor.getInstance().getWordBeforeCursor();
        }
        CompletionState.suggestion = result;
    }

    @Override
    public PairList<String, TreeNode> getSymbolTable()
    {
        // Returns the most recently published list, which is empty until parseContent has run
        // once.
        return symbolCache;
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

    private static final HashSet<String> keywords = new HashSet<String>()
    {{
        add("return");
        add("new");
        add("delete");
    }};

}
