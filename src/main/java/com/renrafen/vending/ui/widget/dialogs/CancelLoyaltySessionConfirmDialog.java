package com.renrafen.vending.ui.widget.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * The confirmation asked before the loyalty session is cancelled. LoyaltyInfoFragment asks it
 * through AlertDialogManager and, by this tag, asks nothing while a copy of it is open.
 */
public class CancelLoyaltySessionConfirmDialog extends DialogFragment {

    public static final String TAG = CancelLoyaltySessionConfirmDialog.class.getSimpleName();
}
