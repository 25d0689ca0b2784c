/*
 * Renders section headers and notification rows together in one RecyclerView. getItemViewType
 * picks the kind from each element's runtime class, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder then branches on the holder it receives and casts the element to match,
 * so these three methods must agree on which class goes with which holder. Headers show a string
 * resource. Notifications show an optional chip, title, description, formatted date and the row's
 * listener.
 */
package com.renrafen.vending.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renrafen.vending.R;
import com.renrafen.vending.model.singlerow.BaseSingleRowNotification;
import com.renrafen.vending.model.singlerow.NotificationHeaderModel;
import com.renrafen.vending.model.singlerow.SingleRowNotification;
import com.renrafen.vending.util.FormatUtil;

import java.util.List;

/**
 * The notification list: section headers and notifications, each notification with its label,
 * title, text and date. A tap runs the row's own click listener, if it has one. The list is kept
 * as passed, so the owner changes it and notifies the adapter.
 */
public class NotificationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the view type codes. Every element that is not a NotificationHeaderModel gets
     * TYPE_NOTIFICATION and is later cast to SingleRowNotification, so the list must hold only
     * those two classes.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NOTIFICATION = 1;

    private final Context mContext;
    private final List<BaseSingleRowNotification> mValues;

    public NotificationListAdapter(Context context, List<BaseSingleRowNotification> items) {
        mContext = context;
        mValues = items;
    }

    /**
     * Returns the element at the given position with no bounds check of its own. An index outside
     * the list throws from List.get.
     */
    public BaseSingleRowNotification getValueAt(int position) {
        return mValues.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mValues.get(position) instanceof NotificationHeaderModel ? TYPE_HEADER : TYPE_NOTIFICATION;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated with the parent's context. mContext is used only to format dates.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.list_item_notification_header, parent, false));
        }
        return new NotificationViewHolder(inflater.inflate(R.layout.list_item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BaseSingleRowNotification row = mValues.get(position);
        // The holder, not the element, picks the branch. The holder was created for this
        // position's view type, so the header cast holds as long as the list is not changed
        // without notifying the adapter.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).mHeader.setText(((NotificationHeaderModel) row).getHeaderTextRes());
            return;
        }
        SingleRowNotification notification = (SingleRowNotification) row;
        NotificationViewHolder view = (NotificationViewHolder) holder;
        view.mChip.setText(notification.getChipText());
        // The chip is hidden only when its text is null. Setting visibility on each bind stops a
        // recycled row from keeping the previous chip.
        view.mChip.setVisibility(notification.getChipText() != null ? View.VISIBLE : View.GONE);
        view.mTitle.setText(notification.getHeaderText());
        view.mDescription.setText(notification.getTextDescription());
        // A null registration time clears the date, so a recycled row does not keep the old one.
        // Otherwise the time is formatted with mContext.
        view.mDate.setText(notification.getRegTime() != null ? FormatUtil.smallDateFromTimeInMillis(notification.getRegTime(), mContext) : null);
        view.itemView.setOnClickListener(notification.getClickListener());
        // setOnClickListener marks the view clickable even when the listener is null. Clickability
        // is therefore reset afterwards to match whether a listener exists, and this call must
        // come after setOnClickListener.
        view.itemView.setClickable(notification.getClickListener() != null);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView mHeader;

        HeaderViewHolder(View view) {
            super(view);
            mHeader = view.findViewById(R.id.notificationHeaderTxt);
        }
    }

    static class NotificationViewHolder extends RecyclerView.ViewHolder {
        final TextView mChip;
        final TextView mTitle;
        final TextView mDescription;
        final TextView mDate;

        NotificationViewHolder(View view) {
            super(view);
            mChip = view.findViewById(R.id.notificationChipTxt);
            mTitle = view.findViewById(R.id.notificationTitleTxt);
            mDescription = view.findViewById(R.id.notificationDescriptionTxt);
            mDate = view.findViewById(R.id.notificationDateTxt);
        }
    }

    /** Bus event telling that the promo offered by a notification was refused. */
    public static class PromoRefusedEvent {
    }
}
