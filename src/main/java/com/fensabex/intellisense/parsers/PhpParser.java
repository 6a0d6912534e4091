/*
 * Tracks PHP variable assignments in the open editor text and turns member-access typing into a
 * lookup token for CompletionState. parseContent scans the text for $names, records each one with
 * its line, and publishes the result as the shared symbolCache. After "->", "::" or a dot,
 * computeCompletion finds the variable and picks its record closest to the cursor line. If the
 * text assigns that variable from new, it swaps in the class name. Both tables are static, so all
 * instances share them and each new instance resets them.
 */
package com.fensabex.intellisense.parsers;

import com.fensabex.highlight.TextEditor;
import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpParser extends ParserBase {

	/**
	 * Written by parseContent and read by computeCompletion and getSymbolTable; volatile makes a
	 * newly assigned list visible to other threads.
	 */
	private static volatile PairList<String, TreeNode> symbolCache;
	private static PairList<String, TreeNode> variableNodes; //Capture of all the variables in file
	/**
	 * Captures a $name (letter or underscore first, then letters, digits, underscores or colons)
	 * followed, after optional spaces, by ';', '=', ',' or ')'.
	 */
	private Pattern variablePattern = Pattern.compile("(\\$[a-zA-Z_]+[:a-zA-Z0-9_]*)\\s*[;=,)]");
	private Pattern stringCommentPattern = Pattern.compile("(?:'[^'\\\\]*(?:\\\\.[^'\\\\]*)*'|\"[^\\\"\\\\]*(?:\\\\.[^\\\"\\\\]*)*\"|/\\*.*?\\*/|//[^\\n]*)",Pattern.DOTALL);
	/**
	 * A format template; %s is filled with the quoted variable name on each lookup.
	 */
	private Pattern newInstancePattern = Pattern.compile("%s\\s*=\\s*new\\s+([a-zA-Z0-9_\\-]+)\\s*\\(",Pattern.DOTALL);
	
	public PhpParser()
	{
		variableNodes = new PairList<String, TreeNode>();
		symbolCache = new PairList<String, TreeNode>();
		
	}

	@Override
	public void indexFile(String filename, Tree tree) {
		parseSingleFile(filename,tree);
	}

	@Override
	public void buildIndex(String dbLocation, Tree tree) {
	   String command = "ctags --language-force=PHP -R --build-search-tree \"--search-tree-path="+dbLocation+"/.anacodept.act\" \""+dbLocation+"\""; 
	   CTagsMain(command);
	}

	@Override
	public void parseContent(String content) {
		
		Matcher m = variablePattern.matcher(content);
		variableNodes = new PairList<String, TreeNode>();
		while(m.find())
		{
			if(m.group().startsWith("return"))	continue;
			// The line comes from the match end in the current editor text, so content is expected
			// to be that same text.
			int line = TextEditor.getInstance().getLineForOffset(m.end());
			// Pairs are unique by name and node, and node equality includes the line, so a
			// variable is stored once per line it appears on.
			variableNodes.addUnsynchronized(m.group(1), new TreeNode(line, m.group(1), TreeNode.NodeType.variable, m.group(1)));
		}
		// symbolCache and variableNodes become the same list; the next parse fills a new one, so the
		// published table stays whole.
		symbolCache = variableNodes;
	}

	@Override
	public void computeCompletion() {
		
		char lastChar = TextEditor.getInstance().getCharBeforeCursor();
		// The character before lastChar, two positions back from the selection.
		char previousChar = TextEditor.getInstance().getCharAt(TextEditor.getInstance().getSelectionStart()-2);
		String token = "";
		CompletionState.memberAccess = false;
		CompletionState.callContext = false;
		CompletionState.suppressed = false;

		switch(lastChar)
		{
			case '.':
			case '>':
			case ':':
				// Distance back from the selection to the end of the object word: 2 skips a single
				// trigger character, 3 skips "->" or "::".
				int chars = 2;
				int offset = -1;
				switch(previousChar)
				{
						// After "foo()->" the text is the name just before the matching '(',
						// and completion stops here.
						case ')':
						offset = TextEditor.getInstance().getPairOffset("(", ")", TextEditor.getInstance().getSelectionStart(),true);
						if(offset != -1)
						{
							token = TextEditor.getInstance().getWordAt(offset-1);
							CompletionState.memberAccess = true;
							CompletionState.callContext = true;
						}
						CompletionState.suggestion = token;
						// Returns before the shared assignment at the end, so the suggestion is
						// set here, as an empty string when no '(' is found.
						return;
					case '-':
					case ':':
						chars = 3; //Take 3 chars
				}
				// A lone ':' is not an operator, so this returns and leaves the suggestion from an
				// earlier call.
				if(lastChar == ':' && previousChar != ':')
				{
					return;
				}
				token = TextEditor.getInstance().getWordAt(TextEditor.getInstance().getSelectionStart()-chars);
				// Strips a trailing '-' picked up with the word, so "$obj-" becomes "$obj".
				if(!token.isEmpty() && token.charAt(token.length()-1) == '-')
				{
					token = token.substring(0, token.length()-1);
				}

				if(token.isEmpty())
				{
					token = "";
					break;
				}
				
				int currentLine = TextEditor.getInstance().getCurrentLine();
				// A large start value, so the first node's distance normally replaces it.
				int gap = 9999999;
				ArrayList<TreeNode> nodes = symbolCache.findByKey(token);
				if(nodes.size() == 0)
				{
					//Fall back to the variable name itself
				}
				else
				{
					String closest = "";
					int newGap;
					for(TreeNode node : nodes)
					{
						//Do Some greedy search to find the closest node
						newGap = Math.abs(node.getLine()-currentLine);
						if(newGap < gap)
						{
							gap = newGap;
							closest = node.getName();
						}
					}
					token = closest;
					
					if(!token.isEmpty())
					{
						String content = TextEditor.getInstance().getText();
						// Quoting is needed because every key begins with '$', a regex anchor; for
						// "$obj = new Foo(" group 1 yields "Foo".
						Matcher m = Pattern.compile(String.format(newInstancePattern.pattern(), Pattern.quote(token)), Pattern.DOTALL).matcher(content);
						// Only the first match in the whole text is used.
						if(m.find())
						{
							token = m.group(1);
						}
					}
				}
				
				
				// Member access is flagged even when the token is still the bare variable name.
				CompletionState.memberAccess = true;
					
			break;
			default:
				//Get Token
				token = TextEditor.getInstance().getWordBeforeCursor();
			break;
		}

		CompletionState.suggestion = token;
	}

	@Override
	public PairList<String, TreeNode> getSymbolTable() {
		return symbolCache;
	}

	@Override
	public boolean ensureImported(TreeNode clazz) {
		return false;
	}

	@Override
	public String getProjectDir(File resource) {
		return resource.getParent();
	}

}
