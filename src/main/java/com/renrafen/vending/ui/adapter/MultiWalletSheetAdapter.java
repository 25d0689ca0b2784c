/*
 * Lists RowItems for the multi-wallet choice sheet. It reuses SheetItemsListAdapter's ViewHolder
 * and label(), so both sheets inflate the same layout and show the same text per row. It differs
 * from that adapter only in its generic listener interface and the optional context used for
 * inflating.
 */
package com.renrafen.vending.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.model.singlerow.RowItem;

import java.util.List;

/**
 * The wallets of the multi-wallet choice sheet; a tap hands the row to the listener. The rows are
 * inflated in the given context, or in the list's own when none is given.
 */
public class MultiWalletSheetAdapter extends RecyclerView.Adapter<SheetItemsListAdapter.ViewHolder> {

    private final List<RowItem> mValues;
    private final MultiWalletClickListener<RowItem> mListener;
    private final Context mContext;

    public MultiWalletSheetAdapter(List<RowItem> items, MultiWalletClickListener<RowItem> listener) {
        // Passes a null context, so onCreateViewHolder falls back to the parent RecyclerView's
        // context for every row.
        this(items, listener, null);
    }

    public MultiWalletSheetAdapter(List<RowItem> items, MultiWalletClickListener<RowItem> listener, Context context) {
        mValues = items;
        mListener = listener;
        mContext = context;
    }

    @NonNull
    @Override
    public SheetItemsListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a given context lets the rows take that context's theme rather than the
        // list's.
        Context context = mContext != null ? mContext : parent.getContext();
        return new SheetItemsListAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_sheet, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SheetItemsListAdapter.ViewHolder holder, int position) {
        RowItem item = mValues.get(position);
        holder.mText.setText(SheetItemsListAdapter.label(item));
        // The lambda captures the item bound at this moment. A recycled row therefore reports its
        // new item once it has been rebound.
        holder.itemView.setOnClickListener(v -> mListener.onSheetItemClick(item));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The interface is generic over RowItem subtypes, but this adapter only ever uses it with
     * RowItem itself.
     */
    public interface MultiWalletClickListener<T extends RowItem> {

        void onSheetItemClick(T item);
    }
}
