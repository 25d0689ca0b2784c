package com.renrafen.vending.ui.widget.bottomsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renrafen.vending.databinding.BottomsheetSupportedPaymentMethodsBinding;
import com.renrafen.vending.model.dto.SupportedPaymentMethods;

/**
 * Lets the user pay with a card or with Google Pay. A choice closes the sheet and hands the
 * method's name (a SupportedPaymentMethods name) to the listener; onCancel runs when the user
 * closes the sheet without choosing.
 */
public class SupportedPaymentMethodsBottomSheet {

    private final BottomSheetDialog dialog;

    public SupportedPaymentMethodsBottomSheet(Context context, OnPaymentMethodSelectedListener listener, DialogInterface.OnCancelListener onCancel) {
        BottomsheetSupportedPaymentMethodsBinding binding = BottomsheetSupportedPaymentMethodsBinding.inflate(LayoutInflater.from(context));
        dialog = new BottomSheetDialog(context);
        dialog.setContentView(binding.getRoot());
        dialog.setOnCancelListener(onCancel);
        binding.fabAddNew.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onPaymentMethodSelected(SupportedPaymentMethods.CREDIT_CARD.name());
        });
        binding.gpayButton.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onPaymentMethodSelected(SupportedPaymentMethods.GPAY.name());
        });
    }

    public void show() {
        dialog.show();
    }

    public interface OnPaymentMethodSelectedListener {

        void onPaymentMethodSelected(String selected);
    }
}
