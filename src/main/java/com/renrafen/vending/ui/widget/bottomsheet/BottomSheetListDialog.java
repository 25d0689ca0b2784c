/*
 * Builds one bottom sheet in the constructor, with a title taken from a string resource and a
 * vertical list, and shows it with whichever adapter the caller passes. Both show methods set the
 * adapter of the same list, so each call replaces the rows of the previous one, and the sheet can
 * be shown again after it closes.
 */
package com.renrafen.vending.ui.widget.bottomsheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renrafen.vending.R;
import com.renrafen.vending.ui.adapter.MultiWalletSheetAdapter;
import com.renrafen.vending.ui.adapter.SheetItemsListAdapter;

/**
 * A bottom sheet with a title and a list (the wallets to choose from). The listener hears when the
 * sheet closes, however it is closed.
 */
public class BottomSheetListDialog {

    private final BottomSheetDialog dialog;
    private final RecyclerView list;

    public BottomSheetListDialog(Context context, int titleRes, OnBottomSheetListDialogListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.bottomsheet_list, null);
        ((TextView) view.findViewById(R.id.bottomSheetTitleTxt)).setText(titleRes);
        list = view.findViewById(R.id.bottomSheetList);
        list.setLayoutManager(new LinearLayoutManager(context));
        dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        // Runs on every close, whether through dismiss() or by the user; listener is called with
        // no check, so a null listener makes the first close throw.
        dialog.setOnDismissListener(d -> listener.onDismiss());
    }

    public void show(SheetItemsListAdapter adapter) {
        list.setAdapter(adapter);
        dialog.show();
    }

    public void showMultiWallet(MultiWalletSheetAdapter adapter) {
        list.setAdapter(adapter);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface OnBottomSheetListDialogListener {

        void onDismiss();
    }
}
