/*
 * Shows a transaction history list that mixes three kinds of rows: section headers, report cards
 * and ordinary transaction cards. getItemViewType maps each element's runtime type to a view type
 * code, onCreateViewHolder inflates the matching binding and holder for that code, and
 * onBindViewHolder binds an element only when the holder has the matching class. Both card holders
 * pass the model they last bound to itemClick when tapped, while header rows have no click
 * listener. ListAdapter diffs each submitted list with DiffCallback, which compares items by
 * equality.
 */
package com.renrafen.vending.ui.transaction_history.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renrafen.vending.R
import com.renrafen.vending.databinding.HolderTransactionCardItemBinding
import com.renrafen.vending.databinding.HolderTransactionHeaderItemBinding
import com.renrafen.vending.databinding.HolderTransactionReportCardItemBinding
import com.renrafen.vending.model.dto.TransactionModel
import com.renrafen.vending.ui.automatic_reports.product_dispensing.model.TransactionReportsModel
import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel
import com.renrafen.vending.ui.transaction_history.models.TransactionHeaderModel
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.toFormattedAmount
import com.renrafen.vending.util.images.CoilUtil
import java.math.BigDecimal

/**
 * itemClick receives the bound model of a tapped transaction or report card; the adapter stores no
 * selection state of its own.
 */
