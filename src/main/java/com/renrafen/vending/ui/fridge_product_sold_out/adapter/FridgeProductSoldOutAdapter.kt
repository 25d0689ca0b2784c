/*
 * Shows fridge products in a RecyclerView list, each row drawing a checked or unchecked look, an
 * image, a title, a formatted price and an optional category colour tag. ListAdapter diffs new
 * lists with FridgeProductItem.DiffCallback, onCreateViewHolder inflates a row and hands it the
 * click callback, and onBindViewHolder passes the item at each position to bind. Tapping a row
 * passes the item last bound to that holder to itemClick.
 */
package com.renrafen.vending.ui.fridge_product_sold_out.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.databinding.HolderFridgeTransactionItemBinding
import com.renrafen.vending.ui.common_composable.product_tag.ProductColorCard
import com.renrafen.vending.ui.fridge.models.FridgeProductItem
import com.renrafen.vending.util.images.CoilUtil
import com.renrafen.vending.util.toFormattedAmount

class FridgeProductSoldOutAdapter(private val itemClick:(FridgeProductItem)->Unit): ListAdapter<FridgeProductItem, FridgeProductSoldOutAdapter.FridgeProductSoldOutVH>(
    FridgeProductItem.DiffCallback) {

    class FridgeProductSoldOutVH(private val binding: HolderFridgeTransactionItemBinding, itemClick:(FridgeProductItem)->Unit): RecyclerView.ViewHolder(binding.root) {
        /**
         * Set on each bind and read by the row's click listener, so a tap always reports the item
         * the recycled holder shows at that moment.
         */
        private lateinit var item: FridgeProductItem
        init {
            binding.root.setOnClickListener {
                itemClick(item)
            }
            binding.checkBtn.apply {
                tag = "mp_check_ko_dark"
            }

            binding.root.setOnClickListener {
                itemClick(item)
            }
        }

        fun bind(item: FridgeProductItem){
            this.item = item
            item.isChecked.apply {
                // Only an explicit false gets the white border and the "ko" icon; true and null
                // both fall to the else branch and get the primary border and the "ok" icon. The
                // tag string is kept in step with the icon on each bind.
                if(this == false){
                    binding.mainContainer.setBackgroundResource(R.drawable.bordered_white_bg)
                    binding.checkBtn.apply {
                        setImageResource(R.drawable.mp_check_ko_dark)
                        tag = "mp_check_ko_dark"
                    }
                }else{
                    binding.mainContainer.setBackgroundResource(R.drawable.bordered_primary_bg)
                    binding.checkBtn.apply {
                        setImageResource(R.drawable.mp_check_ok_dark)
                        tag = "mp_check_ok_dark"
                    }
                }
            }


            // These views are made visible again on every bind, since a recycled holder keeps
            // whatever visibility an earlier bind left.
            binding.iconImg.isVisible = true
            binding.view.isVisible = true
            binding.priceTxt.isVisible = true
            // A null price gives a null text, so the price view shows empty rather than a stale
            // amount from a reused row.
            binding.priceTxt.text = item.prodPrice?.toFormattedAmount()
            CoilUtil.loadImageAsSvg(binding.root.context, binding.iconImg, item.fridgeProductImgUrl, R.drawable.mp_product_placeholder)
            binding.transactionTitle.text = item.title

            // parseColor accepts forms like "#RRGGBB" or "#AARRGGBB". A null, empty or
            // unparseable colour hides the tag.
            val categoryColor = try {
                item.fridgeProdCategoryColor?.takeIf { it.isNotEmpty() }?.let { android.graphics.Color.parseColor(it) }
            } catch (e: IllegalArgumentException) {
                null
            }
            if (categoryColor != null) {
                binding.colorTag.apply {
                    isVisible = true
                    setContent {
                        ProductColorCard(hexColor = categoryColor)
                    }
                }
            }else{
                binding.colorTag.apply {
                    // The Compose content is cleared before hiding, so a recycled row does not
                    // keep the previous item's ProductColorCard.
                    setContent {
                    }
                    isVisible = false
                }
            }
        }
    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FridgeProductSoldOutVH {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        return FridgeProductSoldOutVH(HolderFridgeTransactionItemBinding
            .inflate(LayoutInflater.from(parent.context),
                parent, false),
            itemClick
        )
    }

    override fun onBindViewHolder(holder: FridgeProductSoldOutVH, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }
}
