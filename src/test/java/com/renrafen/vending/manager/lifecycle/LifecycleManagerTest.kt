/*
 * Checks that LifecycleManager, taken for the running application, follows a Robolectric
 * activity's lifecycle. After setup, the built activity is current and the app is in the
 * foreground. After pause and stop, the app counts as in the background but the same activity is
 * still current.
 */
package com.renrafen.vending.manager.lifecycle

import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import com.renrafen.vending.SmartVendingApplication
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleManagerTest {

    @Test
    fun theApplicationTracksTheCurrentActivityAndTheBackground() {
        val lifecycle = LifecycleManager.get(RuntimeEnvironment.getApplication() as SmartVendingApplication)
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()

        assertSame(controller.get(), lifecycle.getmCurrentActivity())
        assertFalse(lifecycle.isInBackground)
        // A plain AppCompatActivity is not the main page, so this flag stays false.
        assertFalse(lifecycle.isMainPageActivityVisible)

        controller.pause().stop()
        assertTrue(lifecycle.isInBackground)
        assertSame(controller.get(), lifecycle.getmCurrentActivity())
    }
}
