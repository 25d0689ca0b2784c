package com.renrafen.vending.util.network.models

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal

/**
 * A product sold in a fridge session, as the report of a wrong charge lists it (its "productList"
 * argument) and sends the checked ones: the receipt builds it from its items, the report from the
 * session's purchases; isChecked follows the user's choice, isFromScan a product added by its tag.
 */
data class FridgeSoldProducts(
    val productTag: String?,
    val productDes: String?,
    val productImgUrl: String?,
    val productPrice: BigDecimal?,
    val transactionId: String?,
    val sessionToken: Long?,
    val bleAddress: String? = null,
    var isChecked: Boolean = false,
    val isFromScan: Boolean = false
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productTag)
        dest.writeString(productDes)
        dest.writeString(productImgUrl)
        dest.writeSerializable(productPrice)
        dest.writeString(transactionId)
        dest.writeValue(sessionToken)
        dest.writeString(bleAddress)
        dest.writeInt(if (isChecked) 1 else 0)
        dest.writeInt(if (isFromScan) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<FridgeSoldProducts> {
        override fun createFromParcel(parcel: Parcel) = FridgeSoldProducts(
            parcel.readString(), parcel.readString(), parcel.readString(), parcel.readSerializable() as BigDecimal?,
            parcel.readString(), parcel.readValue(Long::class.java.classLoader) as Long?, parcel.readString(),
            parcel.readInt() != 0, parcel.readInt() != 0
        )

        override fun newArray(size: Int) = arrayOfNulls<FridgeSoldProducts>(size)
    }
}
