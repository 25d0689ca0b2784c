/*
 * Holds one transaction-detail row (title, check state, product tag, image URL, price, session
 * token) and lets it be written to and rebuilt from a Parcel. writeToParcel and
 * Creator.createFromParcel must stay in lockstep. Fields are written in a fixed order that differs
 * from the constructor order, and each nullable Boolean or Long is preceded by a 1/0 presence
 * flag. The companion object supplies both CREATOR and a DiffUtil callback based on data-class
 * equality.
 */
package com.renrafen.vending.ui.automatic_reports.product_dispensing.model

import android.os.Parcel
import android.os.Parcelable

import androidx.recyclerview.widget.DiffUtil

import com.renrafen.vending.ui.transaction_history.models.BaseTransactionHistoryModel

import java.math.BigDecimal

data class TransactionDetailModel(
    val ticketIssueId:String,
    var title: String,
    var isFridgeReport: Boolean = false,
    var isChecked: Boolean? = false,
    val isNoteMandatory: Boolean = false,
    var productTag: String? = null,
    var productImageUrl: String? = null,
    var productPrice: BigDecimal? = null,
    var sessionToken: Long? = null,
    var isFromScan: Boolean = false
) : BaseTransactionHistoryModel(), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(ticketIssueId)
            writeString(title)
            writeInt(if (isNoteMandatory) 1 else 0)
            // The let block ends in writeInt, which returns Unit, so the elvis branch runs only
            // when isChecked is null: false writes 1 then 0, true writes 1 then 1, and null writes
            // just 0.
            isChecked?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: writeInt(0)
            writeInt(if (isFridgeReport) 1 else 0)
            writeString(productTag)
            writeString(productImageUrl)
            // BigDecimal is Serializable and may be null here; the reader casts the value back to
            // BigDecimal?.
            writeSerializable(productPrice)
            sessionToken?.let {
                writeInt(1)
                writeLong(it)
            } ?: writeInt(0)
            writeInt(if (isFromScan) 1 else 0)
        }
    }

    class Creator : Parcelable.Creator<TransactionDetailModel> {
        override fun createFromParcel(parcel: Parcel): TransactionDetailModel {
            return with(parcel) {
                val ticketIssueId = readString()
                val title = readString()
                val isNoteMandatory = readInt() != 0
                // This must mirror the writer's order: isNoteMandatory, then the flagged
                // isChecked, then isFridgeReport. Reading in constructor order instead would shift
                // every later field.
                val isChecked = if (readInt() != 0) readInt() != 0 else null
                val isFridgeReport = readInt() != 0
                val productTag = readString()
                val productImageUrl = readString()
                val productPrice = readSerializable() as BigDecimal?
                val sessionToken = if (readInt() != 0) readLong() else null
                val isFromScan = readInt() != 0
                TransactionDetailModel(
                    ticketIssueId!!,
                    title!!,
                    isFridgeReport,
                    isChecked,
                    isNoteMandatory,
                    productTag,
                    productImageUrl,
                    productPrice,
                    sessionToken,
                    isFromScan
                )
            }
        }

        override fun newArray(size: Int): Array<TransactionDetailModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object DiffCallback : DiffUtil.ItemCallback<TransactionDetailModel>() {
        @JvmField
        val CREATOR: Parcelable.Creator<TransactionDetailModel> = Creator()

        override fun areItemsTheSame(oldItem: TransactionDetailModel, newItem: TransactionDetailModel): Boolean {
            // Data-class equality covers every constructor property, vars included, so toggling
            // isChecked changes identity. BigDecimal equality also counts scale, so a price of 1.0
            // and one of 1.00 are not equal.
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: TransactionDetailModel, newItem: TransactionDetailModel): Boolean {
            return oldItem == newItem
        }
    }
}
