/*
 * Each newInstance fills the arguments with either a plain message and title or a string resource
 * id, and onCreateDialog picks the resource when MESSAGE_RES is present, otherwise the string. OK
 * has no handler of its own: any close, by OK, back or an outside tap, goes through onDismiss,
 * which tells the listener if one is set.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * A notice with an OK button. When it closes, its host (fragment or activity) hears of it through
 * ErrorDialogListener, if it implements it; hosts tell their dialogs apart by tag.
 */
public class ErrorDialog extends AppDialog<ErrorDialog.ErrorDialogListener> {

    public static final String TAG = ErrorDialog.class.getSimpleName();

    /**
     * Package-private, so subclasses in this package such as FirstConnectionDialog fill the same
     * keys.
     */
    static final String MESSAGE = "MESSAGE";
    static final String MESSAGE_RES = "MESSAGE_RES";
    static final String TITLE = "TITLE";

    public static ErrorDialog newInstance(String message, String title) {
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(TITLE, title);
        ErrorDialog dialog = new ErrorDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * This form leaves TITLE unset, so getString(TITLE) yields null and the dialog shows no title.
     */
    public static ErrorDialog newInstance(int messageRes) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES, messageRes);
        ErrorDialog dialog = new ErrorDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The resource id wins when both keys are present; with neither key, message is null and
        // the body stays empty.
        CharSequence message = args.containsKey(MESSAGE_RES) ? getText(args.getInt(MESSAGE_RES)) : args.getString(MESSAGE);
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(TITLE))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        ErrorDialogListener listener = getListener();
        if (listener != null) {
            listener.onDismiss(this);
        }
    }

    @Override
    protected boolean isListenerOptional() {
        return true;
    }

    public interface ErrorDialogListener {

        void onDismiss(ErrorDialog dialog);
    }
}
