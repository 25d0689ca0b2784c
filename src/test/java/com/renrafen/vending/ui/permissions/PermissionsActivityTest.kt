/*
 * Drives the permissions screen through a full grant under Robolectric. Bluetooth and
 * high-accuracy location are switched on, then the activity is built and set up. The permission
 * request it made is read back from its shadow and answered as granted, and the screen must then
 * finish with RESULT_OK.
 */
package com.renrafen.vending.ui.permissions

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The permissions screen the report screens open: granting what it asks returns RESULT_OK. */
@RunWith(RobolectricTestRunner::class)
class PermissionsActivityTest {

    @Test
    fun grantingThePermissionsReturnsOk() {
        val app = RuntimeEnvironment.getApplication()
        // Bluetooth and location are set before the activity is built, so both are already on when
        // it starts.
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java, Intent(app, PermissionsActivity::class.java)).setup().get()

        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(android.Manifest.permission.BLUETOOTH_SCAN))
        // The grant goes to the shadow application first and the callback follows, as after a user
        // accepts, because Robolectric shows no system dialog.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
