/*
 * Non-cancelable; it takes no arguments and builds a fixed notice from string resources. Only the
 * positive button reaches the listener, through sentTransaction, while cancel closes the dialog
 * without telling anyone.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * Told that the recipient of a credit transfer is not registered, the user sends the credit
 * anyway or cancels.
 */
public class UserNotRegisteredDialog extends AppDialog<UserNotRegisteredDialog.UserNotRegisteredDialogListener> {

    /**
     * Done in the constructor, so a copy the system recreates with the no-argument constructor
     * stays non-cancelable.
     */
    public UserNotRegisteredDialog() {
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notice_dialog_title)
                .setMessage(R.string.user_not_registered_message)
                .setPositiveButton(R.string.send_anyway_button, (d, i) -> getListener().sentTransaction())
                .setNegativeButton(R.string.generic_cancel, null)
                .create();
    }

    /**
     * False, since the send button calls the listener with no null check.
     */
    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface UserNotRegisteredDialogListener {

        void sentTransaction();
    }
}
