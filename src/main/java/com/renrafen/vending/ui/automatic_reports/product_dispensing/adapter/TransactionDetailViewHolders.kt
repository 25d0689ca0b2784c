/*
 * Two RecyclerView holders for the report's product list. Each keeps the item it last bound and
 * sets one click listener at creation, which hands that item to the callback the adapter supplies.
 * One draws a product row, framed and ticked while its isChecked is true. The other draws the row
 * that opens a tag scan.
 */
package com.renrafen.vending.ui.automatic_reports.product_dispensing.adapter

import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.databinding.HolderTransactionDetailItemBinding
import com.renrafen.vending.databinding.HolderTransactionQrcodeScanItemBinding
import com.renrafen.vending.ui.automatic_reports.product_dispensing.model.TransactionDetailModel
import com.renrafen.vending.ui.fridge_incorrect_charge.models.QrCodeScanTagModel
import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel
import com.renrafen.vending.util.toFormattedAmount

/** A product the report may be about: its name and price, checked or not; a tap hands it to the screen. */
class TransactionDetailVH(
    private val binding: HolderTransactionDetailItemBinding,
    itemClick: (BaseTransactionHistoryModel) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Set by bind. bind must run before the row can be tapped, because the listener reads this
     * field.
     */
    private lateinit var item: TransactionDetailModel

    init {
        binding.root.setOnClickListener { itemClick(item) }
    }

    fun bind(item: TransactionDetailModel) {
        this.item = item
        // A null isChecked counts as unchecked, so the row gets the white frame and the unticked
        // icon.
        val checked = item.isChecked == true
        binding.mainContainer.setBackgroundResource(if (checked) R.drawable.bordered_primary_bg else R.drawable.bordered_white_bg)
        binding.checkBtn.setImageResource(if (checked) R.drawable.mp_check_ok_dark else R.drawable.mp_check_ko_dark)
        binding.itemTitle.text = item.title
        // A null price sets null text, so the price view shows nothing.
        binding.itemPrice.text = item.productPrice?.toFormattedAmount()
    }
}

/** The row that opens the scan of a product's tag. */
class QrTagScanVH(
    private val binding: HolderTransactionQrcodeScanItemBinding,
    itemClick: (BaseTransactionHistoryModel) -> Unit
) : RecyclerView.ViewHolder(binding.root) {

    private lateinit var item: QrCodeScanTagModel

    init {
        binding.root.setOnClickListener { itemClick(item) }
    }

    fun bind(item: QrCodeScanTagModel) {
        this.item = item
        // A title of 0 is not a string resource, so the layout's scan title is left as it stands.
        if (item.title != 0) binding.scanTitle.setText(item.title)
    }
}
