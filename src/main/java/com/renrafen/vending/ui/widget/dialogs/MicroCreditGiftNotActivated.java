/*
 * Builds a fixed AlertDialog from string resources with a single OK button that only closes it; it
 * takes no arguments and reports to no listener, its listener type being Void.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * Tells that a credit transfer was refused because sending credit and gifts is not active.
 */
public class MicroCreditGiftNotActivated extends GenericAppDialog<Void> {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notice_dialog_title)
                .setMessage(R.string.micro_credit_gift_not_activated_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * True, since no code here ever calls getListener().
     */
    @Override
    protected boolean isListenerOptional() {
        return true;
    }
}
