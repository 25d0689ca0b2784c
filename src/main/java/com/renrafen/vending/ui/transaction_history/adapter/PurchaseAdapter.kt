/*
 * Lists a purchase's products with name and formatted price. The list is replaced wholesale by
 * submitItems, which does not notify the RecyclerView, so the caller must call a notify method
 * after submitting.
 */
package com.renrafen.vending.ui.transaction_history.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.ui.transaction_history.models.PurchaseModel
import com.renrafen.vending.util.toFormattedAmount
import java.math.BigDecimal

/** The products of a purchase in its detail: name and price; the caller notifies the changes. */
class PurchaseAdapter : RecyclerView.Adapter<PurchaseAdapter.PurchaseVH>() {

    private var items: List<PurchaseModel> = emptyList()

    /**
     * Only swaps the reference; rows refresh after the caller notifies the adapter.
     */
    fun submitItems(list: List<PurchaseModel>) {
        items = list
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseVH =
        PurchaseVH(LayoutInflater.from(parent.context).inflate(R.layout.holder_purchase_item, parent, false))

    override fun onBindViewHolder(holder: PurchaseVH, position: Int) {
        holder.name.text = items[position].productDes
        // The amount goes through BigDecimal before formatting, so toFormattedAmount sees an exact
        // decimal.
        holder.price.text = BigDecimal(items[position].productAmount).toFormattedAmount()
    }

    class PurchaseVH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws if holder_purchase_item lacks either id.
         */
        val name: TextView = ViewCompat.requireViewById(view, R.id.productName)
        val price: TextView = ViewCompat.requireViewById(view, R.id.productPrice)
    }
}
