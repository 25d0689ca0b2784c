/*
 * Keeps the title and message in the fragment arguments, so they are there again when the system
 * recreates the dialog; onCreateDialog reads them back and wires the only button to the subclass's
 * backToHome, which passes the dialog on to its own listener.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * A title and a message with one button that takes the user back home, which each dialog hands
 * to its own listener.
 */
abstract class BackToHomeDialog<L> extends AppDialog<L> {

    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MESSAGE";

    /**
     * Returns the same dialog it was given, typed as the subclass, so each newInstance can return
     * the result directly.
     */
    static <D extends BackToHomeDialog<?>> D withText(D dialog, String title, String message) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    protected abstract void backToHome();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(TITLE))
                .setMessage(requireArguments().getString(MESSAGE))
                .setPositiveButton(R.string.back_to_home, (d, i) -> backToHome())
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }
}
