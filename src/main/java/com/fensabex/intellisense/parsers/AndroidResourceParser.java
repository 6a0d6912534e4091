/*
 * Offers completion for Android resource XML files, shaping the lookup token it writes into
 * CompletionState by the kind of resource folder. getProjectDir must run first, because it is the
 * only place that sets resourceType, and it does so from the file's parent folder name.
 * computeCompletion then checks the character before the cursor. A '<' asks for tags of that
 * resource kind, and a ':' builds a dotted path from the resource kind, the enclosing parent tag,
 * the current tag and the attribute prefix. Anything else falls back to plain word completion, and
 * findParentTag uses the parentTags table to decide which earlier tag counts as the enclosing one.
 */
package com.fensabex.intellisense.parsers;

import com.fensabex.highlight.TextEditor;
import com.fensabex.intellisense.struct.PairList;
import com.fensabex.intellisense.struct.Tree;
import com.fensabex.intellisense.struct.TreeNode;

import java.io.File;
import java.util.ArrayList;

public class AndroidResourceParser extends ParserBase {
	
	/**
	 * Each entry maps a child tag to one tag that may enclose it; a child such as item appears
	 * under many parents, and addUnique drops exact repeats.
	 */
	private static final PairList<String, String> parentTags = new PairList<String, String>()
	{{
		addUnique("item", "style");
		addUnique("item", "plurals");
		addUnique("item", "color");
		addUnique("item", "string-array");
		addUnique("item", "integer-array");
		addUnique("item", "drawable");
		addUnique("item", "dimen");
		addUnique("style", "resources");
		addUnique("plurals", "resources");
		addUnique("color", "resources");
		addUnique("string-array", "resources");
		addUnique("string", "resources");
		addUnique("item", "resources");
		addUnique("integer-array", "resources");
		addUnique("drawable", "resources");
		addUnique("dimen", "resources");
		addUnique("item", "selector");
		addUnique("item", "layer-list");
		addUnique("stroke", "shape");
		addUnique("solid", "shape");
		addUnique("corners", "shape");
		addUnique("padding", "shape");
		addUnique("size", "shape");
		addUnique("gradient", "shape");
	}};
	
	/**
	 * Set only in getProjectDir; computeCompletion reads it on every call.
	 */
	private ResourceType resourceType;  //Android Resource Type
	
	public enum ResourceType
	{
		anim,
		drawable,
		layout,
		menu,
		values,
		xml,
		unknown
	}
	
	public AndroidResourceParser()
	{

	}

	@Override
	public void indexFile(String filename, Tree tree) 
	{
	}

	@Override
	public void buildIndex(String dbLocation, Tree tree) 
	{
	}

	@Override
	public void parseContent(String content) {
	}

	@Override
	public void computeCompletion() 
	{
		//Resource file completion
		if(resourceType == ResourceType.unknown) //No parsing
		{
			CompletionState.callContext = false;
			CompletionState.memberAccess = false;
			CompletionState.suggestion = "";
		}
		
		else
		{
			String token = "";
			CompletionState.callContext = false;
			CompletionState.memberAccess = false;
			CompletionState.suppressed = false;
			switch(TextEditor.getInstance().getCharBeforeCursor())
			{
				case '<': //Start tag
					//resource completions
					CompletionState.memberAccess = true;
					// For a layout file this yields ".layout", so tag names are looked up under
					// that resource kind.
					CompletionState.suggestion=  ".".concat(resourceType.name());
					break;
				case ':': //Attribute completion
					int tagStart = TextEditor.getInstance().findFirstOf('<', TextEditor.getInstance().getSelectionStart(), true);
					String tag = TextEditor.getInstance().getWordAt(tagStart+1);
					String parentTag = findParentTag(tag, tagStart);
					
					if(parentTag.equals("xml") || resourceType == ResourceType.layout)
					{
						// Layout attributes are looked up without the enclosing element, so the
						// path skips it.
						parentTag = ""; //Leave the parent tag out
					}
					else
					{
						parentTag = "."+parentTag;
					}
					// Example: in a values file, typing "android:" inside an item nested in a
					// style gives tag "item", parent ".resources.style" and token
					// ".values.resources.style.item.android".
					token = '.'+resourceType.name()+parentTag+'.'+tag+'.'+TextEditor.getInstance().getWordAt(TextEditor.getInstance().getSelectionStart()-2);
					CompletionState.memberAccess = true;
					CompletionState.suppressed = true;
					CompletionState.suggestion = token;
					break;
				default: 
					//Word Complete
					CompletionState.suggestion = TextEditor.getInstance().getWordBeforeCursor();
			}	
		}
	}

	@Override
	public PairList<String, TreeNode> getSymbolTable() {
		return null;
	}

	/**
	 * Lists every parent allowed for the current tag, then scans earlier '<' positions from just
	 * before index and stops at the first tag word in that list. If the scan reaches offset 0 or
	 * findFirstOf returns -1, the next pass sees backward <= 0 and the result is "". findByPrefix
	 * matches keys that begin with token, ignoring case.
	 */
	private String findParentTag(String token, int index)
	{
		int backward = index;
		String parentTag = "";
		ArrayList<String> parents = parentTags.findByPrefix(token, false);
		while(true)
		{
			if(backward <= 0)
			{
				parentTag = "";
				break;
			}
			backward = TextEditor.getInstance().findFirstOf('<', backward-1, true);
			if(backward > -1)
			{
				parentTag = TextEditor.getInstance().getWordAt(backward+1);
				if(parents.contains(parentTag))
					break;
			}
		}
		// For item in a values file the path is prefixed with resources; with no parent found this
		// gives "resources." and an empty segment in the final token.
		return resourceType == ResourceType.values && token.equals("item")?"resources."+parentTag:parentTag;
	}
	
	@Override
	public boolean ensureImported(TreeNode clazz) {
		return false;
	}

	@Override
	public String getProjectDir(File resource) {
		String parent = resource.getParent();
		String folderName;
		// Only the text after the last '/' is examined, so the path must use '/' separators.
		folderName = parent.substring(parent.lastIndexOf('/')+1);
		// Checks run in this order and the first substring hit wins, so qualified folders such as
		// drawable-hdpi or values-v21 map to their base kind.
		if(folderName.contains("anim"))
			resourceType = ResourceType.anim;
		else if(folderName.contains("drawable"))
			resourceType = ResourceType.drawable;
		else if(folderName.contains("layout"))
			resourceType = ResourceType.layout;
		else if(folderName.contains("menu"))
			resourceType = ResourceType.menu;
		else if(folderName.contains("values"))
			resourceType = ResourceType.values;
		else if(folderName.contains("xml"))
			resourceType = ResourceType.xml;
		else
			resourceType = ResourceType.unknown;	
		
		return parent;
	}

}
