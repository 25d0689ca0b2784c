/*
 * Lets the user pick one of the entries of R.array.sex_array in a single-choice list and reports
 * the pick when it is confirmed. onCreateDialog reads the current value from the "sex" argument
 * and checks the matching row. Each click on row 0 or 1 stores that row's text in sexSelected.
 * Confirm calls onSelected and Cancel calls onCancel with this dialog, and the listener can read
 * getSexSelected from it. The value is taken from the arguments on every creation, so a value set
 * through setSexSelected is replaced when the dialog is built.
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

public class SexEditProfileDialog extends AppDialog<SexEditProfileDialog.SelectSexDialogListener> {

    public static final String TAG = SexEditProfileDialog.class.getSimpleName();
    private static SexEditProfileDialog instance;

    private CharSequence sexSelected;

    public SexEditProfileDialog() {
        setCancelable(false);
    }

    /**
     * instance is private and nothing in this class assigns it, so each call returns a new dialog.
     */
    public static SexEditProfileDialog getInstance() {
        if (instance == null) {
            return new SexEditProfileDialog();
        }

        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Requires an arguments bundle on the fragment, since getArguments() returns null
        // otherwise; a missing "sex" key yields null, and then index stays -1.
        sexSelected = getArguments().getString("sex");

        String[] items = getResources().getStringArray(R.array.sex_array);
        // Row to check: -1 for a null or empty value, 0 when the value equals items[0] ignoring
        // case, otherwise 1. For example, the first array entry written in other letter case gives
        // 0, and any other non-empty text gives 1 even if it matches no entry.
        int index = -1;

        if (sexSelected != null && !sexSelected.toString().isEmpty()) {
            if (sexSelected.toString().equalsIgnoreCase(items[0].toString())) {
                    index = 0;
                } else {
                    index = 1;
                }

        }

        getSavedStateRegistry.RemoteActionCompatParcelizer builder = new getSavedStateRegistry.RemoteActionCompatParcelizer(getActivity(), 2132017171);
        SpannableStringBuilder title = InvalidArgumentException.read(R.string.sexDialogTitle, getContext());
        builder.EncrypterException.getLifecycle = title;

        // single choice list with the current selection checked
        onBackPressed.read itemsParams = builder.EncrypterException;
        itemsParams.MediaControllerCompat$MediaControllerImplApi21$ExtraBinderRequestResultReceiver = items;
        itemsParams.addContentView = (dialog, which) -> {

            // Only rows 0 and 1 update the selection. The value is stored on click, so pressing
            // Cancel afterwards still leaves the last clicked row in sexSelected.
            switch (which) {
                case 0:
                    sexSelected = items[0];
                    break;
                case 1:
                    sexSelected = items[1];
                    break;
            }
        };
        itemsParams.EncrypterException = index;
        itemsParams.MediaBrowserCompat$SearchResultReceiver = true;

        // positive button
        onBackPressed.read okParams = builder.EncrypterException;
        okParams.getActivityResultRegistry = okParams.RemoteActionCompatParcelizer.getText(R.string.generic_confirm_button);
        // The listener reads the choice through getSexSelected. If no row was tapped, it still
        // holds the argument value, which may be null or empty.
        builder.EncrypterException.getOnBackPressedDispatcher = (dialog, which) -> getListener().onSelected(SexEditProfileDialog.this);

        // negative button
        onBackPressed.read cancelParams = builder.EncrypterException;
        cancelParams.ParcelableVolumeInfo = cancelParams.RemoteActionCompatParcelizer.getText(R.string.generic_cancel_button);
        builder.EncrypterException.MediaSessionCompat$QueueItem = ((dialog, which) -> getListener().onCancel(SexEditProfileDialog.this));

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

    public CharSequence getSexSelected() {
        return sexSelected;
    }

    /**
     * A value set here is overwritten when onCreateDialog reads the "sex" argument.
     */
    public void setSexSelected(String sex) {
        sexSelected = sex;
    }

    @Override
    protected boolean isListenerOptional() {
        return false;
    }

    public interface SelectSexDialogListener {

        void onSelected(SexEditProfileDialog dialogCompat);

        void onCancel(SexEditProfileDialog dialogCompat);
    }
}
