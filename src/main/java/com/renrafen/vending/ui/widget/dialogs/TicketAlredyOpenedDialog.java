/*
 * Non-cancelable from construction; it takes no arguments and builds a fixed notice from string
 * resources. Confirm calls onConfirm and cancel calls cancel on the listener, and neither passes
 * the dialog.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * Told that a credit-problem ticket is already open, the user confirms to open one anyway or
 * cancels.
 */
public class TicketAlredyOpenedDialog extends AppDialog<TicketAlredyOpenedDialog.TicketAlredyOpenedListener> {

    public static final String TAG = TicketAlredyOpenedDialog.class.getSimpleName();

    /**
     * Set in the constructor, so an instance the system recreates through this no-argument
     * constructor is non-cancelable too.
     */
    public TicketAlredyOpenedDialog() {
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notice_dialog_title)
                .setMessage(R.string.ticket_already_opened)
                .setPositiveButton(R.string.generic_confirm_button, (d, i) -> getListener().onConfirm())
                .setNegativeButton(R.string.generic_cancel, (d, i) -> getListener().cancel())
                .create();
    }

    /**
     * False: both button handlers call getListener() directly.
     */
    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface TicketAlredyOpenedListener {

        void onConfirm();

        void cancel();
    }
}
