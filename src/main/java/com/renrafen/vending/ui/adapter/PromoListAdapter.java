package com.renrafen.vending.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.model.singlerow.SingleRowPromo;

import java.util.List;

/**
 * The promo list: each promo with its title, description and expiry; promos that are not active
 * are shown faded. A tap runs the row's own click listener. The list is kept as passed, so the
 * owner changes it and notifies the adapter.
 */
public class PromoListAdapter extends RecyclerView.Adapter<PromoListAdapter.ViewHolder> {

    private final Context mContext;
    private final List<SingleRowPromo> mValues;

    public PromoListAdapter(Context context, List<SingleRowPromo> items) {
        mContext = context;
        mValues = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_promo, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SingleRowPromo promo = mValues.get(position);
        holder.mTitle.setText(promo.getPromoTitle());
        holder.mDescription.setText(promo.getPromoDescription());
        holder.mExpire.setText(promo.getPromoExpireTime());
        holder.itemView.setAlpha(promo.getPromoActive() ? 1f : 0.5f);
        holder.itemView.setOnClickListener(promo.getClickListener());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mDescription;
        final TextView mExpire;

        ViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.promoTitleTxt);
            mDescription = view.findViewById(R.id.promoDescriptionTxt);
            mExpire = view.findViewById(R.id.promoExpireTxt);
        }
    }
}
