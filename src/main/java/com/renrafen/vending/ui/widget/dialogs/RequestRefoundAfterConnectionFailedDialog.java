package com.renrafen.vending.ui.widget.dialogs;

/**
 * Stands for the dialog that offers a refund after a failed connection to a vending machine.
 * Nothing in the app shows it: only its listener, which its hosts implement, is in use.
 */
public final class RequestRefoundAfterConnectionFailedDialog {

    private RequestRefoundAfterConnectionFailedDialog() {
    }

    public interface RequestRefoundAfterConnectionFailedDialogListener {

        void onRequestRefund(RequestRefoundAfterConnectionFailedDialog dialog);

        void onOK(RequestRefoundAfterConnectionFailedDialog dialog);
    }
}
