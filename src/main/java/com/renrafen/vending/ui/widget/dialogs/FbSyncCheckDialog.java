package com.renrafen.vending.ui.widget.dialogs;

/**
 * Stands for the dialog that asks to sync the profile with Facebook.
 * Nothing in the app shows it: only its listener, which its hosts implement, is in use.
 */
public final class FbSyncCheckDialog {

    private FbSyncCheckDialog() {
    }

    public interface FbSyncCheckDialogListener {

        void onOk(FbSyncCheckDialog dialog);

        void onCancel(FbSyncCheckDialog dialog);
    }
}
