/*
 * Wraps an optional URL so it can travel in a Parcel. writeToParcel writes the single string, and
 * the Creator reads it back in the same order. CREATOR is a static field because Android looks it
 * up by that name.
 */
package com.renrafen.vending.model.dto

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class PagoPaPrivacyModel(
    @SerializedName("url")
    val url: String?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
    }

    class Creator : Parcelable.Creator<PagoPaPrivacyModel> {
        override fun createFromParcel(parcel: Parcel): PagoPaPrivacyModel {
            return PagoPaPrivacyModel(parcel.readString())
        }

        override fun newArray(size: Int): Array<PagoPaPrivacyModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PagoPaPrivacyModel> = Creator()
    }

}
