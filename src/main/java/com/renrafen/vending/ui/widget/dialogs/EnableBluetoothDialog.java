/*
 * getInstance stores fromMainPage in the fragment arguments and hands the listener in through
 * setListener rather than the Bundle. onCreateDialog reads the flag once and passes it, with the
 * dialog itself, to onEnableBluetooth or onCancel, so the host knows which screen asked.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * Asks to switch Bluetooth on. fromMainPage is handed back to the listener with either answer.
 */
public class EnableBluetoothDialog extends AppDialog<EnableBluetoothDialog.EnableBluetoothDialogListener> {

    public static final String TAG = EnableBluetoothDialog.class.getSimpleName();

    private static final String FROM_MAIN_PAGE = "FROM_MAIN_PAGE";

    public static EnableBluetoothDialog getInstance(boolean fromMainPage, EnableBluetoothDialogListener listener) {
        Bundle args = new Bundle();
        args.putBoolean(FROM_MAIN_PAGE, fromMainPage);
        EnableBluetoothDialog dialog = new EnableBluetoothDialog();
        dialog.setArguments(args);
        dialog.setListener(listener);
        // Without this, back or an outside tap would close the dialog with neither listener method
        // called.
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean fromMainPage = requireArguments().getBoolean(FROM_MAIN_PAGE);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.bluetooth_enable_title_dialog)
                .setMessage(R.string.dialog_enable_bluetooth)
                .setPositiveButton(R.string.enable_button, (d, i) -> getListener().onEnableBluetooth(this, fromMainPage))
                .setNegativeButton(R.string.generic_cancel, (d, i) -> getListener().onCancel(this, fromMainPage))
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface EnableBluetoothDialogListener {

        void onEnableBluetooth(EnableBluetoothDialog dialog, boolean fromMainPage);

        void onCancel(EnableBluetoothDialog dialog, boolean fromMainPage);
    }
}
