/*
 * Turns a hardware key event into an editor code by testing the shortcuts configured in the
 * activity's settings in a fixed order, each against the key code and the event's meta state. The
 * first match decides the result. Editing shortcuts map to fixed negative codes, and navigation
 * shortcuts map to the platform's page and home/end codes. The other shortcuts call into the
 * activity to toggle panels, open a dialog, save, close, run or switch files, and then return
 * KEYCODE_SHIFT_LEFT. A key that matches no shortcut comes back unchanged, and the only state kept
 * between calls is the meta state recorded on a file switch.
 */
package com.fensabex.ime;

import android.view.KeyEvent;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.dialogs.GoToLineDialog;

/**
 * Maps hardware key events to keyboard codes and runs shortcut actions.
 */
public class KeyEventMapper {

    /**
     * Holds the meta state of the event that last matched the change-file shortcut; no other
     * branch writes it, and it stays 0 until that shortcut is first used.
     */
    private int metaState;

    /**
     * Maps a key code to the keyboard code of a matching shortcut
     * and performs the action bound to it, if any.
     *
     * @param keyCode key code
     * @param event key event
     * @return the mapped code, or the given key code if no shortcut matches
     * */
    public int mapKeyCode(int keyCode, KeyEvent event) {

        // The checks form one else-if chain, so if two settings bind the same key and meta
        // combination, the earlier one wins; for example, a key bound to both cut and copy text
        // yields -14 and copy text is never tested.
        if (AnacodeActivity.getInstance().getSettings().getMoveLineUp().matches(keyCode,event.getMetaState()))
            keyCode = -9;
        else if (AnacodeActivity.getInstance().getSettings().getMoveLineDown().matches(keyCode,event.getMetaState()))
            keyCode = -10;
        else if (AnacodeActivity.getInstance().getSettings().getDuplicateLine().matches(keyCode,event.getMetaState()))
            keyCode = -16;
        else if (AnacodeActivity.getInstance().getSettings().getDeleteLine().matches(keyCode,event.getMetaState()))
            keyCode = -8;
        else if (AnacodeActivity.getInstance().getSettings().getCut().matches(keyCode,event.getMetaState()))
            keyCode = -14;
        else if (AnacodeActivity.getInstance().getSettings().getCopyText().matches(keyCode,event.getMetaState()))
            keyCode = -5;
        else if (AnacodeActivity.getInstance().getSettings().getCopyLine().matches(keyCode,event.getMetaState()))
            keyCode = -6;
        else if (AnacodeActivity.getInstance().getSettings().getCopyWord().matches(keyCode,event.getMetaState()))
            keyCode = -15;
        else if (AnacodeActivity.getInstance().getSettings().getPaste().matches(keyCode,event.getMetaState()))
            keyCode = -7;
        else if (AnacodeActivity.getInstance().getSettings().getReplaceWord().matches(keyCode,event.getMetaState()))
            keyCode = -17;
        else if (AnacodeActivity.getInstance().getSettings().getUndo().matches(keyCode,event.getMetaState()))
            keyCode = -12;
        else if (AnacodeActivity.getInstance().getSettings().getRedo().matches(keyCode,event.getMetaState()))
            keyCode = -13;
        // page up/down, home and end
        else if (AnacodeActivity.getInstance().getSettings().getPageUp().matches(keyCode,event.getMetaState()))
            keyCode = KeyEvent.KEYCODE_PAGE_UP;
        else if (AnacodeActivity.getInstance().getSettings().getPageDown().matches(keyCode,event.getMetaState()))
            keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
        else if (AnacodeActivity.getInstance().getSettings().getHome().matches(keyCode,event.getMetaState()))
            keyCode = KeyEvent.KEYCODE_MOVE_HOME;
        else if (AnacodeActivity.getInstance().getSettings().getEnd().matches(keyCode,event.getMetaState()))
            keyCode = KeyEvent.KEYCODE_MOVE_END;
        else if (AnacodeActivity.getInstance().getSettings().getSelectAll().matches(keyCode,event.getMetaState()))
            keyCode = -18;
        // shortcuts that run an action and return KEYCODE_SHIFT_LEFT
        else if (AnacodeActivity.getInstance().getSettings().getSearch().matches(keyCode,event.getMetaState())) {
            // toggle action view
            if (!AnacodeActivity.getInstance().getSearchMenuItem().isActionViewExpanded())
                AnacodeActivity.getInstance().getSearchMenuItem().expandActionView();
            else
                AnacodeActivity.getInstance().getSearchMenuItem().collapseActionView();
            // The search item is toggled, so pressing the same shortcut twice expands and then
            // collapses the action view.
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (AnacodeActivity.getInstance().getSettings().getReplaceAll().matches(keyCode,event.getMetaState())) {
            // replace panel
            AnacodeActivity.getInstance().showReplacePanel();
            // From here on, each action branch replaces the key with KEYCODE_SHIFT_LEFT, so the
            // original key code is not handed back to the caller after its action has run.
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (AnacodeActivity.getInstance().getSettings().getShowTasks().matches(keyCode,event.getMetaState())) {
            // toggle task panel
            AnacodeActivity.getInstance().toggleTaskPanel();
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (AnacodeActivity.getInstance().getSettings().getShowCompilation().matches(keyCode,event.getMetaState())) {
            // toggle compilation output
            AnacodeActivity.getInstance().toggleCompilation();
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (AnacodeActivity.getInstance().getSettings().getGotoLine().matches(keyCode,event.getMetaState())) {
            // launch dialog move to specific line
            GoToLineDialog dialog = new GoToLineDialog();
            // The dialog is shown only while the activity is not finishing, but KEYCODE_SHIFT_LEFT
            // is still returned when it is skipped.
            if (!AnacodeActivity.getInstance().isFinishing())
                dialog.show(null,null);
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (AnacodeActivity.getInstance().getSettings().getOpenFile().matches(keyCode,event.getMetaState())) {
            // open file explorer
            AnacodeActivity.getInstance().openExplorer(false);
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (AnacodeActivity.getInstance().getSettings().getSaveFile().matches(keyCode,event.getMetaState())) {
            // save file
            AnacodeActivity.getInstance().saveFile();
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (AnacodeActivity.getInstance().getSettings().getCloseFile().matches(keyCode,event.getMetaState())) {
            // close current file
            AnacodeActivity.getInstance().closeFile(AnacodeActivity.getInstance().getCurrentPath());
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (AnacodeActivity.getInstance().getSettings().getRun().matches(keyCode,event.getMetaState())) {
            // run project
            AnacodeActivity.getInstance().runProject();
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        } else if (AnacodeActivity.getInstance().getSettings().getChangeFile().matches(keyCode,event.getMetaState())) {
            // switch to next opened file
            AnacodeActivity.getInstance().switchToFile(AnacodeActivity.getInstance().getFileList().nextFile(AnacodeActivity.getInstance().getCurrentFile()));
            // The meta state is read from the same event that matched, before the return code is
            // overwritten.
            metaState = event.getMetaState();
            keyCode = KeyEvent.KEYCODE_SHIFT_LEFT;
        }

        // unmatched key codes are returned unchanged
        return keyCode;
    }
}
