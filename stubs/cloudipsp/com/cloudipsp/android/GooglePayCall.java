/* Stand-in for the Cloudipsp SDK's pending Google Pay call (see Cloudipsp), kept in saved state. */
package com.cloudipsp.android;

import android.os.Parcel;
import android.os.Parcelable;

public class GooglePayCall implements Parcelable {
    public static final Creator<GooglePayCall> CREATOR = new Creator<GooglePayCall>() {
        @Override
        public GooglePayCall createFromParcel(Parcel in) {
            return new GooglePayCall();
        }

        @Override
        public GooglePayCall[] newArray(int size) {
            return new GooglePayCall[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
