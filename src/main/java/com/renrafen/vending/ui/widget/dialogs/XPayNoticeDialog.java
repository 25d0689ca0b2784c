/*
 * Shows a notice that cannot be cancelled before an XPay recharge. Callers set the amount, the
 * onClick flag and the payment events through the setters before showing it. onCreateDialog builds
 * the message, putting an amount line first when an amount is set, and wires a checkbox and an OK
 * button to the listener. Both callbacks pass the dialog itself, so the listener can read the
 * stored events back through the getters.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.event.OpenXpayFirstPaymentEvent;
import com.renrafen.vending.manager.eventbus.event.OpenXpayOneClickClientEvent;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The notice shown before an XPay recharge, with a "don't show again" box. It carries the payment
 * event to resume on OK: the one-click one when onClick is set, else the first-payment one. The
 * values are kept in fields, so a dialog rebuilt by the system has none.
 */
public class XPayNoticeDialog extends AppDialog<XPayNoticeDialog.XPayNoticeDialogListener> {

    public static final String TAG = XPayNoticeDialog.class.getSimpleName();

    /**
     * When this is null the amount line is left out and only the notice text is shown.
     */
    private BigDecimal creditSelected;
    private boolean onClick;
    private OpenXpayOneClickClientEvent openXpayOneClickClientEvent;
    private OpenXpayFirstPaymentEvent openXpayFirstPaymentEvent;

    public XPayNoticeDialog() {
        // With no cancel path, the only way out is OK, which always reaches onOK.
        setCancelable(false);
    }

    public void setCreditSelected(BigDecimal creditSelected) {
        this.creditSelected = creditSelected;
    }

    public boolean isOnClick() {
        return onClick;
    }

    public void setOnClick(boolean onClick) {
        this.onClick = onClick;
    }

    public OpenXpayOneClickClientEvent getOpenXpayOneClickClientEvent() {
        return openXpayOneClickClientEvent;
    }

    public void setOpenXpayOneClickClientEvent(OpenXpayOneClickClientEvent openXpayOneClickClientEvent) {
        this.openXpayOneClickClientEvent = openXpayOneClickClientEvent;
    }

    public OpenXpayFirstPaymentEvent getOpenXpayFirstPaymentEvent() {
        return openXpayFirstPaymentEvent;
    }

    public void setOpenXpayFirstPaymentEvent(OpenXpayFirstPaymentEvent openXpayFirstPaymentEvent) {
        this.openXpayFirstPaymentEvent = openXpayFirstPaymentEvent;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CheckBox dontShowAgain = new CheckBox(requireContext());
        dontShowAgain.setText(R.string.dont_show_again);
        // The listener hears every toggle as it happens, with the current state, not a single
        // value at OK; getListener() is called without a null check because the listener is
        // required.
        dontShowAgain.setOnCheckedChangeListener((box, checked) -> getListener().onDontShowAgain(this, checked));
        String message = getString(R.string.notice_notification_credit_message);
        if (creditSelected != null) {
            // The amount is rounded half-up to two places, so 5 gives "5.00" and 2.345 gives
            // "2.35"; toPlainString keeps exponent notation out, and a blank line separates it
            // from the notice.
            message = getString(R.string.xpay_notice_amount, creditSelected.setScale(2, RoundingMode.HALF_UP).toPlainString()) + "\n\n" + message;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notice_dialog_title)
                .setMessage(message)
                .setView(dontShowAgain)
                .setPositiveButton(R.string.ok, (d, i) -> getListener().onOK(this))
                .create();
    }

    /**
     * A listener is required, matching the unchecked getListener() calls in both callbacks.
     */
    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface XPayNoticeDialogListener {

        void onOK(XPayNoticeDialog dialog);

        void onDontShowAgain(XPayNoticeDialog dialog, boolean isDontShowAgain);
    }
}
