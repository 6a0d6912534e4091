package com.fensabex.ime;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * Keyboard layout loaded from an XML resource; keys are the platform Keyboard.Key.
 */
public class KeyboardPanelBase extends Keyboard {

    /**
     * xmlLayoutResId must name a keyboard layout in the XML format the platform Keyboard parses.
     */
    public KeyboardPanelBase(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
}
