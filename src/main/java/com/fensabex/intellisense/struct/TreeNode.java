/*
 * Holds one symbol. The public constructor builds it for a symbol found in editor text, with a
 * line number and no native link, and the private constructors build it around a pointer into the
 * native tree. Child navigation, child removal and the full path go through native functions with
 * nativePtr, while name, type, line and return type are read from fields. equals and hashCode
 * treat user-built nodes with the same line, name and return type as equal, which is how PairList
 * drops repeated variables on one line.
 */
package com.fensabex.intellisense.struct;

import java.util.ArrayList;
import java.util.Objects;

public class TreeNode
{
	/**
	 * Zero for nodes made by the public constructor.
	 */
	long nativePtr = 0;
	private String mFullPath, mName, mParams, mReturnType;
	private NodeType mType;
	private int mLine;
	
	public enum NodeType {
	    /**
	     * Each code equals its constant's ordinal, from file at 0 to attribute at 15.
	     */
	    file(0),
	    namespace(1),
	    pckg(2),
	    cls(3),
	    iface(4),
	    smethod(5),
	    method(6),
	    field(7),
	    enm(8),
	    variable(9),
	    define(10),
		typedef(11),
		union(12),
		struct(13),
		keyword(14),
		attribute(15);
		public int code;  
		NodeType(int code)
		{
			this.code = code;
		}
	};

	public TreeNode(int line, String name, NodeType type, String returnType)
	{
		//User's Definition
		mLine = line;
		mName = name;
		mType = type;
		mReturnType = returnType;
		// A user-built node keeps nativePtr at 0 and leaves mParams null.
		mFullPath = "";
	}
	
	private TreeNode(long nativePtr, String fullPath, String name, String params, int type, String returnType)   //From Native code
	{
		this.nativePtr = nativePtr;
		mFullPath = fullPath;
		mName = name;
		mParams = params;
		// An out-of-range type number falls back to file instead of throwing.
		if(type < NodeType.values().length)
			mType = NodeType.values()[type];
		else
			mType = NodeType.file;
		mReturnType = returnType;
	}

private TreeNode(long nativePtr, String name, int type, String returnType)   //From Native code
	{
		this.nativePtr = nativePtr;
		mFullPath = "";
		mName = name;
		mParams = ""; //Ignoring for simple tree
		// There is no range check here, so type must be a valid ordinal or the array access
		// throws.
		mType = NodeType.values()[type];
		mReturnType = returnType;
	}
	
	
	
	public ArrayList<TreeNode> getChildren(int maxCount)
	{
		return getAllChildren(nativePtr, maxCount);
	}

	@Override
	public String toString()
	{
		// Returns the name, so lists of nodes display as symbol names.
		return mName;
	}

	public void removeChildren()
	{
		clearChildren(nativePtr);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof TreeNode)
		{	
			// Equality compares the native node, line, name and return type; hashCode matches it.
			return ((TreeNode)o).nativePtr == this.nativePtr && ((TreeNode)o).mLine == this.mLine
					&& Objects.equals(((TreeNode)o).mName, this.mName) && Objects.equals(((TreeNode)o).mReturnType, this.mReturnType);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(nativePtr, mLine, mName, mReturnType);
	}
	
	public String getFullPath() 
	{
		// A node with a native link asks the native tree; other nodes return the stored path,
		// which is empty for user-built nodes.
		return nativePtr != 0?getFullPath(nativePtr):mFullPath;
	}
	
	public int getChildCount()
	{
		return getChildCount(nativePtr);
	}
	
	public String getName()
	{
		return mName;
	}
	
	public NodeType getType()
	{
		return mType;
	}
	
	
	public int getLine()
	{
		return mLine;
	}
	
	public String getReturnType()
	{
		return mReturnType;
	}
	
	
	private static native ArrayList<TreeNode> getAllChildren(long nativePtr, int maxCount);
	private static native void clear(long nativePtr);
	private static native void clearChildren(long nativePtr);
	private static native String getParentPath(long nativePtr);
	private static native String getFullPath(long nativePtr);
	private static native int getChildCount(long nativePtr);
	private static native TreeNode getFirstParentOf(long nativePtr, NodeType type);
	
}
