/*
 * Asks the user to confirm turning off a social setting in a non-cancelable notice with two
 * buttons. The positive button calls onOk and the negative button calls onCancel on the listener,
 * and each passes this dialog instance. show adds the dialog to a fragment manager under a tag,
 * and any IllegalStateException raised there is dropped.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.matipay.vending.R;

import o.InvalidArgumentException;
import o.LinearLayoutManager;
import o.canRestoreState;
import o.getSavedStateRegistry;
import o.onBackPressed;
import o.setOnScrollListener;

public class DisableSocialSettingDialog extends AppDialog<DisableSocialSettingDialog.DisableSocialSettingDialogListener> {

    public static final String DISABLE_SOCIAL_SETTING_DIALOG = "DISABLE_SOCIAL_SETTING_DIALOG";
    public static final String TAG = DisableSocialSettingDialog.class.getSimpleName();

    /**
     * Marks the fragment non-cancelable at construction, so the setting holds even before
     * onCreateDialog runs; the builder flag below repeats it for the built dialog.
     */
    public DisableSocialSettingDialog() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
            getSavedStateRegistry.RemoteActionCompatParcelizer builder = new getSavedStateRegistry.RemoteActionCompatParcelizer(getActivity(), R.style.AlertDialogTheme);

            // title
            SpannableStringBuilder title = InvalidArgumentException.read(R.string.notice_dialog_title, getContext());
            builder.EncrypterException.getLifecycle = title;

        // message
        SpannableStringBuilder message = InvalidArgumentException.write(R.string.disable_social_setting_message, getContext());
        builder.EncrypterException.RatingCompat = message;

        // positive button
        onBackPressed.read okParams = builder.EncrypterException;
        okParams.getActivityResultRegistry = okParams.RemoteActionCompatParcelizer.getText(R.string.disable_social_setting_ok);
        // The click calls getListener() directly with no null check, so a listener must be set by
        // the time a button is pressed.
        builder.EncrypterException.getOnBackPressedDispatcher = (d, i) -> getListener().onOk(DisableSocialSettingDialog.this);

        // negative button
        onBackPressed.read cancelParams = builder.EncrypterException;
        cancelParams.ParcelableVolumeInfo = cancelParams.RemoteActionCompatParcelizer.getText(R.string.disable_social_setting_cancel);
        builder.EncrypterException.MediaSessionCompat$QueueItem = (d, i) -> getListener().onCancel(DisableSocialSettingDialog.this);

        // not cancelable
        builder.EncrypterException.IconCompatParcelizer = false;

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
        // Reports to AppDialog that this dialog requires a listener, which both button handlers
        // call without a null check.
        return false;
    }

    public interface DisableSocialSettingDialogListener {

        void onOk(DisableSocialSettingDialog dialogCompat);

        void onCancel(DisableSocialSettingDialog dialogCompat);
    }
}
