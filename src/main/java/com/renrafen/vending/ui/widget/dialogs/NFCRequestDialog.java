package com.renrafen.vending.ui.widget.dialogs;

/**
 * Stands for the dialog that asks to switch NFC on, with a "don't show again" choice.
 * Nothing in the app shows it: only its listener, which its hosts implement, is in use.
 */
public final class NFCRequestDialog {

    private NFCRequestDialog() {
    }

    public interface NFCRequestDialogListener {

        void onOK(NFCRequestDialog dialog);

        void onDontShowAgain(NFCRequestDialog dialog, boolean isDontShowAgain);

        void onCancel(NFCRequestDialog dialog);
    }
}
