package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * The server's answer to a support ticket, with one button that takes the user back home.
 */
public class TicketResponseDialog extends AppDialog<TicketResponseDialog.TicketSentDialogListener> {

    public static final String TAG = TicketResponseDialog.class.getSimpleName();

    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MESSAGE";

    public static TicketResponseDialog newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        TicketResponseDialog dialog = new TicketResponseDialog();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(TITLE))
                .setMessage(requireArguments().getString(MESSAGE))
                .setPositiveButton(R.string.back_to_home, (d, i) -> getListener().onReturnToHome(this))
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface TicketSentDialogListener {

        void onReturnToHome(TicketResponseDialog dialog);
    }
}
