/*
 * Keeps two lists of EditAction commands that work side by side under one cursor: undoable.get(i)
 * is executed to undo edit i, and redoable.get(i) to redo it. Callers must add each edit's redo
 * action alongside its undo action so the indexes stay paired. The cursor counts the edits
 * currently applied.
 */
package com.fensabex.editor;

import java.util.ArrayList;

public class UndoHistory {
		
	public static class TextSpan {
		
		private int start;
		private int end;
		private String text;
		
		public TextSpan(int start, int end, String text) {
			this.start = start;
			this.end = end;
			this.text = text;
		}
		
		public int getStart() {
			return start;
		}
		
		public int getEnd() {
			return end;
		}
		
		public String getText() {
			return text;
		}
	}
	
	/**
	 * Holds the union of the fields that different edits need. Each constructor fills one subset
	 * and leaves the rest at Java defaults, and subclasses read them in execute.
	 */
	public abstract static class EditAction {
		
		public char character;
		public String text;
		public String replacement;
		public ArrayList<TextSpan> spans;
		public int position;
		public int length;
		public int indent;
		public int depth;
		public boolean enabled;
		
		public EditAction(String text, int position, int length) {
			this.text = text;
			this.position = position;
			this.length = length;
		}
		
		public EditAction(String text, String replacement, int position, int length) {
			this.text = text;
			this.replacement = replacement;
			this.position = position;
			this.length = length;
		}
		
		public EditAction(String text, String replacement, ArrayList<TextSpan> spans) {
			this.text = text;
			this.replacement = replacement;
			this.spans = spans;
		}
		
		public EditAction(String text, char character, int position, int length, int indent) {
			this.text = text;
			this.character = character;
			this.position = position;
			this.length = length;
			this.indent = indent;
		}
		
		public EditAction(char character, int position, int length) {
			this.character = character;
			this.position = position;
			this.length = length;
		}
		
		public EditAction(int position, int length, int indent, int depth) {
			this.position = position;
			this.length = length;
			this.indent = indent;
			this.depth = depth;
		}
		
		public EditAction(int position, int length, boolean enabled) {
			this.position = position;
			this.length = length;
			this.enabled = enabled;
		}
		
		public abstract void execute();
	}
	
	private ArrayList<EditAction> undoable = new ArrayList<EditAction>();
	private ArrayList<EditAction> redoable = new ArrayList<EditAction>();
	private int cursor = 0;
	
	public void addUndoable(EditAction action) {
		// Adding an edit after some undos discards every entry at or beyond the cursor in both
		// lists, so those undone edits can no longer be redone.
		if(cursor < undoable.size()) {
			undoable.subList(cursor, undoable.size()).clear();
			redoable.subList(cursor, redoable.size()).clear();
		}
		this.undoable.add(action);
		cursor = undoable.size();
	}
	
	public void addRedoable(EditAction action) {
		this.redoable.add(action);
	}

	public void undo() {
		if(cursor > 0) {
			// Example: with three edits the cursor is 3. Undo runs undoable.get(2) and leaves the
			// cursor at 2, then redo runs redoable.get(2) and returns it to 3.
			undoable.get(--cursor).execute();
		}
	}
	
	public void redo() {
		if(cursor < redoable.size()) {
			redoable.get(cursor++).execute();
		}
	}
}
