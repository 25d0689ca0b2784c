/*
 * Holds the one required TransactionModel passed to the credit transaction detail screen and moves
 * it in and out of a Bundle or a SavedStateHandle under the key "transaction". When writing, the
 * declared class of TransactionModel decides the storage form: Parcelable is tried first, then
 * Serializable, and any other type throws UnsupportedOperationException. When reading, the key
 * must be present and its value non-null, or IllegalArgumentException is thrown. A value written
 * by toBundle or toSavedStateHandle can be read back by the matching from method.
 */
package com.renrafen.vending.ui.transaction_history.detail.credit_gift_donation_detail

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.renrafen.vending.model.dto.TransactionModel
import java.io.Serializable
import kotlin.jvm.JvmStatic

/**
 * The transaction is non-null, so every way of building these args has to supply a real
 * TransactionModel.
 */
data class CreditTransactionDetailFragmentArgs(
    val transaction: TransactionModel
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check runs on the declared class, not on the instance. If TransactionModel
        // implements both interfaces, the Parcelable branch wins.
        if (Parcelable::class.java.isAssignableFrom(TransactionModel::class.java)) {
            result.putParcelable("transaction", this.transaction as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TransactionModel::class.java)) {
            result.putSerializable("transaction", this.transaction as Serializable)
        } else {
            throw UnsupportedOperationException(TransactionModel::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    /**
     * Uses the same key and the same type order as toBundle, so fromSavedStateHandle can read what
     * this writes.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(TransactionModel::class.java)) {
            result.set("transaction", this.transaction as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(TransactionModel::class.java)) {
            result.set("transaction", this.transaction as Serializable)
        } else {
            throw UnsupportedOperationException(TransactionModel::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CreditTransactionDetailFragmentArgs {
            // The bundle is given this class's loader so that a parcelled TransactionModel can be
            // unmarshalled when get is called below.
            bundle.classLoader = CreditTransactionDetailFragmentArgs::class.java.classLoader
            val __transaction : TransactionModel?
            if (bundle.containsKey("transaction")) {
                if (Parcelable::class.java.isAssignableFrom(TransactionModel::class.java) ||
                        Serializable::class.java.isAssignableFrom(TransactionModel::class.java)) {
                    // bundle.get returns Any?. If a value of another type is stored under the key,
                    // this cast throws ClassCastException instead of returning null.
                    __transaction = bundle.get("transaction") as TransactionModel?
                } else {
                    throw UnsupportedOperationException(TransactionModel::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds an explicit null fails here, which is a
                // different message from the missing-key case further down.
                if (__transaction == null) {
                    throw IllegalArgumentException("Argument \"transaction\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"transaction\" is missing and does not have an android:defaultValue")
            }
            return CreditTransactionDetailFragmentArgs(__transaction)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                CreditTransactionDetailFragmentArgs {
            val __transaction : TransactionModel?
            if (savedStateHandle.contains("transaction")) {
                if (Parcelable::class.java.isAssignableFrom(TransactionModel::class.java) ||
                        Serializable::class.java.isAssignableFrom(TransactionModel::class.java)) {
                    // Reads as Any? and then casts, the same way as fromBundle. No class loader
                    // setup is needed because the handle holds objects, not a parcel.
                    __transaction = savedStateHandle.get<Any?>("transaction") as TransactionModel?
                } else {
                    throw UnsupportedOperationException(TransactionModel::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__transaction == null) {
                    throw IllegalArgumentException("Argument \"transaction\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"transaction\" is missing and does not have an android:defaultValue")
            }
            return CreditTransactionDetailFragmentArgs(__transaction)
        }
    }
}
