/*
 * Shows the enable_delete_user_message text in a non-cancelable platform AlertDialog. Its positive
 * and negative buttons call onOk and onCancel on the listener with this dialog. show adds the
 * dialog to a fragment manager under a tag and drops any IllegalStateException.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.matipay.vending.R;

import o.InvalidArgumentException;
import o.LinearLayoutManager;
import o.canRestoreState;
import o.setOnScrollListener;

public class EnableDeleteUserDialog extends AppDialog<EnableDeleteUserDialog.EnableDeleteUserDialogListener> {

    public static final String ENABLE_DELETE_USER_DIALOG = "ENABLE_DELETE_USER_DIALOG";
    public static final String TAG = EnableDeleteUserDialog.class.getSimpleName();

    public EnableDeleteUserDialog() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses android.app.AlertDialog.Builder directly. Both button handlers call getListener()
        // without a null check, so a listener must be set before a button is pressed, in line with
        // isListenerOptional returning false.
        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(InvalidArgumentException.read(R.string.notice_dialog_title, getContext()))
                .setMessage(InvalidArgumentException.write(R.string.enable_delete_user_message, getContext()))
                .setPositiveButton(R.string.enable_delete_user_ok, (d, i) -> getListener().onOk(EnableDeleteUserDialog.this))
                .setNegativeButton(R.string.no, (d, i) -> getListener().onCancel(EnableDeleteUserDialog.this))
                .setCancelable(false)
                .create();
    }

    @Override
    public void show(setOnScrollListener fragmentManager, String tag) {
        try {
            // add this dialog with the given tag and commit
            canRestoreState transaction = new LinearLayoutManager(fragmentManager);
            transaction.EncrypterException(0, this, tag, 1);

            transaction.read();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface EnableDeleteUserDialogListener {

        void onOk(EnableDeleteUserDialog dialogCompat);

        void onCancel(EnableDeleteUserDialog dialogCompat);
    }
}
