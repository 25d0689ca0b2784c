/*
 * Asks whether to recharge the current wallet, offering either to confirm with the selected credit
 * or to change wallet. Callers pass the credit and a flag through the setters before showing the
 * dialog. The positive button hands creditSelected to confirm, and the negative button hands
 * showDialog to changeWalletOnRecharge. Both values are read when a button is clicked.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.matipay.vending.R;

import java.math.BigDecimal;

import o.InvalidArgumentException;
import o.LinearLayoutManager;
import o.canRestoreState;
import o.createParcelable;
import o.getSavedStateRegistry;
import o.onBackPressed;
import o.setOnScrollListener;

public class RechargeOnCurrentWalletDialog extends AppDialog<RechargeOnCurrentWalletDialog.RechargeOnCurrentWalletDialogListener> {

    public static final String TAG = RechargeOnCurrentWalletDialog.class.getSimpleName();

    /**
     * Neither field is written to saved state here, so a dialog recreated through the no-argument
     * constructor has creditSelected null and showDialog false unless the setters run again.
     */
    private BigDecimal creditSelected;
    private boolean showDialog;

    public RechargeOnCurrentWalletDialog() {
        setCancelable(false);
    }

    public void setCreditSelected(BigDecimal creditSelected) {
        this.creditSelected = creditSelected;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            getSavedStateRegistry.RemoteActionCompatParcelizer builder = new getSavedStateRegistry.RemoteActionCompatParcelizer(getActivity(), R.style.AlertDialogTheme);

            // title
            SpannableStringBuilder title = InvalidArgumentException.read(R.string.notice_dialog_title, getContext());
            builder.EncrypterException.getLifecycle = title;

        // message
        SpannableStringBuilder message = InvalidArgumentException.write(getString(R.string.confirm_recharge_on_current_wallet_message, createParcelable.MediaBrowserCompat$CustomActionResultReceiver()), getContext());
        builder.EncrypterException.RatingCompat = message;

        // positive button
        onBackPressed.read okParams = builder.EncrypterException;
        okParams.getActivityResultRegistry = okParams.RemoteActionCompatParcelizer.getText(R.string.confirm_recharge_on_current_wallet_ok);
        // Passes creditSelected as it is when clicked, null if setCreditSelected was never called,
        // and calls getListener() without a null check.
        builder.EncrypterException.getOnBackPressedDispatcher = (d, i) -> getListener().confirm(creditSelected);

        // negative button
        onBackPressed.read changeParams = builder.EncrypterException;
        changeParams.ParcelableVolumeInfo = changeParams.RemoteActionCompatParcelizer.getText(R.string.confirm_recharge_on_current_wallet_confirm);
        // Passes the flag as last set through setShowDialog, false if it was never set.
        builder.EncrypterException.MediaSessionCompat$QueueItem = (dialogInterface, i) -> getListener()
                .changeWalletOnRecharge(showDialog);

        // cancelable
        builder.EncrypterException.IconCompatParcelizer = true;

        return builder.write();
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

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface RechargeOnCurrentWalletDialogListener {

        void confirm(BigDecimal creditSelected);

        void changeWalletOnRecharge(boolean showDialog);
    }
}
