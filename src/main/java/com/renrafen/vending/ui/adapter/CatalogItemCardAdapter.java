package com.renrafen.vending.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.model.singlerow.SingleCatalogItemCard;

import java.util.List;

/**
 * The prizes of the loyalty catalog: what each gives and the points it takes; a tap runs the
 * card's own click listener. With showLocked, prizes the user cannot unlock yet are faded (the
 * first-access screen shows them all alike: the user has no points yet). The list is kept as
 * passed, so the owner changes it and notifies the adapter.
 */
public class CatalogItemCardAdapter extends RecyclerView.Adapter<CatalogItemCardAdapter.ViewHolder> {

    private final Context mContext;
    private final List<SingleCatalogItemCard> mValues;
    private final boolean mShowLocked;

    public CatalogItemCardAdapter(Context context, List<SingleCatalogItemCard> items, boolean showLocked) {
        mContext = context;
        mValues = items;
        mShowLocked = showLocked;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_catalog_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SingleCatalogItemCard card = mValues.get(position);
        holder.mMessage.setText(card.getmCatalogItemMessage());
        holder.mPoints.setText(mContext.getString(R.string.loyalty_catalog_item_points_format, card.getmCatalogItemPointThreshold()));
        holder.itemView.setAlpha(mShowLocked && !card.ismCatalogItemUnlockable() ? 0.5f : 1f);
        holder.itemView.setOnClickListener(card.getmCatalogItemOnClickListener());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mMessage;
        final TextView mPoints;

        ViewHolder(View view) {
            super(view);
            mMessage = view.findViewById(R.id.catalogItemMessage);
            mPoints = view.findViewById(R.id.catalogItemPoints);
        }
    }
}
