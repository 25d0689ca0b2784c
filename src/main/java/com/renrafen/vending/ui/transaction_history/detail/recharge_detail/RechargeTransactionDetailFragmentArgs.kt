/*
 * Carries the single required transaction argument for the recharge detail screen to and from a
 * Bundle or a SavedStateHandle under the key "transaction". The to* methods store the value as
 * Parcelable or Serializable, depending on which interface TransactionModel implements. The from*
 * factories read it back and throw IllegalArgumentException when the key is missing or holds null.
 * Writers and readers must use the same key for the value to round-trip.
 */
package com.renrafen.vending.ui.transaction_history.detail.recharge_detail

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import com.renrafen.vending.model.dto.TransactionModel
import java.io.Serializable

data class RechargeTransactionDetailFragmentArgs(
  val transaction: TransactionModel
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    // Parcelable is tested first, so a TransactionModel implementing both interfaces would be
    // stored through putParcelable.
    if (Parcelable::class.java.isAssignableFrom(TransactionModel::class.java)) {
      result.putParcelable("transaction", this.transaction as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(TransactionModel::class.java)) {
      result.putSerializable("transaction", this.transaction as Serializable)
    } else {
      // The test is on the class, not the instance, so if this branch is reached it throws for
      // every transaction alike.
      throw UnsupportedOperationException(TransactionModel::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    return result
  }

  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    // Uses the same branch order as toBundle, so both targets hold the value in the same form.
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
    fun fromBundle(bundle: Bundle): RechargeTransactionDetailFragmentArgs {
      // The class loader is set before reading so the stored TransactionModel can be restored with
      // a loader that knows this app's classes.
      bundle.classLoader = RechargeTransactionDetailFragmentArgs::class.java.classLoader
      val __transaction : TransactionModel?
      if (bundle.containsKey("transaction")) {
        if (Parcelable::class.java.isAssignableFrom(TransactionModel::class.java) ||
            Serializable::class.java.isAssignableFrom(TransactionModel::class.java)) {
          // bundle.get returns whatever was stored under the key, and the cast throws
          // ClassCastException if it is not a TransactionModel.
          __transaction = bundle.get("transaction") as TransactionModel?
        } else {
          throw UnsupportedOperationException(TransactionModel::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        // A key that is present but holds null is rejected, because the property is non-null.
        if (__transaction == null) {
          throw IllegalArgumentException("Argument \"transaction\" is marked as non-null but was passed a null value.")
        }
      } else {
        // There is no fallback value, so a missing key always throws.
        throw IllegalArgumentException("Required argument \"transaction\" is missing and does not have an android:defaultValue")
      }
      return RechargeTransactionDetailFragmentArgs(__transaction)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        RechargeTransactionDetailFragmentArgs {
      val __transaction : TransactionModel?
      if (savedStateHandle.contains("transaction")) {
        if (Parcelable::class.java.isAssignableFrom(TransactionModel::class.java) ||
            Serializable::class.java.isAssignableFrom(TransactionModel::class.java)) {
          // No class loader is set here; the value is read through the declared TransactionModel?
          // type.
          __transaction = savedStateHandle["transaction"]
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
      return RechargeTransactionDetailFragmentArgs(__transaction)
    }
  }
}
