package com.renrafen.vending.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renrafen.vending.R
import com.renrafen.vending.databinding.HolderGiftCardItemBinding
import com.renrafen.vending.model.dto.ShoppingCatalogRetailerCard
import com.renrafen.vending.util.WidgetUtil

/**
 * Shows retailer gift cards as a tappable list with each retailer's name and logo, and calls
 * itemClick with the card in the tapped row. Rows come from an internal list that starts empty and
 * is replaced in full by submitItems.
 */
class GiftCardRecyclerAdapter(private val itemClick: (ShoppingCatalogRetailerCard) -> Unit)
    : RecyclerView.Adapter<GiftCardRecyclerAdapter.GiftCardVH>()
{
    private val items = ArrayList<ShoppingCatalogRetailerCard>()

    inner class GiftCardVH(private val binding: HolderGiftCardItemBinding, itemClick: (ShoppingCatalogRetailerCard) -> Unit)
        : RecyclerView.ViewHolder(binding.root)
    {
        // bind sets this before the row is shown. The click handler reads it at tap time, so a
        // reused holder reports the card it currently shows.
        lateinit var item: ShoppingCatalogRetailerCard

        init {
            binding.root.setOnClickListener {
                itemClick(item)
            }
        }

        fun bind(item: ShoppingCatalogRetailerCard) {
            this.item = item
            binding.itemTxt.text = item.retailerName
            // A non-empty URL is loaded through WidgetUtil. Otherwise the placeholder is set,
            // which also replaces any image left over from a recycled row.
            if (item.retailerImageUrl.isNotEmpty()) {
                WidgetUtil.setGiftCardPreviewPicture(item.retailerImageUrl, binding.welfareServiceIcon)
            }
            else {
                binding.welfareServiceIcon.setImageResource(R.drawable.ic_mp_giftcard_placeholder)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftCardVH {
        val binding = HolderGiftCardItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return GiftCardVH(binding, itemClick)
    }

    override fun onBindViewHolder(holder: GiftCardVH, position: Int) {

        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Copies newItems into the internal list, so later changes to the caller's list have no effect
     * here until the next call. notifyDataSetChanged then rebinds every row, because no per-item
     * diff is worked out.
     */
    fun submitItems(newItems: ArrayList<ShoppingCatalogRetailerCard>) {

        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
