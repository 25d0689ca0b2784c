package com.renrafen.vending.ui.widget.dialogs;

/**
 * Stands for the dialog that offers to open the settings to enable sending credit.
 * Nothing in the app shows it: only its listener, which its hosts implement, is in use.
 */
public final class EnableSendMicroCreditDialog {

    private EnableSendMicroCreditDialog() {
    }

    public interface EnableSendMicroCreditDialogListener {

        void goToSettingsFragment(EnableSendMicroCreditDialog dialog);

        void onCancel(EnableSendMicroCreditDialog dialog);
    }
}
