package com.renrafen.vending.ui.widget.dialogs;

/**
 * Stands for the dialog that asks for a phone number to transfer credit to.
 * Nothing in the app shows it: only its listener, which its hosts implement, is in use.
 */
public final class AddPhoneNumCreditTransferDialog {

    private AddPhoneNumCreditTransferDialog() {
    }

    public interface OnFinishButtonClickedListener {

        void onFinishButtonClicked(AddPhoneNumCreditTransferDialog dialog);
    }
}
