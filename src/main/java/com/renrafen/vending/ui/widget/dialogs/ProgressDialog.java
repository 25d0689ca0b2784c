/*
 * newInstance stores a message resource id and makes the dialog non-cancelable. onCreateDialog
 * shows that message above an indeterminate ProgressBar and adds no buttons, so only the code that
 * showed the dialog can close it.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * A spinner with a message, shown while the user waits; it cannot be dismissed by the user.
 */
public class ProgressDialog extends GenericAppDialog<Void> {

    public static final String TAG = ProgressDialog.class.getSimpleName();

    private static final String MESSAGE_RES = "MESSAGE_RES";

    public static ProgressDialog newInstance(int messageRes) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES, messageRes);
        ProgressDialog dialog = new ProgressDialog();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getInt(MESSAGE_RES))
                .setView(new ProgressBar(requireContext()))
                .create();
    }

    /**
     * True: the dialog has no buttons and never calls a listener, whose type is Void.
     */
    @Override
    protected boolean isListenerOptional() {
        return true;
    }
}
