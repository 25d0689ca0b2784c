/*
 * Shows transaction-history items in two row layouts, a detail row and a QR-scan row, and diffs
 * list updates with DiffCallback. The item's class picks the view type, and the view type picks
 * which binding to inflate and which holder to build. Binding checks the holder and item classes
 * again before calling bind. The click callback given to the adapter is passed to every holder it
 * creates.
 */
package com.renrafen.vending.ui.automatic_reports.product_dispensing.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.renrafen.vending.databinding.HolderTransactionDetailItemBinding
import com.renrafen.vending.databinding.HolderTransactionQrcodeScanItemBinding
import com.renrafen.vending.ui.automatic_reports.product_dispensing.model.TransactionDetailModel
import com.renrafen.vending.ui.fridge_incorrect_charge.models.QrCodeScanTagModel
import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel

class TransactionDetailAdapter(private val itemClick: (BaseTransactionHistoryModel) -> Unit) :
    ListAdapter<BaseTransactionHistoryModel, RecyclerView.ViewHolder>(
        DiffCallback()
    ) {

    /**
     * Any item that is neither a detail model nor a QR model, such as a header, still gets the
     * detail layout.
     */
    override fun getItemViewType(position: Int) = when (getItem(position)) {
        is TransactionDetailModel -> BODY
        is QrCodeScanTagModel -> QR
        else -> BODY
    }

    companion object {
        /**
         * These values serve only as view-type ids, so the only requirement is that the two
         * differ.
         */
        private const val BODY = 0x380
        private const val QR = 0x560
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        BODY -> {
            val binding = HolderTransactionDetailItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            TransactionDetailVH(binding, itemClick)
        }
        QR -> {
            val binding = HolderTransactionQrcodeScanItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            QrTagScanVH(binding, itemClick)
        }
        else -> {
            val binding = HolderTransactionDetailItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            TransactionDetailVH(binding, itemClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (holder) {
            is TransactionDetailVH -> {
                // A detail holder can be given some other item, because getItemViewType allows
                // that, and in that case the holder is not bound at all.
                if (item is TransactionDetailModel) {
                    holder.bind(item)
                }
            }
            is QrTagScanVH -> {
                if (item is QrCodeScanTagModel) {
                    holder.bind(item)
                }
            }
            else -> {}
        }
    }
}
