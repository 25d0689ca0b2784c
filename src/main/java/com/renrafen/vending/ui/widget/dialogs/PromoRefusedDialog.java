/*
 * onCreateDialog builds a fixed notice from string resources, and the dialog takes no arguments.
 * OK calls onOk only when a listener is set; otherwise it just closes.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.event.InteractiveNotificationEvent;

/**
 * Confirms that a promo offered by a notification was refused. The host hears of the OK; no
 * notification event travels with it.
 */
public class PromoRefusedDialog extends AppDialog<PromoRefusedDialog.PromoRefusedDialogListener> {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notice_dialog_title)
                .setMessage(R.string.promo_refused_message)
                .setPositiveButton(R.string.ok, (d, i) -> {
                    // Read into a local so the null check and the call use the same value.
                    PromoRefusedDialogListener listener = getListener();
                    if (listener != null) {
                        // Implementations of onOk must accept a null event.
                        listener.onOk(this, null);
                    }
                })
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return true;
    }

    public interface PromoRefusedDialogListener {

        void onOk(PromoRefusedDialog dialog, InteractiveNotificationEvent event);
    }
}
