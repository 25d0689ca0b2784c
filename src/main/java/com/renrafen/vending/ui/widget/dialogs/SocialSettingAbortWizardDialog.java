/*
 * Shows a non-cancelable two-button confirmation dialog and reports the user's choice to a
 * listener. A caller may set a message before the dialog is created. onCreateDialog uses that
 * message as the body, or falls back to a fixed string resource, and puts a fixed title above it.
 * The submit button calls onSubmit and the cancel button calls onCancel, each passing this dialog
 * so one listener can tell instances apart. show adds the dialog through a transaction on the
 * given manager and gives up silently if that throws IllegalStateException.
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

public class SocialSettingAbortWizardDialog extends AppDialog<SocialSettingAbortWizardDialog.SocialSettingAbortWizardDialogListener> {

    public static final String TAG = SocialSettingAbortWizardDialog.class.getSimpleName();

    public static final String GIFT_SETTING_ABORT = "GIFT_SETTING_ABORT";

    /**
     * Optional body text. Null or empty means the default message resource is used, and it only
     * takes effect if set before onCreateDialog runs.
     */
    private String message;

    public SocialSettingAbortWizardDialog() {
        // Non-cancelable, so back press or an outside touch cannot close it and the user has to
        // pick one of the two buttons.
        this.setCancelable(false);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void show(setOnScrollListener manager, String tag) {
        try {

            canRestoreState ft = new LinearLayoutManager(manager);
            ft.EncrypterException(0, this, tag, 1);
            ft.read();

        } catch (IllegalStateException ise) {
            // the state may already be saved; the dialog is then simply not shown
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getSavedStateRegistry.RemoteActionCompatParcelizer builder = new getSavedStateRegistry.RemoteActionCompatParcelizer(getActivity(), 2132017165);
        SpannableStringBuilder title = InvalidArgumentException.read(R.string.gift_setting_abort_wizard_title, getContext());
        builder.EncrypterException.getLifecycle = title;

        // Example: calling setMessage("") and never calling setMessage both take the else branch
        // and show the default resource text.
        if (message != null && !message.isEmpty()) {
            SpannableStringBuilder body = InvalidArgumentException.write(message, getContext());
            builder.EncrypterException.RatingCompat = body;
        } else {
            SpannableStringBuilder body = InvalidArgumentException.write(R.string.social_setting_abort_wizard_message, getContext());
            builder.EncrypterException.RatingCompat = body;
        }

        // Each click handler looks up the listener when the click happens, not when the dialog is
        // built.
        DialogInterface.OnClickListener confirmDismissAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                getListener().onSubmit(SocialSettingAbortWizardDialog.this);
            }
        };
        onBackPressed.read alertParams = builder.EncrypterException;
        alertParams.getActivityResultRegistry = alertParams.RemoteActionCompatParcelizer.getText(R.string.giftSettingSubmit);
        onBackPressed.read alertParams1 = builder.EncrypterException;
        alertParams1.getOnBackPressedDispatcher = confirmDismissAction;
        DialogInterface.OnClickListener cancelDismissAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                getListener().onCancel(SocialSettingAbortWizardDialog.this);
            }
        };
        onBackPressed.read alertParams2 = builder.EncrypterException;
        alertParams2.ParcelableVolumeInfo = alertParams2.RemoteActionCompatParcelizer.getText(R.string.giftSettingCancel);
        onBackPressed.read alertParams3 = builder.EncrypterException;
        alertParams3.MediaSessionCompat$QueueItem = cancelDismissAction;
        builder.EncrypterException.IconCompatParcelizer = false;
        return builder.write();
    }

    /**
     * Marks the listener as required, since both buttons call getListener() without a null check.
     */
    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface SocialSettingAbortWizardDialogListener {

        void onSubmit(SocialSettingAbortWizardDialog dialog);

        void onCancel(SocialSettingAbortWizardDialog dialog);
    }
}
