/*
 * Checks session expiry against the current clock. It also checks the whole-window touch block
 * that ViewUtil sets and clears.
 */
package com.renrafen.vending.util

import android.app.Activity
import android.view.WindowManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OSUtilsTest {

    @Test
    fun sessionExpiresAtItsStoredInstant() {
        val context = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()

        // A minute ahead is still valid and one millisecond past is expired; no stored instant at
        // all counts as expired.
        assertFalse(OSUtils.checkTimeExpired(now + 60_000, context))
        assertTrue(OSUtils.checkTimeExpired(now - 1, context))
        assertTrue(OSUtils.checkTimeExpired(null, context))
    }

    @Test
    fun touchIsBlockedOnTheWholeScreenUntilEnabledAgain() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // `and` binds tighter than `!=` in Kotlin, so the flag is masked out before the
        // comparison.
        fun touchBlocked() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0

        ViewUtil.enableDisableTouchInView(activity, false)
        assertTrue(touchBlocked())
        // The flag must be cleared when the call returns, with no looper idling in between.
        ViewUtil.enableDisableTouchInViewOnUIThread(activity, true)
        assertFalse(touchBlocked())
    }
}
