/*
 * newInstance keeps the message resource and screenTag in the arguments, sets the listener on the
 * instance and makes the dialog non-cancelable. onCreateDialog reads screenTag once and passes it
 * to onSettingsClicked or onIgnore, so one listener can serve several screens and tell them apart.
 * Neither callback receives the dialog itself.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * Tells that location is off and offers its settings. screenTag names the screen that asked, and
 * is handed back to the listener with either answer.
 */
public class LocationSettingsDisabledDialog extends AppDialog<LocationSettingsDisabledDialog.LocalizationSettingsDisabledDialogListener> {

    public static final String TAG = LocationSettingsDisabledDialog.class.getSimpleName();

    private static final String MESSAGE_RES = "MESSAGE_RES";
    private static final String SCREEN_TAG = "SCREEN_TAG";

    public static LocationSettingsDisabledDialog newInstance(int messageRes, LocalizationSettingsDisabledDialogListener listener, String screenTag) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES, messageRes);
        args.putString(SCREEN_TAG, screenTag);
        LocationSettingsDisabledDialog dialog = new LocationSettingsDisabledDialog();
        dialog.setArguments(args);
        dialog.setListener(listener);
        // With back and outside taps disabled, the user can leave only through the two buttons,
        // and each of them calls the listener.
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read outside the lambdas so both handlers share the same value.
        String screenTag = requireArguments().getString(SCREEN_TAG);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notice_dialog_title)
                .setMessage(requireArguments().getInt(MESSAGE_RES))
                .setPositiveButton(R.string.go_to_settings, (d, i) -> getListener().onSettingsClicked(screenTag))
                .setNegativeButton(R.string.ignore_button, (d, i) -> getListener().onIgnore(screenTag))
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface LocalizationSettingsDisabledDialogListener {

        void onIgnore(String screenTag);

        void onSettingsClicked(String screenTag);
    }
}
