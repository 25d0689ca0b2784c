/*
 * Renders a fridge receipt as a list that mixes two kinds of rows: plain name-and-price rows, and
 * fridge product rows that add an image and a category colour tag. getItemViewType returns
 * FRIDGE_PRODUCT for FridgeReceiptItem.FridgeProduct entries and SIMPLE for all others.
 * onCreateViewHolder inflates the holder that matches that type, and onBindViewHolder calls the
 * bind method declared on ReceiptVH. Each holder checks the item's subtype itself, so a subtype it
 * does not handle leaves parts of the row unchanged.
 */
package com.renrafen.vending.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.renrafen.vending.R
import com.renrafen.vending.databinding.HolderReceiptFridgeProductBinding
import com.renrafen.vending.databinding.HolderReceiptItemBinding
import com.renrafen.vending.model.FridgeReceiptItem
import com.renrafen.vending.ui.common_composable.product_tag.ProductColorCard
import com.squareup.picasso.Picasso

class FridgeReceiptListAdapter(private val items : List<FridgeReceiptItem>) : RecyclerView.Adapter<FridgeReceiptListAdapter.ReceiptVH>()
{

    /**
     * Common base type that lets one adapter hold both layouts and bind either one through a
     * single call.
     */
    abstract class ReceiptVH(view: View) : RecyclerView.ViewHolder(view)
    {
        abstract fun bind(item: FridgeReceiptItem)
    }

    class ReceiptSimpleVH(private val binding: HolderReceiptItemBinding) : ReceiptVH(binding.root)
    {

        override fun bind(item: FridgeReceiptItem) {

            binding.productPriceTxt.text = item.priceText

            // Local and Remote store the name in different fields. Any other subtype keeps its
            // price text but leaves the name text as it was.
            when (item) {
                is FridgeReceiptItem.Local -> binding.productNameTxt.text = item.nameText
                is FridgeReceiptItem.Remote -> binding.productNameTxt.text = item.name
                else -> {}
            }

        }

    }

    class ReceiptFridgeProductVH(private val binding: HolderReceiptFridgeProductBinding) : ReceiptVH(binding.root)
    {

        override fun bind(item: FridgeReceiptItem) {

            // getItemViewType sends only FridgeProduct items to this holder; the check also
            // smart-casts item so the fields below can be read.
            if (item !is FridgeReceiptItem.FridgeProduct) {
                return
            }

            binding.nameTxt.text = item.name
            // Fridge product rows never show a quantity.
            binding.quantityTxt.visibility = View.GONE
            binding.priceTxt.text = item.priceText

            // A missing or empty URL sets the placeholder directly. Otherwise Picasso loads the
            // image and shows the same placeholder while loading and on failure.
            if (item.imageUrl.isNullOrEmpty()) {
                binding.iconImg.setImageResource(R.drawable.mp_product_placeholder)
            }
            else {
                Picasso.get()
                    .load(item.imageUrl)
                    .placeholder(R.drawable.mp_product_placeholder)
                    .error(R.drawable.mp_product_placeholder)
                    .into(binding.iconImg)
            }

            // Color.parseColor takes forms such as "#RRGGBB". A null, empty or unparseable colour
            // hides the tag.
            val categoryColor = try {
                item.fridgeProductCategoryColor?.takeIf { it.isNotEmpty() }?.let { Color.parseColor(it) }
            } catch (e: IllegalArgumentException) {
                null
            }
            if (categoryColor != null) {

                // Draws the parsed colour int as a colour card in the Compose-backed tag view.
                binding.colorTag.setContent {
                    categoryColor.ProductColorCard()
                }

                binding.colorTag.visibility = View.VISIBLE
            }
            else {
                // Clearing the content as well as hiding the view stops a recycled row from
                // keeping the previous product's tag.
                binding.colorTag.setContent { }
                binding.colorTag.visibility = View.GONE
            }

        }

    }

    companion object HolderType {
        private const val SIMPLE = 1
        private const val FRIDGE_PRODUCT = 2
    }

    /**
     * Must match onCreateViewHolder. For example, a Local or Remote item gets SIMPLE and is bound
     * by ReceiptSimpleVH.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is FridgeReceiptItem.FridgeProduct -> FRIDGE_PRODUCT
            else -> SIMPLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptVH {

        if (viewType == FRIDGE_PRODUCT) {
            val binding = HolderReceiptFridgeProductBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ReceiptFridgeProductVH(binding)
        }
        else {
            val binding = HolderReceiptItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ReceiptSimpleVH(binding)
        }
    }

    override fun onBindViewHolder(holder: ReceiptVH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

}
