package com.renrafen.vending.ui.widget.dialogs;

/**
 * Stands for the dialog that asks whether to report a credit problem on the current wallet or
 * to change wallet first (the report screen asks that through AlertDialogManager).
 * Nothing in the app shows it: only its listener, which its hosts implement, is in use.
 */
public final class ReportCreditProblemOnCurrentWalletDialog {

    private ReportCreditProblemOnCurrentWalletDialog() {
    }

    public interface ReportCreditProblemOnCurrentWalletDialogListener {

        void confirm();

        void changeWalletOnCreditReport(boolean isReporting);
    }
}
