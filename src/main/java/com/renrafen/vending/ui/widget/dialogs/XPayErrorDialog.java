/*
 * Shows a failed card payment in an alert that cannot be cancelled. getInstance puts the error
 * code and timeout into the fragment arguments, and onCreateDialog reads them back to build the
 * message, adding each part only when it is present. The close button passes the event to the
 * listener's onCancel when a listener is set.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * Tells that a card payment was not completed, with the payment service's error code and, when
 * the service gave one, the time allowed to pay (in minutes). The listener hears when it is closed.
 */
public class XPayErrorDialog extends AppDialog<XPayErrorDialog.XPayErrorDialogListener> {

    private static final String ERROR_CODE = "ERROR_CODE";
    private static final String TIMEOUT = "TIMEOUT";

    public static XPayErrorDialog getInstance(XPayErrorDialogListener listener, String errorCode, String timeout) {
        Bundle args = new Bundle();
        args.putString(ERROR_CODE, errorCode);
        args.putString(TIMEOUT, timeout);
        XPayErrorDialog dialog = new XPayErrorDialog();
        dialog.setArguments(args);
        dialog.setListener(listener);
        // Back presses and taps outside do not dismiss it, so the close button, which notifies the
        // listener, is the only way out.
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String errorCode = requireArguments().getString(ERROR_CODE);
        String timeout = requireArguments().getString(TIMEOUT);
        StringBuilder message = new StringBuilder(getString(R.string.xpay_error_message));
        // Only null skips the timeout line, so an empty timeout still adds it; "15" adds the
        // timeout text formatted with "15".
        if (timeout != null) {
            message.append("\n\n").append(getString(R.string.xpay_error_timeout_message, timeout));
        }
        // Unlike the timeout, an empty code is skipped too; a code "05" adds a blank line, the
        // label, a space and "05".
        if (errorCode != null && !errorCode.isEmpty()) {
            message.append("\n\n").append(getString(R.string.error_code_text)).append(' ').append(errorCode);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.xpay_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.generic_close, (d, i) -> {
                    // The listener may be absent because isListenerOptional returns true.
                    if (getListener() != null) {
                        getListener().onCancel();
                    }
                })
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return true;
    }

    public interface XPayErrorDialogListener {

        void onCancel();
    }
}
