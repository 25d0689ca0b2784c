/*
 * Shows report choices through a ListAdapter. The owner hands over lists with submitList, and
 * DiffCallback works out the changes instead of the owner calling notify methods. A tap passes the
 * bound item to the constructor's lambda.
 */
package com.renrafen.vending.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.model.SelectReportItem

/**
 * The kinds of report the user can open, each with its icon (when it has one), title and
 * subtitle; a tap hands the item to onItemClick.
 */
class SelectReportAdapter(private val onItemClick: (SelectReportItem) -> Unit) :
    ListAdapter<SelectReportItem, SelectReportAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_select_report, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // The icon is set only when the item has one, and the view is hidden otherwise, so a
        // recycled row never shows a stale icon.
        item.icon?.let { holder.icon.setImageResource(it) }
        holder.icon.visibility = if (item.icon != null) View.VISIBLE else View.GONE
        holder.title.setText(item.title)
        holder.subtitle.setText(item.subtitle)
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws when the row is created if the layout lacks the id, rather than
         * leaving a null view that would fail at bind.
         */
        val icon: ImageView = ViewCompat.requireViewById(view, R.id.reportIcon)
        val title: TextView = ViewCompat.requireViewById(view, R.id.reportTitleTxt)
        val subtitle: TextView = ViewCompat.requireViewById(view, R.id.reportSubtitleTxt)
    }

    class DiffCallback : DiffUtil.ItemCallback<SelectReportItem>() {
        /**
         * The item's type is its identity. Two items with the same type but different titles count
         * as one item whose content changed, so only that row is rebound.
         */
        override fun areItemsTheSame(oldItem: SelectReportItem, newItem: SelectReportItem) = oldItem.type == newItem.type

        /**
         * The content is unchanged only when equals says the items are equal.
         */
        override fun areContentsTheSame(oldItem: SelectReportItem, newItem: SelectReportItem) = oldItem == newItem
    }
}
