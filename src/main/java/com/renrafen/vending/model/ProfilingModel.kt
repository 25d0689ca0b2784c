/*
 * Holds three nullable consent flags that Gson reads from JSON and that Android parcels carry
 * between components. writeToParcel and createFromParcel must handle the flags in the same fixed
 * order, and each flag becomes a presence int followed by a value int.
 */
package com.renrafen.vending.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ProfilingModel(
    @SerializedName("firstProfiling") var promotionalNoProfilingCommunication: Boolean?,
    @SerializedName("secondProfiling") var promotionalCommunication: Boolean?,
    @SerializedName("thirdProfiling") var dataTransfer: Boolean?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A present flag writes 1 and then its value, so true gives 1,1 and false gives 1,0. A
        // null flag writes only 0, so a record takes 3 to 6 ints.
        promotionalNoProfilingCommunication?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)

        promotionalCommunication?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)

        dataTransfer?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)
    }

    companion object CREATOR : Parcelable.Creator<ProfilingModel> {
        override fun createFromParcel(parcel: Parcel): ProfilingModel {
            // The reads follow the write order. The presence int decides whether a second int is
            // read, so a null flag uses up one int and the next flag starts right after it.
            return ProfilingModel(
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ProfilingModel?> {
            return arrayOfNulls(size)
        }
    }
}
