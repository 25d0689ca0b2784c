package com.renrafen.vending.ui.widget.dialogs;

/**
 * Stands for the dialog that offers to report an XPay error met during an online recharge.
 * Nothing in the app shows it: only its listener, which its hosts implement, is in use.
 */
public final class XPayErrorInCreditRechargeDialog {

    private XPayErrorInCreditRechargeDialog() {
    }

    public interface XPayErrorInCreditRechargeDialogListener {

        void onReportCancel();

        void onReportOk(Long reportId, String message);
    }
}
