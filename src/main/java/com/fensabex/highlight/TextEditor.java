/*
 * Wraps the inherited text buffer as one shared editor that records undo and redo actions for its
 * edits and reports the new text to a listener. Each public edit reads the selection first, pushes
 * an undo action and a redo action onto history when one is set, then edits through the superclass
 * and calls notifyListener. The pushed actions replay through the private raw helpers, which call
 * superclass methods directly, so replaying an edit adds no history entries. A selection end of -1
 * is treated here as no selection, with the selection start acting as the caret. init must be
 * called before getInstance returns an editor.
 */
package com.fensabex.highlight;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.dialogs.DialogHelper;
import com.fensabex.editor.UndoHistory;
import com.fensabex.jni.TextProcessor;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TextEditor extends TextProcessor {

    /**
     * Receives the undo and redo actions; while it is null, edits still happen but nothing is
     * recorded.
     */
    private UndoHistory history;
    /**
     * The shared editor created by init; it is null until then.
     */
    private static TextEditor instance;
    /**
     * Told of every change with the full text; it may be null.
     */
    private ChangeListener listener;
    
    public static void init() {
        // Each call replaces the shared instance and drops any listener or history set on the
        // previous one.
        instance = new TextEditor();
    }
    
    public void setListener(ChangeListener listener){
        this.listener = listener;
    }
    
    public void setHistory(UndoHistory history){
        this.history = history;
    }
    
    @Override
    public void swapLineAndSelection(boolean up) {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        int startLine = getLineForOffset(selStart);
        int endLine = getLineForOffset(selEnd);
        // Moving up is refused when the selection start or end is on the first line, and moving
        // down when either is on the last line; in that case nothing is recorded or notified.
        if(!(up && (startLine == 0 || endLine == 0)) && !(!up && (endLine == getLineCount() - 1 || startLine == getLineCount() - 1))) {
            super.swapLineAndSelection(up);
        }
        else {
            return;
        }
        if(history != null){
            // The undo action selects the range as it is after the swap and swaps in the direction
            // opposite to the redo action. The redo action uses the range from before the swap.
            history.addUndoable(new UndoHistory.EditAction(getSelectionStart(), getSelectionEnd(), up){
                @Override
                public void execute() {
                    setSelectionEnd(length);
                    setSelectionStart(position);
                    rawSwapLineAndSelection(!enabled);
                    notifyListener(getText(), false);
                }
            });
            history.addRedoable(new UndoHistory.EditAction(selStart, selEnd, up){
                @Override
                public void execute() {
                    setSelectionEnd(length);
                    setSelectionStart(position);
                    rawSwapLineAndSelection(enabled);
                    notifyListener(getText(), false);
                }
            });
        }
        notifyListener(getText(), false);
    }

    public void exchangeLines(int line1, int line2, boolean up) {
        // Up is refused when line2 is negative and down when line2 is the last line. Undo and redo
        // keep the same line pair and differ only in direction.
        if(!(up && line2 < 0) && !(!up && line2 == getLineCount() - 1)){
            super.swapLines(line1, line2, up);
        }
        else {
            return;
        }
        if(history != null){
            history.addUndoable(new UndoHistory.EditAction(line1, line2, up){
                @Override
                public void execute() {
                    // Replay clears any selection and puts the caret at the start of the stored
                    // line before swapping.
                    setSelectionStart(getLineStartOffset(position));
                    setSelectionEnd(-1);
                    rawSwapLines(position, length, !enabled);
                    notifyListener(getText(), false);
                }
            });
            history.addRedoable(new UndoHistory.EditAction(line1, line2, up){
                @Override
                public void execute() {
                    setSelectionStart(getLineStartOffset(position));
                    setSelectionEnd(-1);
                    rawSwapLines(position, length, enabled);
                    notifyListener(getText(), false);
                }
            });
        }
        notifyListener(getText(), false);
    }

    @Override
    public void deleteSelectedText() {
        // With the caret at offset 0 and no selection, there is nothing before the caret to
        // delete.
        if(getSelectionStart() == 0 && getSelectionEnd() == -1){
            return;
        }
        if(history != null){
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();
            String old;
            // start and end become the lower and upper bounds of a real selection, e.g. start 10
            // and end 4 give start 4 and end 10; with no selection, end stays -1.
            int start = selStart < selEnd || selEnd == -1 ? selStart : selEnd;
            int end = selStart > selEnd && selEnd > -1 ? selStart : selEnd;
            start = end > -1 ? start : start - 1;//for backspace
            // Without a selection the saved text is the single character before the caret, e.g. a
            // caret at 7 gives start 6, and the character at 6 is kept for undo.
            if(end > -1){
                old = getSelection();
            }
            else {
                old = String.valueOf(getCharAt(start));
            }
            history.addUndoable(new UndoHistory.EditAction(old, start, end){
                @Override
                public void execute() {
                    setSelectionStart(position);
                    rawInsertString(text);
                    notifyListener(getText(), false);
                }
            });
            // When there was no selection, redo puts the caret back at start + 1, its original
            // place, so the replay deletes the same character backward.
            history.addRedoable(new UndoHistory.EditAction(old, end > -1 ? start : start + 1, end){
                @Override
                public void execute() {
                    setSelectionStart(position);
                    setSelectionEnd(length);
                    rawDeleteSelection();
                    notifyListener(getText(), false);
                }
            });
        }
        // old was read above, while the deleted text still existed.
        super.deleteSelectedText();
        notifyListener(getText(), false);
    }
    
    @Override
    public void indentSelection() {
        if(history != null){
            // start and end are the line numbers of the lower and upper selection bounds. Undo
            // walks those lines and then restores the selection offsets captured here.
            int start = getSelectionStart() < getSelectionEnd() ? getLineForOffset(getSelectionStart()) : getLineForOffset(getSelectionEnd());
            int end = getSelectionStart() > getSelectionEnd() ? getLineForOffset(getSelectionStart()) : getLineForOffset(getSelectionEnd());
            history.addUndoable(new UndoHistory.EditAction(start, end, getSelectionStart(), getSelectionEnd()){
                @Override
                public void execute() {
                    setSelectionEnd(-1);
                    //remove the inserted indent character at the start of each selected line
                    for(int i = position; i <= length; i++){
                        setSelectionStart(getLineStart(i) + 1);
                        rawDeleteSelection();
                    }
                    setSelectionStart(indent);
                    setSelectionEnd(depth);
                    notifyListener(getText(), false);
                }
            });
            // Redo selects the original offsets again and indents through the superclass without
            // recording anything.
            history.addRedoable(new UndoHistory.EditAction(getSelectionStart(), getSelectionEnd(), false){
                @Override
                public void execute() {
                    setSelectionEnd(-1);
                    setSelectionStart(position);
                    setSelectionEnd(length);
                    rawIndent();
                    notifyListener(getText(), false);
                }
            });
        }
        super.indentSelection();
        notifyListener(getText(), false);
    }
    
    public void typeChar(char character) {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        // old is read before anything is deleted; with no selection it is the character at the
        // caret.
        String old = selEnd > -1 ? getSelection() : String.valueOf(getCharAt(selStart));
        if(selEnd > -1) {
            // The selection is deleted through the superclass so that no separate delete entry is
            // recorded, which keeps the keystroke as one undo step.
            super.deleteSelectedText();
        }
        int lengthBefore = getTextLength();
        super.insertChar(character);
        // inserted is how many characters the insert actually added, which may exceed one; undo
        // removes that many.
        int inserted = getTextLength() - lengthBefore;
        if(history != null){
            // Undo deletes the inserted characters at the lower end of the original range, and it
            // reinserts old only when the range had a real end. For example, with 5 to 8 holding
            // "abc" and 'x' typed, undo removes what was added at 5 and puts "abc" back.
            history.addUndoable(new UndoHistory.EditAction(old, character, selStart, selEnd, inserted){
                @Override
                public void execute() {
                    int start = length < position && length > -1 ? length : position;
                    setSelectionEnd(start + indent);
                    setSelectionStart(start);
                    rawDeleteSelection();
                    if(length > -1){
                        start = position < length ? position : length;
                        setSelectionStart(start);
                        rawInsertString(text);
                    }
                    notifyListener(getText(), false);
                }
            });
            // Redo selects the original range again, deletes it if it had an end, and types the
            // character once more.
            history.addRedoable(new UndoHistory.EditAction(character, selStart, selEnd){
                @Override
                public void execute() {
                    setSelectionEnd(length);
                    setSelectionStart(position);
                    if(length > -1){
                        rawDeleteSelection();
                    }
                    rawInsertChar(character);
                    notifyListener(getText(), false);
                }
            });
        }
        notifyListener(getText(), false);
    }

    @Override
    public void insertText(String text) {
        // The actions are built before the edit so that the replaced selection can still be read.
        if(history != null){
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();
            String old = selEnd > -1 ? getSelection() : "";
            history.addUndoable(new UndoHistory.EditAction(text, old, selStart, selEnd){
                @Override
                public void execute() {
                    // Undo removes text.length() characters from the lower end of the original
                    // range, and it reinserts the replaced selection only when there was one.
                    int start = length < position && length > -1 ? length : position;
                    setSelectionEnd(start + text.length());
                    setSelectionStart(start);
                    rawDeleteSelection();
                    if(length > -1){
                        rawInsertString(replacement);
                    }
                    notifyListener(getText(), false);
                }
            });
            history.addRedoable(new UndoHistory.EditAction(text, selStart, selEnd){
                @Override
                public void execute() {
                    setSelectionEnd(length);
                    setSelectionStart(position);
                    if(length > -1){
                        rawDeleteSelection();
                    }
                    rawInsertString(text);
                    notifyListener(getText(), false);
                }
            });
        }
        // Calling the superclass methods keeps delete plus insert as the single step recorded
        // above.
        if(getSelectionEnd() > -1) {
            super.deleteSelectedText();
        }
        super.insertText(text);
        notifyListener(getText(), false);
    }

    public void insertTextAt(String text, int line) {
        if(history != null){
            int savedOffset = getSelectionStart();
            // start is the end offset of the line, or 0 for a negative line. Undo deletes
            // text.length() characters from there and puts the caret back at its saved offset.
            int start = line >= 0 ? getLineEnd(line) : 0;
            history.addUndoable(new UndoHistory.EditAction(text, "", start, savedOffset){
                @Override
                public void execute() {
                    setSelectionEnd(position + text.length());
                    setSelectionStart(position);
                    rawDeleteSelection();
                    setSelectionStart(length);
                    notifyListener(getText(), false);
                }
            });
            history.addRedoable(new UndoHistory.EditAction(text, start, 0){
                @Override
                public void execute() {
                    setSelectionEnd(-1);
                    setSelectionStart(position);
                    rawInsertString(text);
                    notifyListener(getText(), false);
                }
            });
        }
        super.insertTextAfterLine(text, line);
        notifyListener(getText(), false);
    }

    public int regexReplace(String regex, String replacement) {
        int replaced = 0;
        Pattern pattern;
        try {
            // An invalid pattern shows an error alert and returns 0 without touching the text.
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException ex) {
            DialogHelper.showAlert(AnacodeActivity.getInstance(), "Error", "Pattern syntax error: " + ex.getMessage());
            return replaced;
        }
        Matcher matcher = pattern.matcher(getText());
        ArrayList<UndoHistory.TextSpan> spans = new ArrayList<>();
        setSelectionEnd(-1);
        // All matches are collected on the unchanged text before any replacement, so their offsets
        // are original offsets.
        while (matcher.find()) {
            spans.add(new UndoHistory.TextSpan(matcher.start(), matcher.end(), matcher.group()));
        }
        // No match shows an info alert and leaves both the text and the history untouched.
        if (spans.size() == 0) {
            DialogHelper.showAlert(AnacodeActivity.getInstance(), "Info", "No match found.");
        }
        else {
            int savedOffset = getSelectionStart();
            int shift = 0;
            for (int i = 0; i < spans.size(); i++) {
                if (i > 0) {
                    // shift is the total length change from earlier replacements. For example,
                    // with matches at 2..5 and 10..13 and a five-character replacement, the first
                    // is replaced at 2..5, shift becomes 2, and the second is replaced at 12..15.
                    shift += replacement.length() - spans.get(i - 1).getText().length();
                }
                setSelectionStart(spans.get(i).getStart() + shift);
                setSelectionEnd(spans.get(i).getEnd() + shift);
                super.deleteSelectedText();
                super.insertText(replacement);
                replaced++;
            }
            setSelectionStart(savedOffset);
            if (history != null) {
                history.addUndoable(new UndoHistory.EditAction(null, replacement, spans){
                    @Override
                    public void execute() {
                        int savedOffset = getSelectionStart();
                        setSelectionEnd(-1);
                        // Undo walks the spans in ascending order. Once the earlier spans are
                        // restored, the text before span i is original again, so its replacement
                        // sits exactly at the original start and covers replacement.length()
                        // characters.
                        for (int i = 0; i < spans.size(); i++) {
                            setSelectionStart(spans.get(i).getStart());
                            setSelectionEnd(spans.get(i).getStart() + replacement.length());
                            rawDeleteSelection();
                            rawInsertString(spans.get(i).getText());
                        }
                        setSelectionStart(savedOffset);
                        notifyListener(getText(), false);
                    }
                });
                // Redo repeats the forward pass with the same shift arithmetic.
                history.addRedoable(new UndoHistory.EditAction(null, replacement, spans){
                    @Override
                    public void execute() {
                        int savedOffset = getSelectionStart();
                        setSelectionEnd(-1);
                        int shift = 0;
                        for (int i = 0; i < spans.size(); i++) {
                            if (i > 0) {
                                shift += replacement.length() - spans.get(i - 1).getText().length();
                            }
                            setSelectionStart(spans.get(i).getStart() + shift);
                            setSelectionEnd(spans.get(i).getEnd() + shift);
                            rawDeleteSelection();
                            rawInsertString(replacement);
                        }
                        setSelectionStart(savedOffset);
                        notifyListener(getText(), false);
                    }
                });
            }
            notifyListener(getText(), false);
        }
        // Returns the number of matches replaced, which is 0 after a syntax error or when nothing
        // matched.
        return replaced;
    }

    public void duplicateLine(int lineNumber) {
        if (history != null) {
            // Undo deletes line lineNumber + 1, which holds the copy, and puts the caret back;
            // redo inserts the copy again.
            history.addUndoable(new UndoHistory.EditAction(null, getSelectionStart(), lineNumber + 1){
                @Override
                public void execute() {
                    setSelectionStart(position);
                    rawDeleteLine(length);
                    notifyListener(getText(), false);
                }
            });
            history.addRedoable(new UndoHistory.EditAction(null, getSelectionStart(), lineNumber){
                @Override
                public void execute() {
                    setSelectionStart(position);
                    String lineText = currentLineText();
                    setSelectionStart(length == getLineCount() - 1 ? getLineEnd(length) : getLineEnd(length) + 1);
                    rawInsertString(length == getLineCount() - 1 ? "\n" + lineText : lineText + "\n");
                    setSelectionStart(position);
                    notifyListener(getText(), false);
                }
            });
        }
        int savedOffset = getSelectionStart();
        // The copied text is the caret's line. For a line that is not last, it is inserted one
        // past the line's end with a newline after it. After the last line it is inserted at that
        // line's end with a newline before it.
        String lineText = currentLineText();
        setSelectionStart(lineNumber == getLineCount() - 1 ? getLineEnd(lineNumber) : getLineEnd(lineNumber) + 1);
        rawInsertString(lineNumber == getLineCount() - 1 ? "\n" + lineText : lineText + "\n");
        setSelectionStart(savedOffset);
        notifyListener(getText(), false);
    }

    public void replaceSelection(String replacement) {
        int[] boundaries = new int[2];
        // This works on the word around the caret found by getWordBoundaries, not on the current
        // selection; an empty word does nothing.
        getWordBoundaries(getSelectionStart(), boundaries);
        if ((boundaries[0] == 0 && boundaries[1] == 0) || (boundaries[0] == boundaries[1])) {
            return;
        }
        if (history != null) {
            String selected = getWordAtCursor();
            // Undo deletes the replacement at the word start and reinserts the old word; redo
            // deletes the original word range and inserts the replacement.
            history.addUndoable(new UndoHistory.EditAction(selected, replacement, boundaries[0], boundaries[1]){
                @Override
                public void execute() {
                    setSelectionEnd(-1);
                    setSelectionStart(position);
                    setSelectionEnd(position + replacement.length());
                    rawDeleteSelection();
                    rawInsertString(text);
                    notifyListener(getText(), false);
                }
            });
            history.addRedoable(new UndoHistory.EditAction(replacement, boundaries[0], boundaries[1]){
                @Override
                public void execute() {
                    setSelectionEnd(-1);
                    setSelectionStart(position);
                    setSelectionEnd(length);
                    rawDeleteSelection();
                    rawInsertString(text);
                    notifyListener(getText(), false);
                }
            });
        }
        setSelectionEnd(-1);
        setSelectionStart(boundaries[0]);
        setSelectionEnd(boundaries[1]);
        super.deleteSelectedText();
        super.insertText(replacement);
        notifyListener(getText(), false);
    }

    public void removeLine(int lineNumber) {
        // A document made of one empty line has nothing to remove.
        if(!(getLineCount() == 1 && getLineEnd(0) == 0)){
            if(history != null) {
                String old;
                int start;
                // The saved text includes a line break so that undo restores it. That is the
                // newline after the line, or for the last line the one before it, which is why
                // start is one offset earlier there.
                if (lineNumber < getLineCount() - 1) {
                    old = getLine(lineNumber) + "\n";
                    start = getLineStart(lineNumber);
                }
                else {//last line
                    old = "\n" + getLine(lineNumber);
                    start = getLineStart(lineNumber) - 1;
                }
                // A negative start means the last line is also the first, so only its text is
                // saved, from offset 0.
                if (start < 0) {
                    old = getLine(lineNumber);
                    start = 0;
                }
                // Undo reinserts the saved text and returns the caret to where it was; redo
                // deletes the same line again.
                history.addUndoable(new UndoHistory.EditAction(old, start, getSelectionStart()){
                    @Override
                    public void execute() {
                        setSelectionEnd(-1);
                        setSelectionStart(position);
                        rawInsertString(text);
                        setSelectionStart(length);
                        notifyListener(getText(), false);
                    }
                });
                history.addRedoable(new UndoHistory.EditAction(null, getSelectionStart(), lineNumber){
                    @Override
                    public void execute() {
                        setSelectionEnd(-1);
                        setSelectionStart(position);
                        rawDeleteLine(length);
                        notifyListener(getText(), false);
                    }
                });
            }
            super.deleteLine(lineNumber);
            notifyListener(getText(), false);
        }
    }

    public String currentLineText() {
        // Text of the line holding the caret, as reported by getCurrentLine.
        return getLine(getCurrentLine());
    }
    
    /**
     * Every call in this class passes false for textReplaced.
     */
    private void notifyListener(String text, boolean textReplaced){
        if(listener != null){
            listener.onChanged(text, textReplaced);
        }
    }
    
    /**
     * The raw helpers call the superclass directly and bypass this class's overrides, so undo and
     * redo replays change the text without adding history.
     */
    private void rawDeleteSelection(){
        super.deleteSelectedText();
    }
    
    private void rawInsertChar(char character){
        super.insertChar(character);
    }
    
    private void rawInsertString(String text){
        super.insertText(text);
    }
    
    private void rawIndent(){
        super.indentSelection();
    }
    
    private void rawDeleteLine(int line){
        super.deleteLine(line);
    }
    
    private void rawSwapLines(int line1, int line2, boolean up){
        super.swapLines(line1, line2, up);
    }
    
    private void rawSwapLineAndSelection(boolean up){
        super.swapLineAndSelection(up);
    }

    public static TextEditor getInstance() {
        return instance;
    }
    
    /**
     * Receives the full text after each edit made through this class.
     */
    public interface ChangeListener {
        
        public void onChanged(String text, boolean textReplaced);
    }
}
