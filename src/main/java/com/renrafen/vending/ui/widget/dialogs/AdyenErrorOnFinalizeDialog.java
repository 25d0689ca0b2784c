/*
 * Shows a non-cancelable notice that a payment was rejected, with Cancel and OK buttons, and
 * carries an amount and an order number through to the listener. getInstance sets the listener and
 * both values. onSaveInstanceState writes the values under AMOUNT and ORDER_NUM, and
 * onCreateDialog reads them back before building, so a dialog recreated through the no-argument
 * constructor still reports them. OK calls onReportOk with the current amount and orderNum, Cancel
 * calls onReportCancel, and each handler checks the listener for null first.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.matipay.vending.R;

import o.InvalidArgumentException;
import o.LinearLayoutManager;
import o.canRestoreState;
import o.getSavedStateRegistry;
import o.onBackPressed;
import o.setOnScrollListener;

public class AdyenErrorOnFinalizeDialog extends GenericAppDialog<AdyenErrorOnFinalizeDialog.AdyenErrorOnFinalizeRechargeDialogListener> {

    public static final String FROM_ADYEN_ERROR = "FROM_ADYEN_ERROR";
    public static final String ORDER_NUM = "ORDER_NUM";
    public static final String AMOUNT = "AMOUNT";
    public static final String TAG = XPayErrorDialog.class.getSimpleName();


    /**
     * These fields are kept in the saved instance state and restored when the dialog is rebuilt
     * through the no-argument constructor.
     */
    public Double amount;
    public String orderNum;

    public AdyenErrorOnFinalizeDialog() {
        setCancelable(false);
    }

    /**
     * Either value may be null; both are stored as given and handed back unchanged in onReportOk.
     */
    public static AdyenErrorOnFinalizeDialog getInstance(AdyenErrorOnFinalizeRechargeDialogListener listener, Double amount, String orderNum) {
        AdyenErrorOnFinalizeDialog dialog = new AdyenErrorOnFinalizeDialog();
        dialog.setListener(listener);
        dialog.setAmount(amount);
        dialog.setOrderNum(orderNum);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restoring happens first, so the OK button reports the saved values instead of the null
        // defaults of a recreated fragment. On first creation savedInstanceState is null and the
        // values set by getInstance stay in place.
        if (savedInstanceState != null) {
            // AMOUNT is stored as a Serializable, so it comes back as an Object and needs the
            // Double cast; a missing entry gives null.
            amount = (Double) savedInstanceState.getSerializable(AMOUNT);
            orderNum = savedInstanceState.getString(ORDER_NUM);
        }

            getSavedStateRegistry.RemoteActionCompatParcelizer builder = new getSavedStateRegistry.RemoteActionCompatParcelizer(getActivity(), R.style.AlertDialogTheme);

            onBackPressed.read params = builder.EncrypterException;
            // This plain title is replaced a few lines below, where the styled title is written to
            // the same field.
            params.getLifecycle = params.RemoteActionCompatParcelizer.getText(R.string.notice_dialog_title);

            // title
            SpannableStringBuilder title = InvalidArgumentException.read(R.string.notice_dialog_title, getContext());
            builder.EncrypterException.getLifecycle = title;

        // message
        SpannableStringBuilder message = InvalidArgumentException.write(R.string.xpay_payment_rejected, getContext());
        builder.EncrypterException.RatingCompat = message;

        DialogInterface.OnClickListener cancelListener = (dialog, id) -> {
            AdyenErrorOnFinalizeRechargeDialogListener listener = getListener();

            if (listener != null)
                listener.onReportCancel();
        };
        // negative button
        onBackPressed.read cancelParams = builder.EncrypterException;
        cancelParams.ParcelableVolumeInfo = cancelParams.RemoteActionCompatParcelizer.getText(R.string.cancel);
        builder.EncrypterException.MediaSessionCompat$QueueItem = cancelListener;


        // Reads amount and orderNum when clicked, not when the dialog is built, so values changed
        // later through the setters are the ones reported.
        DialogInterface.OnClickListener okListener = (dialog, id) -> {
            AdyenErrorOnFinalizeRechargeDialogListener listener = getListener();

            if (listener != null)
                listener.onReportOk(amount, orderNum);
        };
        // positive button
        onBackPressed.read okParams = builder.EncrypterException;
        okParams.getActivityResultRegistry = okParams.RemoteActionCompatParcelizer.getText(R.string.ok);
        builder.EncrypterException.getOnBackPressedDispatcher = okListener;

        // not cancelable
        builder.EncrypterException.IconCompatParcelizer = false;

        return builder.write();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable keeps the boxed Double, null included, which is the form the cast in
        // onCreateDialog expects.
        outState.putSerializable(AMOUNT, amount);
        outState.putString(ORDER_NUM, orderNum);
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    @Override
    public void show(setOnScrollListener fragmentManager, String tag) {
        try {
            // add this dialog with the given tag and commit
            canRestoreState transaction = new LinearLayoutManager(fragmentManager);
            transaction.EncrypterException(0, this, tag, 1);

            transaction.read();
        } catch (IllegalStateException ignored) {
        }
    }

    public interface AdyenErrorOnFinalizeRechargeDialogListener {
        void onReportOk(Double amount, String orderNum);

        void onReportCancel();
    }


    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }
}
