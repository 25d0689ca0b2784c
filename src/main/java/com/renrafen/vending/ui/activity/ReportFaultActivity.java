/*
 * Lists the fault types and, on a FaultTypeSelectedEvent from the fragment, opens the matching
 * flow: an automatic or manual fault report, the BLE diagnostic, or the box fault report.
 * Selections arrive only while the activity is subscribed to the bus, between onResume and
 * onPause. Children launched with FROM_FAULT_ACTIVITY close this screen when they return
 * RESULT_OK; back and up navigation return result code 7.
 */
package com.renrafen.vending.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renrafen.vending.R;
import com.renrafen.vending.manager.eventbus.BusManager;
import com.renrafen.vending.manager.network.http.HttpManager;
import com.renrafen.vending.persistence.dao.UserWalletDAO;
import com.renrafen.vending.ui.automatic_reports.AutomaticReportsActivity;
import com.renrafen.vending.ui.fragment.ReportFaultFragment;
import com.renrafen.vending.ui.utils.Alert;
import com.renrafen.vending.ui.widget.dialogs.AlertDialogManager;
import com.squareup.otto.Subscribe;

import kotlin.Unit;

/**
 * Routes the selected fault type to the matching report flow:
 * a fault report (automatic or manual) or the BLE diagnostic scan.
 **/

public class ReportFaultActivity extends SingleFragmentActivity {

  private static final String TAG = ReportFaultActivity.class.getSimpleName();

  private String mDeviceAddress;
  public static final String EXTRA_FAULT_TYPE = "EXTRA_VM_FAULT_TYPE";
  private static final String NO_DIAGNOSTIC_DEVICE_CONNECTED = "NO_DIAGNOSTIC_DEVICE_CONNECTED";
  /**
   * The single request code used for every child started for a result; onActivityResult reacts
   * only to this code.
   */
  public static final int FROM_FAULT_ACTIVITY = 0;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setUpToolbar();

    mDeviceAddress = getIntent().getStringExtra(ReportDiagnosticSelectVMActivity.EXTRA_DEVICE_ADDRESS);
  }

  @Override
  protected Fragment createFragment(int position) {
    return ReportFaultFragment.newInstance();
  }

  @Override
  protected String getFragmentTag(int position) {
    return ReportFaultFragment.TAG;
  }

  @Override
  protected Activity getActivityForDispatch() {
    return this;
  }


  public void setUpToolbar() {
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    // A transparent status bar with stable fullscreen layout flags lets the content draw behind
    // the status bar.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    setToolbarTitle("");
  }

  public void onResume() {
    super.onResume();
    BusManager.getInstance().register(this);
    // The HttpManager registration made here lasts until onDestroy, unlike the bus subscription,
    // which ends in onPause.
    HttpManager.getInstance().registerHttpManager(this);
  }

  @Override
  protected void onPause () {
    super.onPause();
    BusManager.getInstance().unregister(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    HttpManager.getInstance().unregisterHttpManager(this);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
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

  @Subscribe
  public void onFaultTypeSelectedEvent(ReportFaultFragment.FaultTypeSelectedEvent faultTypeSelectedEvent){

    // For type 0, users with automatic reports get AutomaticReportsActivity, started without a
    // result so this screen stays open. Otherwise SendFaultActivity is started for a result with
    // the fault type as an extra.
    if (faultTypeSelectedEvent.faultType == 0) {
      if (UserWalletDAO.hasAutomaticReports()) {
        Intent intent = new Intent(this, AutomaticReportsActivity.class);
        intent.putExtra("REPORT_TYPE", "FAULT_VM_ND");
        startActivity(intent);
      } else {
        Intent intent = new Intent(this, SendFaultActivity.class);
        intent.putExtra(EXTRA_FAULT_TYPE, "FAULT_VM_ND");
        startActivityForResult(intent, FROM_FAULT_ACTIVITY);
      }
    } else if (faultTypeSelectedEvent.faultType == 1) {
      // Type 1 needs Bluetooth on. The device address from this activity's own intent is passed
      // through, and the enabled flag set to true makes the diagnostic scan for 3000 ms.
      if (checkBluetoothStatus(true)) {
        Intent intent = new Intent(this, ReportDiagnosticSelectVMActivity.class);
        intent.putExtra(ReportDiagnosticSelectVMActivity.EXTRA_DEVICE_ADDRESS, getIntent().getStringExtra(ReportDiagnosticSelectVMActivity.EXTRA_DEVICE_ADDRESS));
        intent.putExtra(ReportDiagnosticSelectVMActivity.EXTRA_IS_BLUETOOTH_ENABLED, true);
        startActivityForResult(intent, FROM_FAULT_ACTIVITY);
      } else {
        // When Bluetooth is off, a fullscreen alert offers a button that opens the Bluetooth
        // settings with request code 11 and finishes this activity, plus a close button.
        AlertDialogManager.INSTANCE.showNewAlertDialog(
                this,
                new Alert.FullscreenWithMessage(
                        R.string.bluetooth_enable_title_dialog,
                        getString(R.string.dialog_enable_bluetooth),
                        R.string.onboarding_automatic_search_go_to_settings_button,
                        () -> {
                          startActivityForResult(
                                  new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 11);
                          finish();
                          return Unit.INSTANCE;
                        },
                        Integer.valueOf(R.string.generic_close),
                        null,
                        null),
                null);
      }
    } else if (faultTypeSelectedEvent.faultType == 2) { // Vending machine off
      // Type 2 follows the same split as type 0, with FAULT_VM_OFF as the report type.
      if (UserWalletDAO.hasAutomaticReports()) {
        Intent intent = new Intent(this, AutomaticReportsActivity.class);
        intent.putExtra("REPORT_TYPE", "FAULT_VM_OFF");
        startActivity(intent);
      } else {
        Intent intent = new Intent(this, SendFaultActivity.class);
        intent.putExtra(EXTRA_FAULT_TYPE, "FAULT_VM_OFF");
        startActivityForResult(intent, FROM_FAULT_ACTIVITY);
      }
    } else if (faultTypeSelectedEvent.faultType == 3){
      // Type 3 opens the box fault report; any other fault type is ignored.
      Intent intent = new Intent(this, ReportBoxFaultActivity.class);
      startActivityForResult(intent, FROM_FAULT_ACTIVITY);
    }

  }

  @Override
  protected void doCustomActions() {
    // Starts the same diagnostic launch as type 1, but without checking Bluetooth first.
    Intent intent = new Intent(this, ReportDiagnosticSelectVMActivity.class);
    intent.putExtra(ReportDiagnosticSelectVMActivity.EXTRA_DEVICE_ADDRESS, getIntent().getStringExtra(ReportDiagnosticSelectVMActivity.EXTRA_DEVICE_ADDRESS));
    intent.putExtra(ReportDiagnosticSelectVMActivity.EXTRA_IS_BLUETOOTH_ENABLED, true);
    startActivityForResult(intent, FROM_FAULT_ACTIVITY);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    //not used in this activity
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only RESULT_OK from a FROM_FAULT_ACTIVITY child is passed up and closes this screen; result
    // code 7 from the diagnostic leaves it open.
    if (requestCode == FROM_FAULT_ACTIVITY && resultCode == RESULT_OK) {
      setResult(RESULT_OK);
      finish();
    }
  }
}
