/*
 * Indexes Java projects and supports completion in the open file. For the project tree, parseFile
 * strips comments and literals from a source file, derives the package from its path, and walks
 * classes recursively through parseClasses, which adds constants, public methods and interfaces
 * below each class path. parseContent scans the live editor text into a new symbol list that is
 * published through a volatile static. computeCompletion resolves the type for a '.' access from
 * that list. ensureImported inserts an import line for a chosen class or interface when no
 * matching import or same-package rule covers it.
 */
package com.fensabex.intellisense.parsers;

import android.util.Log;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.droid.BuildHelper;
import com.fensabex.editor.FileUtils;
import com.fensabex.highlight.Tokenizer.Token;
import com.fensabex.highlight.Tokenizer.TokenKind;
import com.fensabex.highlight.TextEditor;
import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;
import com.fensabex.jni.NHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaParser extends ParserBase
{

    /**
     * Words the variable pattern would otherwise take for a type, as in "return x;" or "new
     * Foo()".
     */
    private static final HashSet<String> keywords = new HashSet<String>()
    {{
        add("return");
        add("new");
    }};
    private Pattern classPattern = Pattern.compile("\\bclass\\s+([a-zA-Z_][a-zA-Z0-9_]*)");
    /**
     * Group 1 is the return type with its trailing whitespace, and group 2 is the name with its
     * parameter list. For example, "public static int foo(int a)" gives group 1 "int " and group 2
     * "foo(int a)": the bare "public" alternative fails there, so matching backtracks to "public
     * static".
     */
    private Pattern publicMethodPattern = Pattern.compile("\\b(?:public|public static|static public)[\\s]+([a-zA-Z_]+[a-zA-Z0-9_]*(?:(?=<[a-zA-Z*\\s]+>)<[a-zA-Z*\\s<>_]+>\\s*|\\s+))([a-zA-Z_]+[a-zA-Z0-9_]*\\([^)]*\\))");
    /**
     * Unlike the public pattern, every modifier is optional here, so any "Type name(...)" shape
     * matches.
     */
    private Pattern methodPattern = Pattern.compile("\\b(?:private|private static|static private|static)?(?:[\\s]+)?([a-zA-Z_]+[a-zA-Z0-9_]*(?:(?=<[a-zA-Z*\\s]+>)<[a-zA-Z*\\s<>_]+>\\s*|\\s+))([a-zA-Z_]+[a-zA-Z0-9_]*\\([^)]*\\))");
    private Pattern variablePattern = Pattern.compile("\\b([a-zA-Z_]+[:a-zA-Z0-9_]*(?:<[,a-zA-Z* \t<>_]+>)?(?:[:a-zA-Z]+)?)[ \t]*(?:\\*|[ \t])[ \t]*([a-zA-Z_]+[a-zA-Z0-9_]*)\\s*[;=,)]");
    private Pattern interfacePattern = Pattern.compile("\\binterface\\s+([a-zA-Z_][a-zA-Z0-9_]*)");
    /**
     * Only upper-case names followed by whitespace and '=' count. "final int MAX_SIZE = 3" gives
     * group 1 "int" and group 2 "MAX_SIZE", while "MAX_SIZE=3" is not matched.
     */
    private Pattern constantPattern = Pattern.compile("\\bfinal\\s+([a-zA-Z_]+[a-zA-Z0-9_]*)\\s+([A-Z_]+[A-Z0-9_]*)\\s+=");

    private Pattern commentPattern = Pattern.compile("(?:'[^'\\\\]*(?:\\\\.[^'\\\\]*)*'|\"[^\\\"\\\\]*(?:\\\\.[^\\\"\\\\]*)*\"|/\\*.*?\\*/|//[^\\n]*)", Pattern.DOTALL);
    /**
     * Group 1 is the imported name as written, for example "java.util.List" or "java.util.*".
     */
    private Pattern importPattern = Pattern.compile("\\bimport\\s+([^;\\n]+);");
    private Pattern packagePattern = Pattern.compile("\\bpackage\\s+([^;]+);");

    /**
     * Each published table is swapped in whole from its pending counterpart, and the pending list
     * is a new one for each parse.
     */
    private static volatile PairList<String, TreeNode> publishedSymbols;
    private static PairList<String, TreeNode> pendingSymbols;

    private static volatile PairList<String, TreeNode> publishedTypes;
    private static PairList<String, TreeNode> pendingTypes;

    /**
     * Refilled from the editor text on every ensureImported call; it holds no state between calls.
     */
    private static ArrayList<String> importedPackages;

    public JavaParser()
    {
        super();
        pendingSymbols = new PairList<>();
        publishedSymbols = new PairList<>();
        pendingTypes = new PairList<>();
        publishedTypes = new PairList<>();
        importedPackages = new ArrayList<>();
    }

    @Override
    public void indexFile(String path, Tree projectTree)
    {
        // Passing true clears the existing children of each class found, so re-indexing a file
        // replaces its members instead of duplicating them.
        parseFile(new File(path), true, projectTree);
    }

    @Override
    public void buildIndex(String directory, Tree projectTree)
    {
        //iterate project and add to tree
        List<File> files = FileUtils.listFilesRecursive(new File(directory + "/src"), new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Directories are accepted alongside .java files; every other file is rejected.
                if (pathname.isDirectory() == true) return true;
                if (pathname.getName().endsWith(".java"))
                    return true;
                return false;

            }
        });
        // Files are parsed without clearing existing nodes, because a full build starts from the
        // tree that loadOrBuildIndex has just cleared.
        for (int a = 0; a < files.size(); a++)
        {
            File f = files.get(a);
            parseFile(f, false, projectTree);
        }

        List<File> libFiles = FileUtils.listFilesRecursive(new File(directory + "/libs"), new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory() == true) return true;
                if (pathname.getName().endsWith(".jar"))
                    return true;
                return false;

            }
        });
        new LibraryScanner();
        for (int a = 0; a < libFiles.size(); a++)
        {
        }

        // The filled tree is written to the same index file that loadOrBuildIndex later reads
        // back.
        saveIndex(directory, projectTree);
    }


    public void parseFile(File file, boolean append, Tree projectTree)
    {
        String filePath = file.getPath();

        // The package comes from the path between the first "src" and the last '/'. For example,
        // "/p/src/com/a/B.java" gives "/com/a" before the separator replacement, leading separator
        // included.
        String packageName = filePath.substring(filePath.indexOf("src") +
                "src".length(), filePath.lastIndexOf('/'));

        packageName = packageName.replace('/', Tree.separator);

        String content = FileUtils.readFileToString(file.getAbsolutePath());
        // If the file cannot be read, nothing is added to the tree.
        if (content == null) return;

        Matcher commentMatcher = commentPattern.matcher(content);
        // Comments and literals are removed first, so class and method patterns cannot match text
        // inside them.
        content = commentMatcher.replaceAll("");

        // Files directly under src yield an empty package and get no package node.
        if (packageName.isEmpty() == false)
        {
            projectTree.addNode(packageName, TreeNode.NodeType.pckg, "", "");
        }

        parseClasses(packageName, content, append, projectTree);
    }

    /**
     * Class nodes are added under parentAndPackage, and each class body is then searched again
     * with the class path as the new parent, so nested classes get paths such as pkg.Outer.Inner.
     */
    private void parseClasses(String parentAndPackage, String content, boolean append, Tree projectTree)
    {
        Matcher classMatcher = classPattern.matcher(content);
        while (classMatcher.find() == true)
        {
            try
            {
                String className = classMatcher.group(1);
                if (append == true)
                {
                    // Existing children are cleared only if one of the nodes found has exactly
                    // this class name, and then only on the first node found.
                    ArrayList<TreeNode> nodes = projectTree.findNodesByFullPath(parentAndPackage + Tree.separator + className, 10);
                    if (nodes.size() > 0)
                    {
                        boolean found = false;
                        for (TreeNode n: nodes)
                        {
                            if (n.getName().equals(className))
                            {
                                found = true;
                                break;
                            }
                        }
                        if (found == true) nodes.get(0).removeChildren();
                    }
                }
                //add
                projectTree.addNode(parentAndPackage + Tree.separator + className,
                    TreeNode.NodeType.cls, "", "");
                //add members
                int index = NHelper.getMatchingBrackets(content, content.length(), classMatcher.end());
                if (index <= 0)
                    return;
                // The slice runs from just after the class name, so it also contains any extends
                // or implements clause before the body.
                String subContent = content.substring(classMatcher.end(), index);
                parseConstants(parentAndPackage + Tree.separator + className, subContent, projectTree);
                parseMethods(parentAndPackage + Tree.separator + className, subContent, projectTree);
                parseInterfaces(parentAndPackage + Tree.separator + className, subContent, projectTree);
                parseClasses(parentAndPackage + Tree.separator + className, subContent, append, projectTree);
            }
            catch (Exception ex)
            {
                // Each class is wrapped in its own try block, so a failure is logged and the scan
                // moves on to the next class match.
                Log.e("JavaParser", "parseClasses: Exception while parsing " + parentAndPackage + ": " + ex.getMessage());
            }
        }
    }

        private void parseMethods(String parent, String content, Tree projectTree)
    {
        Matcher methodMatcher = publicMethodPattern.matcher(content);
        while (methodMatcher.find() == true)
        {
            try {
                String fullMatch = methodMatcher.group();
                if (fullMatch.startsWith("new"))
                    continue;
                // The node name includes the parameter list, for example "foo(int a)", and the
                // trimmed return type is stored as the node's type.
                projectTree.addNode(parent + Tree.separator + methodMatcher.group(2),
                        TreeNode.NodeType.method,
                        "", methodMatcher.groupCount() >= 2 ? methodMatcher.group(1).trim() : "");
            }
            catch (Exception ex) {
                Log.e("JavaParser", "parseMethods: Exception while parsing " + parent + ": " + ex.getMessage());
            }
        }
    }

    private void parseInterfaces(String parentAndPackage, String content, Tree projectTree)
    {
        Matcher interfaceMatcher = interfacePattern.matcher(content);
        while (interfaceMatcher.find())
        {
            try
            {
                //find closing bracket of interface
                int index = NHelper.getMatchingBrackets(content, content.length(), interfaceMatcher.end());
                // A missing closing bracket stops the scan for every remaining interface in this
                // content.
                if (index == -1) return;
                String interfaceName = interfaceMatcher.group(1);
                String subContent = content.substring(interfaceMatcher.end(), index);
                // Interface methods are indexed only when written with an explicit public
                // modifier, since parseMethods uses the public pattern.
                parseMethods(parentAndPackage + Tree.separator + interfaceName, subContent, projectTree);
                parseConstants(parentAndPackage + Tree.separator + interfaceName, subContent, projectTree);
            }
            catch (Exception ex) {
                Log.e("JavaParser", "parseInterfaces: Exception while parsing " + parentAndPackage + ": " + ex.getMessage());
            }
        }
    }

    private void parseConstants(String parentAndPackage, String content, Tree projectTree)
    {
        //find constants
        Matcher constantMatcher = constantPattern.matcher(content);
        while (constantMatcher.find())
        {
            try
            {
                if (constantMatcher.group(1).equals("private")) continue;
                // Constants become field nodes under the owner's path, with the declared type
                // stored as their type.
                projectTree.addNode(parentAndPackage + Tree.separator + constantMatcher.group(2),
                                TreeNode.NodeType.field, "", constantMatcher.group(1).trim());
            }
            catch (Exception ex) {
                Log.e("JavaParser", "parseConstants: Exception while parsing " + parentAndPackage + ": " + ex.getMessage());
            }
        }
    }


    @Override
    public void parseContent(String content)
    {
        // Both matchers run over the same unmodified editor text, so their end offsets map
        // straight to editor lines.
        Matcher varMatcher = variablePattern.matcher(content);
        Matcher methodMatcher = methodPattern.matcher(content);
        pendingSymbols = new PairList<>();
        while (varMatcher.find() == true)
        {
            if (keywords.contains(varMatcher.group(1)) == true)
                continue;
            int line = TextEditor.getInstance().getLineForOffset(varMatcher.end());
            // A match whose line carries a comment token is skipped, because this text still
            // contains comments, unlike the file-based parse.
            Token token = AnacodeActivity.getInstance().getEditor().getSyntaxTokenAt(line);
            if (token != null && (token.kind == TokenKind.MULTILINECOMMENT || token.kind == TokenKind.SINGLELINECOMMENT))
                continue;
            pendingSymbols.addUnsynchronized(varMatcher.group(2), new TreeNode(line, varMatcher.group(2),
                TreeNode.NodeType.variable, varMatcher.group(1)));
        }
        while (methodMatcher.find() == true)
        {
            int line = TextEditor.getInstance().getLineForOffset(methodMatcher.end());
            Token token = AnacodeActivity.getInstance().getEditor().getSyntaxTokenAt(line);
            if (token != null && (token.kind == TokenKind.MULTILINECOMMENT || token.kind == TokenKind.SINGLELINECOMMENT))
                continue;
            // The node is typed smethod when the matched text contains "static"; otherwise it is
            // typed method.
            pendingSymbols.addUnsynchronized(methodMatcher.group(2), new TreeNode(line, methodMatcher.group(2),
                methodMatcher.group().contains("static") == true ? TreeNode.NodeType.smethod : TreeNode.NodeType.method, methodMatcher.group(1)));
        }
        // Variables are added before methods, and the whole list is published in one assignment
        // after both loops.
        publishedSymbols = pendingSymbols;

    }

    @Override
    public PairList<String, TreeNode> getSymbolTable()
    {
        return publishedSymbols;
    }

    @Override
    public boolean ensureImported(TreeNode node)
    {
        TreeNode.NodeType type = node.getType();
        // Only classes and interfaces can need an import; every other node type returns false at
        // once.
        if (type == TreeNode.NodeType.cls || type == TreeNode.NodeType.iface)
        {
            String currentLineText = TextEditor.getInstance().currentLineText();
            // While the user is typing an import line themselves, nothing is inserted.
            if (currentLineText.trim().startsWith("import"))
                return false;
            String originalText = AnacodeActivity.getInstance().getEditor().getText();

            Matcher importMatcher = importPattern.matcher(originalText);
            importedPackages.clear();
            int lastImportIndex = -1;
            while (importMatcher.find())
            {
                // lastImportIndex ends up as the highest line of any import, which is where the
                // new import is inserted.
                int importIndex = TextEditor.getInstance().getLineForOffset(importMatcher.end());
                importedPackages.add(importMatcher.group(1));
                if (importIndex > lastImportIndex)
                    lastImportIndex = importIndex;
            }
            // With no imports and the cursor on the first line, the method gives up without
            // inserting anything.
            if (lastImportIndex == -1 && TextEditor.getInstance().getCurrentLine() == 0)
                return false;

            Matcher packageMatcher = packagePattern.matcher(originalText);

            String ownerPackageName = null;
            if (packageMatcher.find())
            {
                // With no imports, the new import goes after the package line.
                if (lastImportIndex == -1)
                    lastImportIndex = TextEditor.getInstance().getLineForOffset(packageMatcher.end());
                ownerPackageName = packageMatcher.group(1);
            }

            String fullPath = node.getFullPath();
            String pathWithoutName = "";
            // The package part is everything before the last '.', so "com.a.B" gives "com.a". A
            // name without a dot leaves it empty.
            int separatorIndex = fullPath.lastIndexOf('.');
            if (separatorIndex > 0)
            {
                pathWithoutName = fullPath.substring(0, separatorIndex);
            }
            String wildcard = "";
            boolean alreadyImported = false;
            if (importedPackages.size() > 0)
            {
                wildcard = "";
                // walk up the path to also match wildcard imports of enclosing packages
                String searchPath = fullPath;
                do
                {
                    if (importedPackages.contains(searchPath + wildcard))
                    {
                        alreadyImported = true;
                        break;
                    }
                    separatorIndex = searchPath.lastIndexOf('.');
                    if (separatorIndex > 0)
                    {
                        searchPath = searchPath.substring(0, separatorIndex);
                        wildcard = ".*";
                    }
                }
                while (separatorIndex > 0);
            }

            // No import is added when the type's package equals the file's own package.
            if (alreadyImported == false && (ownerPackageName == null || ownerPackageName.equals(pathWithoutName) == false))
            {
                // The newline goes before the import after an existing statement, after it at the top.
                String toInsert = String.format(lastImportIndex < 0 ? "import %s;\n" : "\nimport %s;", fullPath);
                TextEditor.getInstance().insertTextAt(toInsert, lastImportIndex);
            }
            // Returns true whenever no matching import was found, even when the type shares the
            // file's package and nothing was inserted.
            return alreadyImported == false;

        }
        return false;
    }

    @Override
    public void computeCompletion()
    {
        char lastChar = TextEditor.getInstance().getCurrentChar();
        char previousChar = TextEditor.getInstance().getCharAt(TextEditor.getInstance().getSelectionStart() - 2);
        CompletionState.memberAccess = false;
        CompletionState.callContext = false;
        CompletionState.suppressed = false;
        String result = "";
        switch (lastChar)
        {
            case '.':
                // Only a '.' starts member completion here; a ')' before it means access on a call
                // result, resolved to the called name.
                switch (previousChar)
                {
                    case ')':
                        int offset = TextEditor.getInstance().getPairOffset("(", ")", TextEditor.getInstance().getSelectionStart(), true);
                        if (offset != -1)
                        {
                            result = TextEditor.getInstance().getWordAt(offset - 1);
                            CompletionState.memberAccess = true;
                            CompletionState.callContext = true;
                        }
                        CompletionState.suggestion = result;
                        return;
                }
                // The word just before the '.' is used as the lookup key.
                String key = TextEditor.getInstance().getWordAt(TextEditor.getInstance().getSelectionStart() - 2);
                if (key.isEmpty() == true)
                {
                    result = "";
                    break;
                }
                int currentLine = TextEditor.getInstance().getCurrentLine();
                //find all nodes with key
                ArrayList<TreeNode> nodes = publishedSymbols.findByKey(key);
                int closestDistance = 9999999;
                for (TreeNode n : nodes)
                {
                    int dist = Math.abs(n.getLine() - currentLine);
                    if (dist < closestDistance)
                    {
                        result = n.getReturnType();
                        closestDistance = dist;
                    }
                }
                // If no declaration is found, the word itself is suggested, as for a static access
                // through a class name.
                if (nodes.size() == 0) result = key;
                CompletionState.memberAccess = true;
                break;
            default:
                result = TextEditor.getInstance().getWordBeforeCursor();
        }
        CompletionState.suggestion = result;

    }

    @Override
    public String getProjectDir(File file)
    {
        BuildHelper.ManifestInfo info = BuildHelper.findManifest(file);
        // The project directory is the manifest's directory; null means no manifest was found.
        return info != null ? info.directory : null;
    }

}
