package com.renrafen.vending.ui.widget.dialogs;

/**
 * Stands for the dialog that offers to open the settings to enable sending gifts.
 * Nothing in the app shows it: only its listener, which its hosts implement, is in use.
 */
public final class EnableSendGiftDialog {

    private EnableSendGiftDialog() {
    }

    public interface EnableSendGiftDialogListener {

        void goToSettingsFragment(EnableSendGiftDialog dialog);

        void onCancel(EnableSendGiftDialog dialog);
    }
}
