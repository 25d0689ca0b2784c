/*
 * newInstance packs the seven payment fields into the fragment arguments and makes the dialog
 * non-cancelable, so back or an outside tap cannot close it without an answer. onCreateDialog
 * formats the amount for the message only. On confirm it reads every field back from the same
 * Bundle to call onOneClickPositiveButton, and cancel calls onOneClickNegativeButton with nothing.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

import java.math.BigDecimal;

/**
 * Asks to confirm a one-click payment with a saved method. Confirming hands the payment data back
 * to the host unchanged; the amount is in hundredths.
 */
public class ConfirmOneClickDialog extends AppDialog<ConfirmOneClickDialog.ConfirmOneClickDialogListener> {

    public static final String TAG = ConfirmOneClickDialog.class.getSimpleName();

    private static final String MERCHANT_CODE = "MERCHANT_CODE";
    private static final String CONTRACT_NUMBER = "CONTRACT_NUMBER";
    private static final String ORDER_NUMBER = "ORDER_NUMBER";
    private static final String AMOUNT = "AMOUNT";
    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String RECURRING_PAYMENT = "RECURRING_PAYMENT";
    private static final String RECURRING_CODE = "RECURRING_CODE";

    /**
     * amount is an int count of hundredths; it is stored as it is and turned into a decimal only
     * for display.
     */
    public static ConfirmOneClickDialog newInstance(String merchantCode, String contractNumber, String orderNumber, int amount,
                                                    String description, boolean recurringPayment, String recurringCode) {
        Bundle args = new Bundle();
        args.putString(MERCHANT_CODE, merchantCode);
        args.putString(CONTRACT_NUMBER, contractNumber);
        args.putString(ORDER_NUMBER, orderNumber);
        args.putInt(AMOUNT, amount);
        args.putString(DESCRIPTION, description);
        args.putBoolean(RECURRING_PAYMENT, recurringPayment);
        args.putString(RECURRING_CODE, recurringCode);
        ConfirmOneClickDialog dialog = new ConfirmOneClickDialog();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // BigDecimal.valueOf with scale 2 moves the point two places left and keeps trailing
        // zeros: 1250 gives "12.50", 5 gives "0.05" and -300 gives "-3.00"; toPlainString never
        // uses exponent notation.
        String amount = BigDecimal.valueOf(args.getInt(AMOUNT), 2).toPlainString();
        // The confirm handler gives the listener the raw int amount, not the formatted string,
        // together with the other fields exactly as they were stored.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notice_dialog_title)
                .setMessage(getString(R.string.confirm_one_click_message, amount))
                .setPositiveButton(R.string.generic_confirm_button, (d, i) -> getListener().onOneClickPositiveButton(
                        args.getString(MERCHANT_CODE), args.getString(CONTRACT_NUMBER), args.getString(ORDER_NUMBER),
                        args.getInt(AMOUNT), args.getString(DESCRIPTION), args.getBoolean(RECURRING_PAYMENT),
                        args.getString(RECURRING_CODE)))
                .setNegativeButton(R.string.generic_cancel, (d, i) -> getListener().onOneClickNegativeButton())
                .create();
    }

    /**
     * False: both button handlers call getListener() directly, so a listener has to be set before
     * the user answers.
     */
    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface ConfirmOneClickDialogListener {

        void onOneClickPositiveButton(String merchantCode, String contractNumber, String orderNumber, int amount,
                                      String description, boolean recurringPayment, String recurringCode);

        void onOneClickNegativeButton();
    }
}
