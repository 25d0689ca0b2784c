/*
 * Binds a list of free-vend rows into a RecyclerView. Each row's layout is inflated with the
 * activity, its icon is loaded through WidgetUtil, and its name and count are written into text
 * views. The adapter reads positions and size straight from the list reference it was given.
 * Changes to that list show on screen only after the owner notifies the adapter.
 */
package com.renrafen.vending.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.model.singlerow.SingleFreeVendWalletListRow;
import com.renrafen.vending.util.WidgetUtil;

import java.util.List;

/**
 * The free vends of the wallet, one row per machine type: its icon, its name and how many are
 * left.
 */
public class FreeVendWalletListAdapter extends RecyclerView.Adapter<FreeVendWalletListAdapter.ViewHolder> {

    private final Activity mActivity;
    private final List<SingleFreeVendWalletListRow> mValues;

    /**
     * Keeps the list itself, not a copy. The activity both inflates the rows and is passed to
     * WidgetUtil when the icon is set.
     */
    public FreeVendWalletListAdapter(Activity activity, List<SingleFreeVendWalletListRow> items) {
        mActivity = activity;
        mValues = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.list_item_free_vend_wallet, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SingleFreeVendWalletListRow row = mValues.get(position);
        WidgetUtil.setFreeVendWalletPicture(row.getIcon(), holder.mIcon, mActivity);
        holder.mName.setText(row.getName());
        // The count goes through String.valueOf so the row shows the count itself, for example
        // "3", instead of setText(int) treating the number as a string resource id.
        holder.mNumber.setText(String.valueOf(row.getNumber()));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the three views once per inflated row, so each rebind of a recycled row skips the
     * layout search.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mName;
        final TextView mNumber;

        ViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.freeVendIcon);
            mName = view.findViewById(R.id.freeVendName);
            mNumber = view.findViewById(R.id.freeVendNumber);
        }
    }
}
