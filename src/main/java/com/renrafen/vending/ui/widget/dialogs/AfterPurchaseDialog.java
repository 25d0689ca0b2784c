package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * Shown after the first purchase at a vending machine: the user chooses to stay connected or to
 * disconnect. soundAndRing asks the host to vibrate and ring when it is shown.
 */
public class AfterPurchaseDialog extends AppDialog<AfterPurchaseDialog.AfterPurchaseDialogListener> {

    private boolean soundAndRing;

    public AfterPurchaseDialog() {
        setCancelable(false);
    }

    public void setSoundAndRing(boolean soundAndRing) {
        this.soundAndRing = soundAndRing;
    }

    public boolean isSoundAndRing() {
        return soundAndRing;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.after_purchase_title)
                .setMessage(R.string.after_purchase_message)
                .setPositiveButton(R.string.after_purchase_remain_connected, (d, i) -> getListener().onRemainConnected(this))
                .setNegativeButton(R.string.after_purchase_disconnect, (d, i) -> getListener().onDisconnect(this))
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface AfterPurchaseDialogListener {

        void onRemainConnected(AfterPurchaseDialog dialog);

        void onDisconnect(AfterPurchaseDialog dialog);
    }
}