class TransactionAdapter(
    private val itemClick: (BaseTransactionHistoryModel) -> Unit
) : ListAdapter<BaseTransactionHistoryModel, RecyclerView.ViewHolder>(DiffCallback()) {

    /**
     * The three codes only need to differ from each other, because getItemViewType produces them
     * and onCreateViewHolder reads them back.
     */
    companion object {
        private const val HEADER = 0x23
        private const val BODY = 0x380
        private const val BODY_REPORTS = 0x420
    }

    /**
     * Headers and reports are checked by type, and everything else falls to BODY, so any element
     * that is neither of those two gets an ordinary transaction card layout.
     */
    override fun getItemViewType(position: Int): Int = when (currentList[position]) {
        is TransactionHeaderModel -> HEADER
        is TransactionReportsModel -> BODY_REPORTS
        else -> BODY
    }

    /**
     * Each binding is inflated with attachToRoot false because RecyclerView attaches item views
     * itself; any code other than HEADER or BODY_REPORTS builds a TransactionVH.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            HEADER -> {
                val binding = HolderTransactionHeaderItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                TransactionHeaderVH(binding)
            }
            BODY_REPORTS -> {
                val binding = HolderTransactionReportCardItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                TransactionReportsVH(binding,itemClick)
            }
            else -> {
                val binding = HolderTransactionCardItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                TransactionVH(binding,itemClick)
            }
        }
    }

    /**
     * The holder checks guard against a mismatch between element and holder: if one occurs,
     * nothing is bound and the row keeps what its recycled view last showed.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(val currentItemElement = currentList[position]){
            is TransactionHeaderModel -> {
                if (holder is TransactionHeaderVH)
                    holder.bind(currentItemElement)
            }
            is TransactionReportsModel -> {
                if (holder is TransactionReportsVH)
                    holder.bind(currentItemElement)
            }
            is TransactionModel -> {
                if (holder is TransactionVH)
                    holder.bind(currentItemElement)
            }
        }
    }

    class TransactionHeaderVH(private val binding: HolderTransactionHeaderItemBinding) : RecyclerView.ViewHolder(binding.root){
        fun bind(transactionHeader: TransactionHeaderModel) {
            binding.headerText.text = transactionHeader.transactionHeaderText
        }
    }

    /**
     * Accepting a (TransactionModel) -> Unit lets the adapter pass its
     * (BaseTransactionHistoryModel) -> Unit callback, since a function over the base type also
     * takes the subtype.
     */
    class TransactionVH(
        private val binding: HolderTransactionCardItemBinding,
        itemClick: (TransactionModel) -> Unit
    ) : RecyclerView.ViewHolder(binding.root){

        /**
         * Set on every bind so that a click reports the model currently shown, not the one present
         * when the holder was created.
         */
        private lateinit var transactionItem : TransactionModel

        /**
         * The listener is registered once per holder rather than per bind, so recycling the holder
         * never stacks listeners.
         */
        init {
            binding.root.setOnClickListener {
                itemClick(transactionItem)
            }
        }

        fun bind(transactionModel: TransactionModel) {
            transactionItem = transactionModel
            CoilUtil.loadImageAsSvg(
                context = binding.root.context,
                imageView = binding.transactionImage,
                url = transactionModel.url,
                placeHolder = R.drawable.mp_notification_placeholder_primary_color
            )
            // The number row appears only when both purchases and purchaseNumber are present;
            // otherwise it is hidden explicitly so a recycled row cannot keep an earlier number.
            if(transactionModel.purchases != null && transactionModel.purchaseNumber != null){
                handleTransactionNumber(
                    transNum = transactionModel.purchaseNumber,
                    status = transactionModel.status
                )
            } else {
                binding.transactionNumber.visibility = View.GONE
            }
            binding.transactionTitle.text = transactionModel.title
            // A null time leaves the text null, which a TextView shows as empty.
            binding.receiveTime.text = transactionModel.time?.let { setTransactionTime(it) }
            if(transactionModel.amountCharged != null) {
                binding.itemPrice.text = BigDecimal(transactionModel.amountCharged.toDouble()).toFormattedAmount()
            } else {
                binding.itemPrice.text = BigDecimal(transactionModel.amount).toFormattedAmount()
            }
            // A present chip is shown and styled; without one the message view is hidden, again
            // resetting recycled state.
            if(transactionModel.chip != null) {
                handleChips(
                    chipMessage = transactionModel.chip,
                    status = transactionModel.status,
                    remainingAmount = transactionModel.remainingAmount
                )
            } else if (transactionModel.chip != null && (transactionModel.purchases?.size ?: 0) <= 2) {
                // leave the message as it is
            } else {
                binding.itemMessage.isVisible = false
            }
        }

        private fun setTransactionTime(receiveTime : Long): String {
            return FormatUtil.timeFromEpoch(receiveTime, binding.root.context).toString()
        }

        /**
         * Only the status "DENIED" hides the number; null or any other status shows it, so
         * purchaseNumber 3 shows as "3".
         */
        private fun handleTransactionNumber(transNum : Int, status: String?){
            if(status == null){
                binding.transactionNumber.visibility = View.VISIBLE
                binding.itemAmount.text = transNum.toString()
            } else if(status == "DENIED"){
                binding.transactionNumber.visibility = View.GONE
            } else {
                binding.transactionNumber.visibility = View.VISIBLE
                binding.itemAmount.text = transNum.toString()
            }
        }

        /**
         * Red styling is used only for "DENIED"; every other status, including null, gets the
         * yellow background and text color.
         */
        private fun handleChips(chipMessage : String, status: String?, remainingAmount: Double?){
            binding.itemMessage.text = chipMessage
            binding.itemMessage.isVisible = true
            if (status == "DENIED") {
                binding.itemMessage.setBackgroundResource(R.drawable.round_red)
                binding.itemMessage.setTextColor(binding.itemMessage.resources.getColor(R.color.red_error))
            } else if (status != "DENIED") {
                binding.itemMessage.setBackgroundResource(R.drawable.round_yellow)
                binding.itemMessage.setTextColor(binding.itemMessage.resources.getColor(R.color.yellow))
            } else if(status == null && (remainingAmount != null)){
                binding.itemMessage.setBackgroundResource(R.drawable.round_yellow)
                binding.itemMessage.setTextColor(binding.itemMessage.resources.getColor(R.color.yellow))
            }
        }
    }

    class TransactionReportsVH(
        private val binding: HolderTransactionReportCardItemBinding,
        itemClick: (BaseTransactionHistoryModel) -> Unit
    ) : RecyclerView.ViewHolder(binding.root){

        /**
         * Assigned in bind and read by the click listener, so a tap reports the report currently
         * displayed.
         */
        private lateinit var transactionItem : TransactionReportsModel

        init {
            binding.root.setOnClickListener {
                itemClick(transactionItem)
            }
        }

        /**
         * Non-fridge reports show the check button, with a primary border and an ok icon when
         * isChecked is true and a white border and a ko icon otherwise; fridge reports hide the
         * button and always use the white border.
         */
        fun bind(transactionModel: TransactionReportsModel) {
            this.transactionItem = transactionModel
            if(!this.transactionItem.isFridgeReport) {
                binding.checkBtn.visibility = View.VISIBLE
                if (!this.transactionItem.isChecked) {
                    binding.mainContainer.setBackgroundResource(R.drawable.bordered_white_bg)
                    binding.checkBtn.setImageResource(R.drawable.mp_check_ko_dark)
                } else {
                    binding.mainContainer.setBackgroundResource(R.drawable.bordered_primary_bg)
                    binding.checkBtn.setImageResource(R.drawable.mp_check_ok_dark)
                }
                // Non-fridge titles always append the serial, so title "Cooler" with serial "12"
                // reads "Cooler - 12".
                binding.transactionTitle.text = this.transactionItem.transactionTitle + " - " +
                    this.transactionItem.transactionSerialNumberVm
            } else {
                // Fridge titles append " - serial" only when a serial exists and otherwise use the
                // title alone.
                binding.transactionTitle.text = if(this.transactionItem.transactionSerialNumberVm == null) {
                    this.transactionItem.transactionTitle.toString()
                } else this.transactionItem.transactionTitle + " - " + this.transactionItem.transactionSerialNumberVm
                binding.mainContainer.setBackgroundResource(R.drawable.bordered_white_bg)
                binding.checkBtn.visibility = View.GONE
            }

            CoilUtil.loadImageAsSvg(
                context = binding.root.context,
                imageView = binding.transactionImage,
                url = this.transactionItem.transactionIconUrl,
                placeHolder = R.drawable.mp_notification_placeholder_primary_color
            )
            // Report cards never show the number row.
            binding.transactionNumber.visibility = View.GONE
            binding.receiveTime.text = this.transactionItem.transactionTime?.let { setTransactionTime(it) }
            // Non-fridge reports show any non-null amount, including zero.
            if(!this.transactionItem.isFridgeReport) {
                this.transactionItem.transactionAmount?.let {
                    binding.itemPrice.visibility = View.VISIBLE
                    binding.itemPrice.text = it.toFormattedAmount()
                }
            } else {
                this.transactionItem.transactionAmount?.let {
                    // compareTo ignores scale, so an amount of 0.00 counts as zero here and hides
                    // the price, which equals would not do because it also compares scale.
                    if(it.compareTo(BigDecimal.ZERO) == 0)
                        binding.itemPrice.visibility = View.GONE
                    else {
                        binding.itemPrice.visibility = View.VISIBLE
                        binding.itemPrice.text = it.toFormattedAmount()
                    }
                }
            }
        }

        private fun setTransactionTime(receiveTime : Long): String {
            return FormatUtil.timeFromEpoch(receiveTime, binding.root.context).toString()
        }

        private fun handleTransactionNumber(transNum : Int, status: String?){
            if(status == null){
                binding.transactionNumber.visibility = View.VISIBLE
                binding.itemAmount.text = transNum.toString()
            } else if(status == "DENIED"){
                binding.transactionNumber.visibility = View.GONE
            } else {
                binding.transactionNumber.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Both callbacks use the same equality test, so an item counts as the same item only when it
     * is fully equal.
     */
    class DiffCallback : DiffUtil.ItemCallback<BaseTransactionHistoryModel>() {

        /**
         * Only a pair of two transactions or two headers can match; a pair of reports or a mixed
         * pair yields false, so such rows are treated as removed and inserted.
         */
        override fun areItemsTheSame(
            oldItem: BaseTransactionHistoryModel,
            newItem: BaseTransactionHistoryModel
        ): Boolean = when {
            oldItem is TransactionModel && newItem is TransactionModel -> oldItem == newItem
            oldItem is TransactionHeaderModel && newItem is TransactionHeaderModel -> oldItem == newItem
            else -> false
        }

        /**
         * Any change to an item's fields already makes areItemsTheSame false, so this method
         * decides nothing beyond it.
         */
        override fun areContentsTheSame(
            oldItem: BaseTransactionHistoryModel,
            newItem: BaseTransactionHistoryModel
        ): Boolean = when {
            oldItem is TransactionModel && newItem is TransactionModel -> oldItem == newItem
            oldItem is TransactionHeaderModel && newItem is TransactionHeaderModel -> oldItem == newItem
            else -> false
        }
    }
}
