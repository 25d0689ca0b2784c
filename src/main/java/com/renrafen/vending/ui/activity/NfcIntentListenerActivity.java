/*
 * Base for activities that listen to NFC tags. NfcManager foreground dispatch is enabled in
 * onResume and disabled in onPause, on whatever activity the subclass returns from
 * getActivityForDispatch. It also holds the Bluetooth adapter and provides checkBluetoothStatus,
 * which can show an enable-Bluetooth dialog; this class is that dialog's listener. When Bluetooth
 * is enabled through a request started for result, doCustomActions runs as a subclass hook. The
 * location-permission and location-settings callbacks set mInitScanning to false when the user
 * declines. The settings callback opens system location settings with a request code chosen from
 * the calling screen's tag.
 */
package com.renrafen.vending.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.NfcManager;
import com.renrafen.vending.manager.transactions.RecoveryTransactionManager;
import com.renrafen.vending.persistence.dao.LogDAO;
import com.renrafen.vending.ui.widget.dialogs.EnableBluetoothDialog;
import com.renrafen.vending.ui.widget.dialogs.LocationSettingsDisabledDialog;
import com.renrafen.vending.util.os.SettingsHelper;

/**
 * Abstract activity to be extended by all activities that needs to listen to Nfc tags, and thus manager
 */
public abstract class NfcIntentListenerActivity extends BaseActivity
        implements EnableBluetoothDialog.EnableBluetoothDialogListener,
        LocationSettingsDisabledDialog.LocalizationSettingsDisabledDialogListener {
    private static final String TAG = "NfcIntentListenerActivity";

    /**
     * Request code for the Bluetooth enable request; onActivityResult matches it to run
     * doCustomActions.
     */
    private final static int ENABLE_BLUETOOTH_SETTINGS_RC = 0xFE;
    public RecoveryTransactionManager mRecoveryTransactionManager = new RecoveryTransactionManager();
    protected NfcManager mNfcManager;
    /**
     * Set to false whenever the user cancels the Bluetooth dialog, denies the location permission,
     * or ignores the location dialog raised by this class.
     */
    protected boolean mInitScanning;
    public int mNumDevicesFound;
    private BluetoothAdapter bluetoothAdapter;

    @Override
    @SuppressLint("MissingPermission")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNfcManager = new NfcManager(this);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on devices without Bluetooth, which is why every use below
        // checks bluetoothAdapter for null.
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mNfcManager) {
            mNfcManager.enableForegroundDispatch(getActivityForDispatch());
        }
    }

    @Override
    protected void onPause() {
        // Dispatch is disabled before super.onPause because NFC foreground dispatch must be turned
        // off before the activity finishes pausing.
        if (null != mNfcManager) {
            mNfcManager.disableForegroundDispatch(getActivityForDispatch());
        }
        super.onPause();
    }

    @SuppressLint("MissingPermission")
    protected boolean checkBluetoothStatus(boolean startActivityForResult) {
        // Returns true only when an adapter exists and is enabled. Otherwise it shows the enable
        // dialog, at most one at a time by tag, and returns false. The flag is handed to the
        // dialog.
        boolean isBluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        if (!isBluetoothEnabled) {
            if (getSupportFragmentManager().findFragmentByTag(EnableBluetoothDialog.TAG) == null) {
                try {
                    EnableBluetoothDialog.getInstance(startActivityForResult, this)
                            .show(getSupportFragmentManager(),
                                    EnableBluetoothDialog.TAG);
                } catch (IllegalStateException e) {
                    // show() can throw IllegalStateException after the activity's state has been
                    // saved. The exception is only printed, and the method still returns false.
                    e.printStackTrace();
                }
            }
            return false;
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    protected boolean checkBluetoothStatus() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private void requestGpsSignalUpper23Sdk() {
        // Only when location mode is off does it show the settings dialog, tagged with this
        // class's TAG. onIgnore and onSettingsClicked match that tag to stop scanning or open
        // settings.
        if (SettingsHelper.getLocationMode(this) == Settings.Secure.LOCATION_MODE_OFF) {
            if (getSupportFragmentManager().findFragmentByTag(
                    LocationSettingsDisabledDialog.TAG) == null)
                LocationSettingsDisabledDialog.newInstance(
                        R.string.location_settings_disabled_message, this, TAG).show(
                        getSupportFragmentManager(),
                        LocationSettingsDisabledDialog.TAG);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ENABLE_BLUETOOTH_SETTINGS_RC:
                // Only RESULT_OK from the Bluetooth request runs the subclass hook; cancelling
                // does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    doCustomActions();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3: {
                // For request code 3, if the first result is granted, the location mode is checked
                // next. An empty result array or a denial stops scanning.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestGpsSignalUpper23Sdk();
                } else {
                    mInitScanning = false;
                }
            }
            break;
        }
    }

    /**
     * Delete the table with the retrieved logs.
     * To override in subclasses if needed.
     */
    protected void deleteLogTable() {
        // Clears the whole log table through LogDAO.
        LogDAO.clearTable();
    }

    /**
     * Handlers
     */

    @Override
    @SuppressLint("MissingPermission")
    public void onEnableBluetooth(EnableBluetoothDialog dialog, boolean fromMainPage) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBtIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, getPackageName());
        // Besides launching the system enable request, this turns the adapter on directly when one
        // exists.
        if (bluetoothAdapter != null)
            bluetoothAdapter.enable();
        // Only the start-for-result path brings the outcome back to onActivityResult, and so to
        // doCustomActions.
        if (fromMainPage)
            startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_SETTINGS_RC);
        else
            startActivity(enableBtIntent);
    }

    @Override
    public void onCancel(EnableBluetoothDialog dialog, boolean fromMainPage) {
        mInitScanning = false;
    }

    @Override
    public void onIgnore(String screenTag) {
        // When the report select screen ignores the dialog, that screen finishes with result code
        // 7. For this class's own tag, scanning stops instead.
        if (ReportSelectVMActivity.TAG.equals(screenTag)) {
            setResult(7);
            finish();
        } else if (TAG.equals(screenTag)) {
            mInitScanning = false;
        }
    }

    @Override
    public void onSettingsClicked(String screenTag) {
        // Each known screen tag maps to its own request code from MainPageActivity. An unknown tag
        // opens nothing.
        if (TAG.equals(screenTag)) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), MainPageActivity.START_LOCATION_SETTINGS_FROM_NFC_ACTIVITY);
        } else if (MainPageActivity.TAG.equals(screenTag)) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), MainPageActivity.START_LOCATION_SETTINGS_FROM_MAIN_PAGE);
        } else if (ReportSelectVMActivity.TAG.equals(screenTag)) {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), MainPageActivity.START_LOCATION_SETTINGS_FROM_REPORT_SELECT);
        }
    }

    /**
     * Custom actions to do after bluetooth is switched on.
     */
    protected void doCustomActions() {

    }

    /**
     * Subclasses return the activity on which NFC foreground dispatch is enabled and disabled.
     */
    protected abstract Activity getActivityForDispatch();
}
