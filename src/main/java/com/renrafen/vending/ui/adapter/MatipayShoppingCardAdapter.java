/*
 * Shows shop cards in a RecyclerView, one row each. Every row has a preview picture loaded through
 * WidgetUtil and a price followed by the currency symbol. What a tap does comes entirely from the
 * card objects, since each bind copies the card's listener onto the whole row view.
 */
package com.renrafen.vending.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.model.singlerow.SingleIdeaShoppingCard;
import com.renrafen.vending.util.WidgetUtil;

import java.util.List;

/**
 * The products of the shop's catalogue: picture and price; a tap runs the card's own click
 * listener. The list is kept as passed, so the owner changes it and notifies the adapter.
 */
public class MatipayShoppingCardAdapter extends RecyclerView.Adapter<MatipayShoppingCardAdapter.ViewHolder> {

    private final Context mContext;
    private final List<SingleIdeaShoppingCard> mValues;

    public MatipayShoppingCardAdapter(Context context, List<SingleIdeaShoppingCard> items) {
        mContext = context;
        mValues = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.list_item_idea_shopping, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SingleIdeaShoppingCard card = mValues.get(position);
        WidgetUtil.setIdeaShoppingCardPreviewPicture(card.getCardUrl(), holder.mPicture, mContext);
        // The price is formatted with two decimals in the default locale, and the symbol is
        // appended with no space. For example, 4.5 becomes "4.50", or "4,50" where the locale uses
        // a decimal comma, followed directly by the symbol string.
        holder.mPrice.setText(String.format("%.2f", card.getCardPrice()) + WidgetUtil.getCurrencySymbolAsString(card.getCardCurrency()));
        // The listener is set on every bind because row views are recycled. A card with a null
        // listener clears the one left by the previous card.
        holder.itemView.setOnClickListener(card.getCardOnClickListener());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mPicture;
        final TextView mPrice;

        ViewHolder(View view) {
            super(view);
            mPicture = view.findViewById(R.id.cardPicture);
            mPrice = view.findViewById(R.id.cardPrice);
        }
    }
}
