/*
 * Keeps one shared word index for plain text files. init builds the instance, which holds a
 * precompiled scanning pattern and two sets sorted by a case-insensitive comparator.
 */
package com.fensabex.intellisense;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * This class collects words for a generic text file 
 *
 */
public class WordIndex {
	private Pattern wordPattern;
	private TreeSet<String> symbols, names;
	private ArrayList<String> results;
	private static WordIndex	instance;
	private Context context;
	
	static public void init(Context context) {
		instance = new WordIndex(context);
	}
	
	/**
	 * The pattern's identifier branch needs at least three letters-then-one-char groups, so an
	 * identifier needs six or more chars: "a1b2c3" matches, "value" does not.
	 */
	private WordIndex(Context context) {
		instance = this;
		
		// matches comments, string literals and identifiers
		wordPattern = Pattern.compile("(?://[^\\n]*\\n|'[^'\\\\]*(?:\\\\.[^'\\\\]*)*'|\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\"|/\\*(?:.|[\\n])*?\\*/|<!--(?:.|[\\n])*-->|(?:[a-zA-Z_]+[a-zA-Z_0-9]){3,})");

		// Because case is ignored, "Foo" and "foo" count as one entry and only the first added is
		// kept.
		names = new TreeSet<String>(new CaseInsensitiveComparator());
		symbols = new TreeSet<String>(new CaseInsensitiveComparator());
		results = new ArrayList<String>();
		this.context = context;
	}
	private class CaseInsensitiveComparator implements Comparator
	{
	    public int compare(Object o1, Object o2)
	    {
	        return compareIgnoreCase((String)o1, (String) o2);
	    }
	   
	    public int compareIgnoreCase(String s1, String s2)
	    {
	        // Null is checked on s1 first, so two nulls give -1.
	        if (s1== null) return -1;
	        if (s2== null) return 1;
	        
	        return s1.toLowerCase().compareTo(s2.toLowerCase());
	    }
	}
}
