/*
 * Lists RowItems in a bottom sheet, one line of text per row. The ViewHolder and label() are
 * package-visible so MultiWalletSheetAdapter can build identical rows with its own listener type.
 */
package com.renrafen.vending.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.model.singlerow.RowItem;
import com.renrafen.vending.model.singlerow.WalletRowItem;

import java.util.List;

/**
 * The rows of a bottom-sheet list (the wallets to choose from); a tap hands the row to the
 * listener.
 */
public class SheetItemsListAdapter extends RecyclerView.Adapter<SheetItemsListAdapter.ViewHolder> {

    private final List<RowItem> mValues;
    private final OnSheetItemClickListener mListener;

    public SheetItemsListAdapter(List<RowItem> items, OnSheetItemClickListener listener) {
        mValues = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated with the parent RecyclerView's context.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sheet, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RowItem item = mValues.get(position);
        holder.mText.setText(label(item));
        // Each bind creates a new lambda that captures this position's item. The listener is
        // called with no null check, so it must be non-null by the time a row is tapped.
        holder.itemView.setOnClickListener(v -> mListener.onSheetItemClick(item));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /** The text a row shows: a wallet's name. */
    static String label(RowItem item) {
        // Any other RowItem falls back to String.valueOf, which gives its toString, or "null" for
        // a null element.
        return item instanceof WalletRowItem ? ((WalletRowItem) item).getWalletName() : String.valueOf(item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mText;

        ViewHolder(View view) {
            super(view);
            mText = view.findViewById(R.id.sheetItemTxt);
        }
    }

    /**
     * The interface has a single method, so Java callers can pass a lambda.
     */
    public interface OnSheetItemClickListener {

        void onSheetItemClick(RowItem item);
    }
}
