/*
 * Robolectric builds the application before the test runs, so the test checks that startup stored
 * that same instance as appContext and set startCheckEnv.
 */
package com.renrafen.vending

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmartVendingApplicationTest {
    @Test
    fun onCreateSetsUpTheApplicationContext() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, SmartVendingApplication.appContext)
        assertNotNull(SmartVendingApplication.startCheckEnv)
    }
}
