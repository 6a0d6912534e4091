/*
 * Keyboard panel built from a layout resource, passing both arguments to its base class.
 */
package com.fensabex.ime;

import android.content.Context;

public class KeyboardPanel extends KeyboardPanelBase {

    public KeyboardPanel(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
}
