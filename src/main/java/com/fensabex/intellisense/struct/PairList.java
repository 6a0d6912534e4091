/*
 * Keeps an ordered list of key/value pairs in which keys may repeat, with linear-scan lookups by
 * exact key or by string prefix. A new pair is skipped only when both its key and value equal an
 * existing pair's.
 */
package com.fensabex.intellisense.struct;

import android.util.Pair;

import java.util.ArrayList;

public class PairList<K,V> {	
	
	private ArrayList<Pair<K,V>> entries;
	private Object lock = new Object();
	
	
	public PairList()
	{
		entries = new ArrayList<Pair<K,V>>();
	}
	
	public void clear()
	{
		entries.clear();
	}
	
	/*
	 * Unique Entries, added under the lock
	 */
	public void addUnique(K key, V value)
	{
		Pair<K, V> entry = new Pair<K, V>(key, value);
		// The contains check runs outside the lock; only the append is guarded.
		if(!entries.contains(entry))
		{
			synchronized (lock) {
				entries.add(entry);
			}
		} 
	}
	
	/*
	 * Unique Entries, added without the lock
	 */
	public void addUnsynchronized(K key, V value)
	{
		Pair<K, V> entry = new Pair<K, V>(key, value);
		if(!entries.contains(entry))
		{
				entries.add(entry);
		} 
	}
	
	public ArrayList<V> findByPrefix(String beginWith, boolean caseSensitive)
	{
		ArrayList<V> results = new ArrayList<V>();
		synchronized (lock) {
			for(Pair<K,V> entry : entries) 
			{
				try
				{
					if(!caseSensitive)
					{
						// Keys are cast to String; a key of another type throws
						// ClassCastException, which the catch below swallows, so that entry is
						// skipped.
						if(((String)entry.first).toLowerCase().startsWith(beginWith.toLowerCase()))
							results.add(entry.second);
					}
					else if(((String)entry.first).startsWith(beginWith))
						results.add(entry.second);
				}
				catch(Exception e)
				{
					
				}
			}
		}
		return results;
	}
	
	public ArrayList<V> findByKey(K key)
	{
		ArrayList<V> results = new ArrayList<V>();
		synchronized (lock) {
			for(Pair<K,V> entry : entries) 
			{
				// key must not be null, since equals is called on it; every value under the key is
				// returned in insertion order.
				if(key.equals(entry.first))
				{
					results.add(entry.second);
				}
			}
		}
		return results;
	}
}
