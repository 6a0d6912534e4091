/*
 * Wraps a tree held in native memory, referenced by the long handle that every method forwards to
 * a static native function. Node types cross that boundary as enum ordinals, and lookups return
 * lists of TreeNode. The native tree is freed by release, which finalize calls when the object is
 * collected.
 */
package com.fensabex.intellisense.struct;

import android.content.res.AssetManager;

import java.util.ArrayList;

public class Tree
{
	/**
	 * Zero means there is no native tree, either because none was created or because it has been
	 * released.
	 */
	private long handle = 0;
	/**
	 * Static, so constructing any Tree overwrites the separator seen through this field by every
	 * instance.
	 */
	public static char separator = 0;

	protected Tree(int type, char newSeparator)
	{
		separator = newSeparator;
		handle = newTree(type, separator);
	}
    
	public Tree(TreeNode.NodeType type, char newSeparator)
	{
		// Each ordinal equals NodeType.code, so either numbering gives the same value.
		this(type.ordinal(), newSeparator);
	}

    public boolean addNode(String name, TreeNode.NodeType type, String returnType, String fullPath)
    {
		return add(handle, name, type.ordinal(),returnType,fullPath);
    }

    public ArrayList<TreeNode> findNodes(String name, int maxCount)
    {
		return findByName(handle, name, maxCount);
    }

    public ArrayList<TreeNode> findNodesExact(String name,int maxCount)
    {
		return findByNameExact(handle, name,maxCount);
    }

    public ArrayList<TreeNode> findNodesByType(String name, TreeNode.NodeType type, int maxCount)
    {
		return findByNameAndType(handle,name,type.ordinal(),maxCount);
    }
    
    public ArrayList<TreeNode> findNodesByFullPath(String fullPath, int maxCount)
    {
		return findByFullPath(handle,fullPath,maxCount);
    }

    /**
     * This separator comes from the argument, not from the static field.
     */
    public void saveToFile(String filePath, char separator)
    {
		storeToFile(handle,filePath,separator);
    }

    public void loadFromFile(String filePath, char separator)
    {
		loadFromFile(handle, filePath,separator);
    }

    public void stopLoading()
    {
		stopLoad(handle);
    }

    public void loadFromAssets(String filePath, AssetManager assets)
    {
		loadFromAssets(handle, filePath,assets);
    }
	
	public int size()
	{
		return getNodeCount(handle);
	}
	
	public void clearAll()
	{
		clear(handle);
	}
	
	public long getHandle()
	{
		return handle;
	}
	
	protected void finalize()
	{
		release();
	}
	
	/**
	 * Synchronized together with the zero check and reset, so the native tree is deleted at most
	 * once even when release is reached from several threads.
	 */
	private synchronized void release()
	{
		if(handle != 0)
		{
			deleteTree(handle);
			handle  = 0;
		}
	}

	
	private static native long newTree(int type, char separator);
	private static native ArrayList<TreeNode> findByName(long handle, String name, int size);
	private static native ArrayList<TreeNode> findByNameExact(long handle, String name, int size);
	private static native ArrayList<TreeNode> findByNameAndType(long handle, String name, int type, int size);
	private static native ArrayList<TreeNode> findByFullPath(long handle, String fullPath, int size);
	private static native void clear(long handle);
	private static native void deleteTree(long handle);
	private static native void loadFromFile(long handle,String filePath, char separator);
	private static native void stopLoad(long handle);
	private static native void loadFromAssets(long handle, String filePath, AssetManager assets);
	private static native void storeToFile(long handle,String filePath, char separator);
	private static native boolean add(long handle, String string, int code, String returnType, String fullPath);
	private static native int getNodeCount(long handle);
}
