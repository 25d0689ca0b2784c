package com.renrafen.vending.ui.permissions

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.renrafen.vending.R
import com.renrafen.vending.ui.activity.BaseActivity
import com.renrafen.vending.ui.utils.setPlainScreen
import com.renrafen.vending.util.os.SettingsHelper

/**
 * Asks, in turn, for what the report screens check before looking for vending machines: the
 * location permissions (and from Android 12 the nearby-devices ones, BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT), Bluetooth on and the location services on. It then finishes with RESULT_OK
 * when all of them are given, RESULT_CANCELED otherwise.
 */
class PermissionsActivity : BaseActivity() {

    private val permissionsRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { askBluetooth() }

    private val bluetoothRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { askLocationServices() }

    private val locationServicesRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { finishWithResult() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPlainScreen(R.string.screen_permissions)
        // A recreated screen gets the pending request's answer through its callback.
        if (savedInstanceState == null) {
            val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions += listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            }
            permissionsRequest.launch(permissions.toTypedArray())
        }
    }

    private fun askBluetooth() {
        // Without an adapter there is nothing to switch on; from Android 12 switching it on needs
        // BLUETOOTH_CONNECT.
        val adapter = bluetoothAdapter()
        if (adapter != null && !adapter.isEnabled &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(Manifest.permission.BLUETOOTH_CONNECT))
        ) {
            bluetoothRequest.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } else {
            askLocationServices()
        }
    }

    private fun askLocationServices() {
        if (SettingsHelper.getLocationMode(this) == Settings.Secure.LOCATION_MODE_OFF) {
            locationServicesRequest.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } else {
            finishWithResult()
        }
    }

    // The same checks as the callers make, read again after the user's answers.
    private fun finishWithResult() {
        val ready = isGranted(Manifest.permission.ACCESS_FINE_LOCATION) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(Manifest.permission.BLUETOOTH_SCAN)) &&
                bluetoothAdapter()?.isEnabled == true &&
                SettingsHelper.getLocationMode(this) != Settings.Secure.LOCATION_MODE_OFF
        setResult(if (ready) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        finish()
    }

    private fun bluetoothAdapter(): BluetoothAdapter? =
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}
