/*
 * Maps boolean UI states to color resource IDs or alpha multipliers that callers pass on to
 * drawing code.
 */
package com.renrafen.vending.ui.common_composable.graphics_util

import com.renrafen.vending.R

object GraphicsUtil {

    fun getColorBasedOnButtonState(isEnabled: Boolean) : Int {
        return if (isEnabled) {
            R.color.colorPrimary
        } else {
            R.color.semiGrey
        }
    }

    /**
     * The first value is the primary color and the second its dark variant. When disabled, both
     * switch to their "40" resources.
     */
    fun getColorListBasedOnButtonState(isEnabled: Boolean): Pair<Int, Int> {
        return if (isEnabled) {
            Pair(R.color.colorPrimary, R.color.colorPrimaryDark)
        } else {
            Pair(R.color.colorPrimary40, R.color.colorPrimaryDark40)
        }
    }

    /**
     * Only an explicit true dims to 0.5. Both false and null give full opacity.
     */
    fun setAlphaIfExpired(isExpired: Boolean?): Float {
        return if (isExpired == true) {
            0.5f
        } else {
            1f
        }
    }

    fun setAlphaIfEnabled(isEnabled: Boolean): Float {
        return if (isEnabled) {
            1f
        } else {
            0.6f
        }
    }
}
