/*
 * Carries one navigation argument, a welfare service profile id, between screens. It converts the
 * id to and from a Bundle or a SavedStateHandle under the same key. When the key is absent,
 * reading falls back to 0, which matches the constructor default, so writing an instance and
 * reading it back gives an equal instance.
 */
package com.renrafen.vending.ui.additional_services.common.controlled_vends

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class ControlledVendsFragmentArgs(
    val welfareServiceProfileId: Int = 0
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // This key string must match the one read in fromBundle and fromSavedStateHandle; if only
        // one side changes, reads find no key and quietly return the default 0.
        result.putInt("welfareServiceProfileId", this.welfareServiceProfileId)
        return result
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("welfareServiceProfileId", this.welfareServiceProfileId)
        return result
    }

    companion object {
        @Suppress("UNUSED_EXPRESSION")
        @JvmStatic
        fun fromBundle(bundle: Bundle): ControlledVendsFragmentArgs {
            // The class loader is set before any value is read from the bundle.
            bundle.classLoader = ControlledVendsFragmentArgs::class.java.classLoader
            val __welfareServiceProfileId : Int
            if (bundle.containsKey("welfareServiceProfileId")) {
                __welfareServiceProfileId = bundle.getInt("welfareServiceProfileId")
            } else {
                // A missing key gives 0, the same as the constructor default, so the caller cannot
                // tell an explicit 0 from an absent argument.
                __welfareServiceProfileId = 0
            }
            return ControlledVendsFragmentArgs(__welfareServiceProfileId)
        }

        @Suppress("UNUSED_EXPRESSION")
        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                ControlledVendsFragmentArgs {
            val __welfareServiceProfileId : Int?
            if (savedStateHandle.contains("welfareServiceProfileId")) {
                __welfareServiceProfileId = savedStateHandle["welfareServiceProfileId"]
                // A key that is present but holds null is rejected with an exception, while a key
                // that is missing falls back to 0.
                if (__welfareServiceProfileId == null) {
                    throw IllegalArgumentException("Argument \"welfareServiceProfileId\" of type integer does not support null values")
                }
            } else {
                __welfareServiceProfileId = 0
            }
            return ControlledVendsFragmentArgs(__welfareServiceProfileId)
        }
    }
}
