package com.renrafen.vending.ui.widget.dialogs;

import android.os.Bundle;

/**
 * The notice shown after the first connection to a vending machine. It is an ErrorDialog, so its
 * host hears of its closing through ErrorDialogListener (by tag); soundAndRing asks the host to
 * vibrate and ring when it is shown.
 */
public class FirstConnectionDialog extends ErrorDialog {

    private static final String SOUND_AND_RING = "SOUND_AND_RING";

    public static FirstConnectionDialog newInstance(String message, String title, boolean soundAndRing) {
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(TITLE, title);
        args.putBoolean(SOUND_AND_RING, soundAndRing);
        FirstConnectionDialog dialog = new FirstConnectionDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public boolean isSoundAndRing() {
        return requireArguments().getBoolean(SOUND_AND_RING);
    }
}
