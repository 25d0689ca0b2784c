/*
 * Builder collects the title and message resource ids in a Bundle and the listener in a field,
 * then build sets them on a new non-cancelable dialog. onCreateDialog adds a CheckBox below the
 * message. Each change of the box and the OK press call the listener only if one is set, so the
 * dialog also works without one.
 */
package com.renrafen.vending.ui.widget.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renrafen.vending.R;

/**
 * A notice shown before an online recharge, with a "don't show again" box. The listener hears of
 * every change of the box and of the OK.
 */
public class NoticeNotificationCreditDialog extends GenericAppDialog<NoticeNotificationCreditDialog.NoticeNotificationCreditListener> {

    public static final String TAG = NoticeNotificationCreditDialog.class.getSimpleName();

    private static final String TITLE_RES = "TITLE_RES";
    private static final String MESSAGE_RES = "MESSAGE_RES";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created in onCreateDialog, so a recreated dialog starts with the box unchecked; nothing
        // here sets it from a stored preference.
        CheckBox dontShowAgain = new CheckBox(requireContext());
        dontShowAgain.setText(R.string.dont_show_again);
        // Fires on each toggle, not only at OK: checking then unchecking the box calls
        // onNotShowAgainSwitchChange twice, with true and then false.
        dontShowAgain.setOnCheckedChangeListener((box, checked) -> {
            if (getListener() != null) {
                getListener().onNotShowAgainSwitchChange(checked);
            }
        });
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getInt(TITLE_RES))
                .setMessage(requireArguments().getInt(MESSAGE_RES))
                .setView(dontShowAgain)
                .setPositiveButton(R.string.ok, (d, i) -> {
                    if (getListener() != null) {
                        getListener().onOkFromNotificationCredit();
                    }
                })
                .create();
    }

    @Override
    protected boolean isListenerOptional() {
        return true;
    }

    public interface NoticeNotificationCreditListener {

        void onNotShowAgainSwitchChange(boolean isChecked);

        void onOkFromNotificationCredit();
    }

    public static class Builder {

        private final Bundle args = new Bundle();
        private NoticeNotificationCreditListener listener;

        public Builder titleRes(int titleRes) {
            args.putInt(TITLE_RES, titleRes);
            return this;
        }

        public Builder messageRes(int messageRes) {
            args.putInt(MESSAGE_RES, messageRes);
            return this;
        }

        public Builder listener(NoticeNotificationCreditListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Set titleRes and messageRes before build: onCreateDialog reads both with getInt, which
         * returns 0 for a missing key.
         */
        public NoticeNotificationCreditDialog build() {
            NoticeNotificationCreditDialog dialog = new NoticeNotificationCreditDialog();
            dialog.setArguments(args);
            dialog.setListener(listener);
            dialog.setCancelable(false);
            return dialog;
        }
    }
}
