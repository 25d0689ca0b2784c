/*
 * Shows a non-cancelable alert with a notice title, the xpay_generic_error message and a single OK
 * button. Clicking OK looks up the listener and calls onAdyenErrorCancel on it. getInstance
 * creates the dialog and attaches the listener, and show adds it to the given fragment manager
 * under a tag.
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

public class AdyenErrorDialog extends GenericAppDialog<AdyenErrorDialog.AdyenErrorDialogListener> {

    public static final String ADYEN_ERROR_DIALOG = "ADYEN_ERROR_DIALOG";
    public static final String TAG = AdyenErrorDialog.class.getSimpleName();

    public AdyenErrorDialog() {
        setCancelable(false);
    }

    /**
     * Builds through the no-argument constructor and attaches the listener; the message text is
     * taken from xpay_generic_error when onCreateDialog builds the dialog.
     */
    public static AdyenErrorDialog getInstance (AdyenErrorDialogListener listener, String errorMssg) {
        AdyenErrorDialog dialog = new AdyenErrorDialog();
        dialog.setListener(listener);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

            getSavedStateRegistry.RemoteActionCompatParcelizer builder = new getSavedStateRegistry.RemoteActionCompatParcelizer(getActivity(), R.style.AlertDialogTheme);

            // title
            SpannableStringBuilder title = InvalidArgumentException.read(R.string.notice_dialog_title, getContext());
            builder.EncrypterException.getLifecycle = title;

        // message
        SpannableStringBuilder message = InvalidArgumentException.write(R.string.xpay_generic_error, getContext());
        builder.EncrypterException.RatingCompat = message;

        DialogInterface.OnClickListener okListener = (dialog, id) -> {
            // The listener is looked up when the button is clicked, not when the dialog is built,
            // and a null result skips the callback.
            AdyenErrorDialogListener listener = getListener();

            if (listener != null)
                listener.onAdyenErrorCancel();
        };

        // positive button
        onBackPressed.read params = builder.EncrypterException;
        params.getActivityResultRegistry = params.RemoteActionCompatParcelizer.getText(R.string.ok);
        builder.EncrypterException.getOnBackPressedDispatcher = okListener;

        // not cancelable
        builder.EncrypterException.IconCompatParcelizer = false;

        return builder.write();
    }

    @Override
    protected boolean isListenerOptional() {
        // Tells GenericAppDialog that this dialog needs a listener.
        return false;
    }

    @Override
    public void show(setOnScrollListener fragmentManager, String tag) {
        // An IllegalStateException while adding or committing is dropped, so the call returns
        // without the dialog and without telling the caller.
        try {
            // add this dialog with the given tag and commit
            canRestoreState transaction = new LinearLayoutManager(fragmentManager);
            transaction.EncrypterException(0, this, tag, 1);

            transaction.read();
        } catch (IllegalStateException ignored) {
        }
    }

    public interface AdyenErrorDialogListener {

        void onAdyenErrorCancel();
    }
}
