/*
 * Holds the XPay parameters from a checkout reply, parsed by Gson and passable between Android
 * components as a Parcelable. writeToParcel and Creator.createFromParcel must keep the same field
 * order: five strings, then the timeout.
 */
package com.renrafen.vending.util.network.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ShoppingXpayParameters(
    @SerializedName("xPayApiKey")
    val xPayApiKey: String?,
    @SerializedName("xPaySecretKey")
    val xPaySecretKey: String?,
    @SerializedName("xPayOrderNumber")
    val xPayOrderNumber: String?,
    @SerializedName("xPayContractNumber")
    val xPayContractNumber: String?,
    @SerializedName("xPayEnabledMop")
    val xPayEnabledMop: String?,
    @SerializedName("xPayTimeout")
    val xPayTimeout: Int?
) : Parcelable {
    /**
     * No file descriptors are written, so the content flags are 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(xPayApiKey)
        dest.writeString(xPaySecretKey)
        dest.writeString(xPayOrderNumber)
        dest.writeString(xPayContractNumber)
        dest.writeString(xPayEnabledMop)
        // Presence flag followed by the value, 0 alone when absent
        xPayTimeout?.let {
            dest.writeInt(1)
            dest.writeInt(it)
        } ?: run {
            dest.writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<ShoppingXpayParameters> {
        override fun createFromParcel(parcel: Parcel): ShoppingXpayParameters {
            // Reads the values back in write order, and reads the timeout only after a non-zero
            // flag: flag 1 then 30 gives 30, while flag 0 gives null.
            return ShoppingXpayParameters(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt().let { if (it == 0) null else parcel.readInt() }
            )
        }

        override fun newArray(size: Int): Array<ShoppingXpayParameters?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShoppingXpayParameters> = Creator()
    }
}
