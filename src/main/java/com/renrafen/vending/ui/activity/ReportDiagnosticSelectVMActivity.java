/*
 * Runs the diagnostic session for a vending machine. Once permissions and location mode allow, it
 * runs a time-limited BLE scan and republishes each result on the event bus for the fragment's
 * list. It then tries a GATT connection to the device picked from that list or read from an NFC
 * intent, and reports only success or error back over the bus. The handle in bluetoothGatt is
 * shared by the GATT callback, the timeout and stopConnectionAttempt, whose null check lets
 * several of them close the same attempt. Stored log entries can also be uploaded as a diagnostic
 * ticket through the dialog listener callbacks.
 */
package com.renrafen.vending.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.NfcManager;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.eventbus.event.DiagnosticConnectionErrorEvent;
import com.renrafen.vending.manager.eventbus.event.DiagnosticResultSuccessEvent;
import com.renrafen.vending.manager.eventbus.event.ItemLoadCompleteEvent;
import com.renrafen.vending.manager.eventbus.event.NewDeviceFound;
import com.renrafen.vending.manager.eventbus.event.OnReportDeviceItemClick;
import com.renrafen.vending.manager.eventbus.event.RetryScanInDiagnosticSessionEvent;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.manager.runtimepermissions.RuntimePermissionManager;
import com.renrafen.vending.persistence.dao.BlackListDAO;
import com.renrafen.vending.persistence.dao.LogDAO;
import com.renrafen.vending.persistence.entity.LogRealmEntity;
import com.renrafen.vending.ui.fragment.ReportDiagnosticSelectVMFragment;
import com.renrafen.vending.ui.permissions.PermissionsActivity;
import com.renrafen.vending.ui.widget.dialogs.DiagnosticDialog;
import com.renrafen.vending.ui.widget.dialogs.EnableBluetoothDialog;
import com.renrafen.vending.ui.widget.dialogs.ErrorDialog;
import com.renrafen.vending.ui.widget.dialogs.ProgressDialog;
import com.renrafen.vending.ui.widget.dialogs.TicketResponseDialog;
import com.renrafen.vending.util.WidgetUtil;
import com.renrafen.vending.util.logger.EventsLog;
import com.renrafen.vending.util.logger.LoggableEvents;
import com.renrafen.vending.util.logger.logdatamodel.BeginScanData;
import com.renrafen.vending.util.logger.logdatamodel.DiagnosticDisabledScan;
import com.renrafen.vending.util.logger.logdatamodel.DiagnosticEndData;
import com.renrafen.vending.util.logger.logdatamodel.DiagnosticStartData;
import com.renrafen.vending.util.logger.logdatamodel.EndScanData;
import com.renrafen.vending.util.logger.logdatamodel.EventModel;
import com.renrafen.vending.util.network.SmartVendingClient;
import com.renrafen.vending.util.os.SettingsHelper;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the activity for the diagnostic.
 **/
