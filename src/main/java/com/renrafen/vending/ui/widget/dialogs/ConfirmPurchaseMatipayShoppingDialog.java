package com.renrafen.vending.ui.widget.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * The confirmation of a purchase from the shop's catalogue. MatipayShoppingFragment answers its
 * buttons through OnPurchaseButtonClickedListener; nothing in the app opens it.
 */
public class ConfirmPurchaseMatipayShoppingDialog extends DialogFragment {

    public enum DismissAction {
        PURCHASE
    }

    public interface OnPurchaseButtonClickedListener {
        void onPurchaseButtonClicked(ConfirmPurchaseMatipayShoppingDialog dialog, DismissAction action);

        void onCancelButtonClicked(ConfirmPurchaseMatipayShoppingDialog dialog);
    }
}
