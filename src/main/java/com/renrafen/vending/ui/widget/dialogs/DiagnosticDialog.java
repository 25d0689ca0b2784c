package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * The outcome of a machine diagnostic, with one button that takes the user back home.
 */
public class DiagnosticDialog extends AppDialog<DiagnosticDialog.DiagnosticDialogListener> {

    public static final String TAG = DiagnosticDialog.class.getSimpleName();

    private static final String MESSAGE = "MESSAGE";
    private static final String TITLE = "TITLE";

    public static DiagnosticDialog newInstance(String message, String title) {
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(TITLE, title);
        DiagnosticDialog dialog = new DiagnosticDialog();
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
                .setPositiveButton(R.string.back_to_home, (d, i) -> getListener().backToHome(this))
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface DiagnosticDialogListener {

        void backToHome(DiagnosticDialog dialog);
    }
}