public class ReportDiagnosticSelectVMActivity extends SingleFragmentActivity implements ErrorDialog.ErrorDialogListener,
        ReportDiagnosticSelectVMFragment.SendLogErrorListener, DiagnosticDialog.DiagnosticDialogListener,
        TicketResponseDialog.TicketSentDialogListener {

  public static final String TAG = "ReportDiagnosticSelectVMActivity";

  /**
   * Intent extras read by this activity; EXTRA_IS_BLUETOOTH_ENABLED decides whether a scan starts
   * on the normal path and is also handed to the fragment.
   */
  public static final String EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS";
  public static final String EXTRA_IS_BLUETOOTH_ENABLED = "EXTRA_IS_BLUETOOTH_ENABLED";

  /**
   * One progress dialog is created with the activity and reused for every connection attempt:
   * shown in tryConnectionAfterBluetoothCheck, dismissed in stopConnectionAttempt or
   * hideProgressBar.
   */
  private ProgressDialog mProgressDialog = ProgressDialog.newInstance(R.string.please_wait);

  /**
   * Holds the ticket-upload subscriptions so onDestroy can clear them.
   */
  private final CompositeDisposable disposables = new CompositeDisposable();

  /**
   * True only between startScan and stopScan. The scan timeout, an item click and onDestroy can
   * all call stopScan, and this flag keeps the scanner stop and the end-scan log to the first
   * call.
   */
  private boolean scanning = false;
  private Handler scanHandler;

  /**
   * Kept as a single final instance because stopScan must hand the same callback object back to
   * the scanner to end the scan.
   */
  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);
      onBleDeviceScanned(result);
    }
  };

  /**
   * Non-null only while a GATT connection attempt is open; set in tryConnectionAfterBluetoothCheck
   * and cleared in stopConnectionAttempt.
   */
  private BluetoothGatt bluetoothGatt;
  /**
   * Set just before sendLogEvent: true from sendLogError, so the result shows a dialog; false from
   * sendDiagnosticLogError, so the upload stays silent.
   */
  private boolean isLogErrorRequest;

  /**
   * gatt client callback
   * no action against this we only have to report whether the connection can be established
   */
  private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt,int status, int newState) {
      super.onConnectionStateChange(gatt,status,newState);
      // GATT callbacks do not arrive on the main thread, so the bus post, the dialog dismissal and
      // the field reset are moved onto the UI thread.
      runOnUiThread(()->
      {
        // Only a connected state reached with GATT_SUCCESS counts as success; any other change, a
        // disconnect included, posts the error event. Either way the connection is closed at once,
        // since only reachability is tested.
        if(newState == BluetoothProfile.STATE_CONNECTED
                && status == BluetoothGatt.GATT_SUCCESS) {
          BusManager.getInstance().post(new DiagnosticResultSuccessEvent());
        } else {
          BusManager.getInstance().post(new DiagnosticConnectionErrorEvent());
        }
        stopConnectionAttempt();
      });
    }
  };

  /**
   * Scan length comes from the launch extras: 5000 ms when coming from enabling Bluetooth, 3000 ms
   * when the caller marked Bluetooth as on, and no scan when neither extra is true.
   */
  private void startScanning() {
    if (getIntent().getBooleanExtra("EXTRA_FROM_ENABLE_BLUETOOTH", false)) {
      startScan(5000);
    } else {
      if (getIntent().getBooleanExtra(EXTRA_IS_BLUETOOTH_ENABLED, false)) {
        startScan(3000);
      }
    }
  }

  /**
   * The argument is the result of hasNearDevicesPermission. A scan starts only when location mode
   * is not 0, that argument is true and fine location is granted; otherwise PermissionsActivity is
   * launched with request code 4 and this activity finishes.
   */
  private void requestMultiplePermissions(boolean ACTION_BLUETOOTH_SCAN){

    if(SettingsHelper.getLocationMode(this) != 0 && ACTION_BLUETOOTH_SCAN && hasGpsPermission()) {
      startScanning();
    } else {
      startActivityForResult(new Intent(this, PermissionsActivity.class), 4);
      finish();
    }
  }

  private Boolean hasGpsPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Resets the device counter, logs the scan start, starts an unfiltered low-latency scan (the
   * empty filter list reports every advertiser) and arms a timer that calls stopScan after timeout
   * ms, e.g. 3000 from startScanning.
   */
  private void startScan(long timeout) {
    mNumDevicesFound = 0;
    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.BEGIN_SCAN, new BeginScanData());

    List<ScanFilter> filters = new ArrayList<>();
    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter btAdapter = btManager.getAdapter();
    BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();

    btScanner.startScan(filters, settings, this.scanCallback);

    scanning = true;
    // The Handler binds to the calling thread's looper; startScan is reached from onResume and bus
    // handlers on the main thread, so stopScan runs there too.
    scanHandler = new Handler();
    scanHandler.postDelayed(this::stopScan, timeout);
  }

  /**
   * Every scan result, including repeated hits from the same device, becomes a NewDeviceFound
   * event with address, name (which can be null) and RSSI; no de-duplication is done here.
   */
  private void onBleDeviceScanned(final ScanResult result) {
    BluetoothDevice device = result.getDevice();
    BusManager.getInstance().post(new NewDeviceFound(device.getAddress(), device.getName(), result.getRssi()));
  }

  /**
   * Safe to call repeatedly. ItemLoadCompleteEvent is posted on every call, even when no scan is
   * running, so listeners also get a completion signal on item clicks and on destroy.
   */
  private void stopScan() {

    if (scanning) {
      BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

      BluetoothAdapter btAdapter = btManager.getAdapter();
      BluetoothLeScanner btScanner = btAdapter.getBluetoothLeScanner();

      // The scanner is stopped only when the adapter exists and is enabled; the flag, the handler
      // and the logging below are handled either way.
      if (scanning && btManager.getAdapter() != null && btManager.getAdapter().isEnabled()) {
        btScanner.stopScan(scanCallback);
      }

      scanning = false;
      scanHandler = null;

      // The end-scan event is logged here only when the counter is still 0, with false as its
      // second value.
      if (mNumDevicesFound == 0) {
        EventsLog.INSTANCE.logEvent(LoggableEvents.Events.END_SCAN, new EndScanData(mNumDevicesFound, false));
      }
    }

    BusManager.getInstance().post(new ItemLoadCompleteEvent());
  }


  @Override
  protected void doCustomActions() {
    //not used in this activity
  }

  @Override
  protected Fragment createFragment(int position) {
    // The fragment gets the same Bluetooth-enabled flag that gates scanning.
    return ReportDiagnosticSelectVMFragment.newInstance(getIntent().getBooleanExtra(EXTRA_IS_BLUETOOTH_ENABLED, false));
  }

  @Override
  protected Activity getActivityForDispatch() {
    return this;
  }

  @Override
  protected String getFragmentTag(int position) {
    return ReportDiagnosticSelectVMFragment.TAG;
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Paired with the DIAGNOSTIC_END log in onDestroy, so each activity instance logs one start
    // and one end.
    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.DIAGNOSTIC_START, new DiagnosticStartData());
    setToolbarTitle("");
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_left_arrow);

    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Runtime_Dialogs);
    builder.setCancelable(true);
    builder.setTitle(R.string.disclaimer_location_title);
    builder.setMessage(WidgetUtil.setFontRomanOnString(R.string.disclaimer_location, this));

  }


  public void onResume() {
    super.onResume();
    BusManager.getInstance().register(this);
    HttpManager.getInstance().registerHttpManager(this);

    // Runs on every resume, so coming back from the background or from a permission prompt starts
    // a fresh scan when permissions and location mode allow it.
    requestMultiplePermissions(hasNearDevicesPermission());
  }

  @Override
  public void onPause() {
    // Unregistered before super.onPause, so no bus events are handled while the activity is
    // paused.
    BusManager.getInstance().unregister(this);
    HttpManager.getInstance().unregisterHttpManager(this);

    super.onPause();
  }


  @Override
  protected void onDestroy() {
    // The scan is stopped and pending uploads are dropped before teardown, so no scan callback or
    // ticket dialog reaches a destroyed activity.
    stopScan();
    disposables.clear();
    super.onDestroy();

    EventsLog.INSTANCE.logEvent(LoggableEvents.Events.DIAGNOSTIC_END, new DiagnosticEndData());
  }


  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up navigation returns result code 7, the same as back. ReportFaultActivity closes itself
        // only on RESULT_OK, so 7 leaves that screen open.
        setResult(7);
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    setResult(7);
    super.onBackPressed();
  }

  @Override
  protected void onNewIntent(Intent intent) {

    // An NFC intent delivered to the running activity carries the machine's BLE address; when one
    // is found, the connection is tried directly without scanning.
    String bleAddress = mNfcManager.retrieveBleAddressFromNfcIntent(intent);

    if(bleAddress != null) {
      tryConnection(bleAddress);
    }
  }

  @Subscribe
  public void onRetryScanInDiagnosticSessionEvent(RetryScanInDiagnosticSessionEvent event){
    // The builder is passed as the rationale dialog for the location request with request code 3.
    // When the permission is already granted the flow continues here; otherwise the answer comes
    // back through onRequestPermissionsResult.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Runtime_Dialogs);
    builder.setCancelable(true);
    builder.setTitle(R.string.disclaimer_location_title);
    builder.setMessage(WidgetUtil.setFontRomanOnString(R.string.disclaimer_location, this));
    boolean isLocationGranted = RuntimePermissionManager.requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
      this, 3,
      builder);
    boolean isNearDevicesGranted = hasNearDevicesPermission();

    if(isLocationGranted){
      requestMultiplePermissions(isNearDevicesGranted);
    }
  }

  @Subscribe
  public void onReportDeviceItemClicked(OnReportDeviceItemClick onReportDeviceItemClick){
    String deviceAddress = onReportDeviceItemClick.deviceAddress;
    String deviceName = onReportDeviceItemClick.deviceName;

    // The scan is ended before connecting so scanning and the GATT attempt do not run at the same
    // time.
    stopScan();
    tryConnection(deviceAddress);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 3 is handled. A denial, or an empty grantResults array from a cancelled
    // prompt, returns result 7 and closes the screen.
    boolean isNearDevicesGranted = hasNearDevicesPermission();
    switch (requestCode) {
      case 3:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          requestMultiplePermissions(isNearDevicesGranted); //poi vado a chiedere i permessi gestione di android 12
        } else {
          setResult(7);
          finish();
        }
        break;
    }
  }

  /**
   *
   * @param deviceAddress
   * method that try the connection with the vm
   */
  public void tryConnection(String deviceAddress) {

    // A connection is tried only when the inherited checkBluetoothStatus(true) returns true.
    if(checkBluetoothStatus(true)) {
      tryConnectionAfterBluetoothCheck(deviceAddress);
    }
  }


  /**
   *
   * @param deviceAddress
   * method that actually try the connection with the vm after check on bluetooth status
   */
  public void tryConnectionAfterBluetoothCheck(String deviceAddress) {
    NfcManager mNfcManager = new NfcManager(getApplicationContext());
    // A blacklisted address with NFC status 0 gets no connection. The tag lookup keeps repeated
    // taps from stacking more than one diagnostic dialog.
    if ((BlackListDAO.checkBleAddressInBlackList(deviceAddress) && mNfcManager.getNfcStatus() == 0)
    ) {
      //caso in cui la vm è in blacklist e l'nfc è spento-> faccio apparire il dialog che guida all'attivazione
      EventsLog.INSTANCE.logEvent(LoggableEvents.Events.DIAGNOSTIC_DISABLED_SCAN, new DiagnosticDisabledScan(deviceAddress));
      if (getSupportFragmentManager().findFragmentByTag(DiagnosticDialog.TAG) == null) {
        DiagnosticDialog.newInstance(getString(R.string.refund_dialog_message),
                getString(R.string.refund_dialog_title)).show(getSupportFragmentManager(), DiagnosticDialog.TAG);
      }
    } else {
      // Otherwise a connection starts only when the adapter is enabled and the address passes
      // checkBluetoothAddress; an address that fails the check starts nothing and shows nothing.
      BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

      if(btAdapter!= null && btAdapter.isEnabled()) {
        if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) { // check if address is valid, address can be only upper case.
          BluetoothDevice device = btAdapter.getRemoteDevice(deviceAddress); // get the remote device details;

          // autoConnect false makes this a direct, one-off attempt, and TRANSPORT_LE forces a
          // low-energy link even for dual-mode devices.
          bluetoothGatt = device.connectGatt(this, false,
                  bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE); //connects to the GATT Server hosted by BLE device
          mProgressDialog.show(getSupportFragmentManager(), ProgressDialog.TAG);
          //per i casi in cui il BLE non riesce a effettuare e perfezionare la connessione viene fatto terminare prima del timeout definito di libreria
          Handler handler = new Handler();
          // This timer runs whether or not the callback already fired, so stopConnectionAttempt
          // can run twice for one attempt; an attempt still open by then has failed.
          handler.postDelayed(() -> {
            // The error is posted only when an attempt is still open after 3000 ms.
            if (bluetoothGatt != null) BusManager.getInstance().post(new DiagnosticConnectionErrorEvent());
            stopConnectionAttempt();
          }, 3000);
        }
      }
    }
  }

  /**
   * The null check lets the callback and the timeout both call this; the second call only
   * dismisses the progress dialog again.
   */
  private void stopConnectionAttempt() {
    if (bluetoothGatt != null) {
      bluetoothGatt.disconnect();
      bluetoothGatt.close();
      bluetoothGatt = null;
    }
    mProgressDialog.dismiss();
  }


  @Override
  public void onDismiss(ErrorDialog dialog) {}

  @Override
  public void onCancel(EnableBluetoothDialog dialog, boolean cancelled) {}


  @Override
  public void sendDiagnosticLogError() {
    // try-with-resources closes the Realm instance. Stored entries are converted to event models,
    // and an empty list sends nothing and shows nothing.
    try (Realm realm = Realm.getDefaultInstance()) {
      List<LogRealmEntity> logRealmEntityList = LogDAO.getLogEntries(realm);
      List<EventModel> eventModelList = EventsLog.INSTANCE.eventModelAdapter(logRealmEntityList);
      if (!eventModelList.isEmpty()) {
        isLogErrorRequest = false;
        sendLogEvent(eventModelList);
      }
    }
  }

  /**
   * send the event list of error as a diagnostic ticket
   */
  @Override
  public void sendLogError() {
    // Same load as sendDiagnosticLogError; only the flag differs, which makes the upload result
    // visible to the user.
    try (Realm realm = Realm.getDefaultInstance()) {
      List<LogRealmEntity> logRealmEntityList = LogDAO.getLogEntries(realm);
      List<EventModel> eventModelList = EventsLog.INSTANCE.eventModelAdapter(logRealmEntityList);
      if (!eventModelList.isEmpty()) {
        isLogErrorRequest = true;
        sendLogEvent(eventModelList);
      }
    }
  }

  /**
   *
   * @param eventModelList
   * method for call REST X to send log event
   * the method delete the current log Table if the ticket is sucessfully sent
   */
  private void sendLogEvent(List<EventModel> eventModelList) {
    // The NFC state is sent with the events as a boolean, true when the status is not 0.
    NfcManager mNfcManager = new NfcManager(this);
    // The request runs on the io scheduler and its result is handled on the main thread, where
    // dialogs can be shown. On success the local log table is deleted in both modes; on failure it
    // is kept. A dialog appears only when isLogErrorRequest is true.
    disposables.add(SmartVendingClient.INSTANCE.sendLogEvents(this, eventModelList, mNfcManager.getNfcStatus() != 0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(() -> {
              if (isLogErrorRequest) {
                deleteLogTable();
                TicketResponseDialog.newInstance(getString(R.string.report_success_alert_title),
                        getString(R.string.success_send_no_vm_response_body))
                        .show(getSupportFragmentManager(), TicketResponseDialog.TAG);
              } else {
                deleteLogTable();
              }

            }, e -> {
              if (isLogErrorRequest) {
                TicketResponseDialog.newInstance(getString(R.string.notice_dialog_title),
                        getString(R.string.error_ticket_send))
                        .show(getSupportFragmentManager(), TicketResponseDialog.TAG);
              }
            }));
  }

  @Override
  public void hideProgressBar() {
    // Guarded so a dialog that is not showing is left alone.
    if (mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }

  @Override
  public void backToHome(DiagnosticDialog dialog) {

    // Acts only for the dialog shown under DiagnosticDialog.TAG. RESULT_OK also makes
    // ReportFaultActivity finish, so both screens close.
    if (dialog.getTag().equals(DiagnosticDialog.TAG)) {
      disconnectRequestFromVM();
      setResult(RESULT_OK);
      finish();
    }
  }

  private boolean hasNearDevicesPermission() {
    // BLUETOOTH_SCAN is a runtime permission only from Android 12 (API S); on older versions it is
    // treated as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
    } else {
      return true;
    }
  }

  @Override
  public void onReturnToHome(TicketResponseDialog dialog) {
    // RESULT_OK makes the launching ReportFaultActivity finish as well.
    setResult(RESULT_OK);
    finish();
  }

  public void disconnectRequestFromVM() {
    //not needed here
  }
}
