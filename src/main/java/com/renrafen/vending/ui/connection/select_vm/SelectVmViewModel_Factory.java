/*
 * Builds SelectVmViewModel instances for Dagger from six providers covering Bluetooth, NFC,
 * permissions, the connection repository, BLE connection statistics and QR scan helpers. The
 * providers are stored at construction and resolved only inside get, so every call to get yields a
 * fresh view model built from the values the providers return at that moment. create wraps a set
 * of providers in a new factory, while newInstance takes dependencies that are already resolved
 * and calls the constructor directly.
 */
package com.renrafen.vending.ui.connection.select_vm;

import android.bluetooth.BluetoothAdapter;

import com.renrafen.vending.manager.NfcManager;
import com.renrafen.vending.manager.PermissionManager;
import com.renrafen.vending.manager.bluetooth.BleConnectionStats;
import com.renrafen.vending.repository.ConnectionRepository;
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SelectVmViewModel_Factory implements Factory<SelectVmViewModel> {
  private final Provider<BluetoothAdapter> bluetoothAdapterProvider;

  private final Provider<NfcManager> nfcManagerProvider;

  private final Provider<PermissionManager> permissionManagerProvider;

  private final Provider<ConnectionRepository> repositoryProvider;

  private final Provider<BleConnectionStats> bleConnectionStatsProvider;

  private final Provider<ScanQrCodeUtils> scanQrUtilsProvider;

  /**
   * Takes the providers in the same order as the view model constructor's parameters, and get and
   * newInstance rely on that order.
   */
  public SelectVmViewModel_Factory(Provider<BluetoothAdapter> bluetoothAdapterProvider,
      Provider<NfcManager> nfcManagerProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<ConnectionRepository> repositoryProvider,
      Provider<BleConnectionStats> bleConnectionStatsProvider,
      Provider<ScanQrCodeUtils> scanQrUtilsProvider) {
    this.bluetoothAdapterProvider = bluetoothAdapterProvider;
    this.nfcManagerProvider = nfcManagerProvider;
    this.permissionManagerProvider = permissionManagerProvider;
    this.repositoryProvider = repositoryProvider;
    this.bleConnectionStatsProvider = bleConnectionStatsProvider;
    this.scanQrUtilsProvider = scanQrUtilsProvider;
  }

  @Override
  public SelectVmViewModel get() {
    // Each provider is resolved left to right in constructor order; if any provider throws, no
    // view model is created.
    return newInstance(bluetoothAdapterProvider.get(), nfcManagerProvider.get(), permissionManagerProvider.get(), repositoryProvider.get(), bleConnectionStatsProvider.get(), scanQrUtilsProvider.get());
  }

  public static SelectVmViewModel_Factory create(Provider<BluetoothAdapter> bluetoothAdapterProvider,
      Provider<NfcManager> nfcManagerProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<ConnectionRepository> repositoryProvider,
      Provider<BleConnectionStats> bleConnectionStatsProvider,
      Provider<ScanQrCodeUtils> scanQrUtilsProvider) {
    return new SelectVmViewModel_Factory(bluetoothAdapterProvider, nfcManagerProvider, permissionManagerProvider, repositoryProvider, bleConnectionStatsProvider, scanQrUtilsProvider);
  }

  public static SelectVmViewModel newInstance(BluetoothAdapter bluetoothAdapter,
      NfcManager nfcManager, PermissionManager permissionManager,
      ConnectionRepository repository, BleConnectionStats bleConnectionStats,
      ScanQrCodeUtils scanQrUtils) {
    // Arguments are passed positionally, so their order must stay in step with the
    // SelectVmViewModel constructor.
    return new SelectVmViewModel(bluetoothAdapter, nfcManager, permissionManager, repository, bleConnectionStats, scanQrUtils);
  }
}
