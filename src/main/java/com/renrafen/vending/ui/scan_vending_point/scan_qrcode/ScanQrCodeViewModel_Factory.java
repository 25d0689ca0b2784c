/*
 * Builds ScanQrCodeViewModel objects for Dagger from twelve providers, covering Bluetooth, camera,
 * location, QR and connection repositories, payment models and helper utilities. The constructor
 * only stores the providers. Each get() call reads every provider once, in the view model's
 * parameter order, and passes the results to newInstance. newInstance is the single place where
 * the constructor is called. The static create builds a factory from providers, and newInstance
 * lets callers supply resolved values directly. Adding or removing a view model dependency means
 * changing the field list, both constructors' parameter lists and the argument lists in get(),
 * create and newInstance together.
 */
package com.renrafen.vending.ui.scan_vending_point.scan_qrcode;

import android.bluetooth.BluetoothAdapter;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.renrafen.vending.manager.LocationManager;
import com.renrafen.vending.manager.PermissionManager;
import com.renrafen.vending.manager.StoreManager;
import com.renrafen.vending.repository.ConnectionRepository;
import com.renrafen.vending.repository.QrCodeRepository;
import com.renrafen.vending.ui.alt_fridge.AltFridgeUtils.AltFridgeUtil;
import com.renrafen.vending.ui.pagopa_payment.models.PagoPaPaymentModel;
import com.renrafen.vending.ui.qrcode_payment_confirmation.TotemPaymentModel;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class ScanQrCodeViewModel_Factory implements Factory<ScanQrCodeViewModel> {
  /**
   * Whatever the Bluetooth adapter binding returns is forwarded unchanged; the factory adds no
   * check of its own.
   */
  private final Provider<BluetoothAdapter> bluetoothAdapterProvider;

  private final Provider<PermissionManager> permissionManagerProvider;

  private final Provider<ListenableFuture<ProcessCameraProvider>> cameraProviderFutureProvider;

  /**
   * The executor is forwarded as given; nothing here controls which thread it runs tasks on.
   */
  private final Provider<Executor> mainExecutorProvider;

  private final Provider<LocationManager> locationManagerProvider;

  private final Provider<QrCodeRepository> qrCodeRepositoryProvider;

  private final Provider<StoreManager> storeManagerProvider;

  /**
   * Although the field is named for a QR connection util, it supplies ScanQrCodeUtils, the same
   * type that QrConnectionActivity_MembersInjector places on the activity.
   */
  private final Provider<ScanQrCodeUtils> qrConnectionUtilProvider;

  /**
   * The payment model arrives through injection, so the view model gets whatever instance the
   * binding supplies rather than creating its own.
   */
  private final Provider<PagoPaPaymentModel> pagoPaDataProvider;

  private final Provider<TotemPaymentModel> totemPaymentModelProvider;

  private final Provider<AltFridgeUtil> altFridgeUtilProvider;

  private final Provider<ConnectionRepository> connectionRepositoryProvider;

  public ScanQrCodeViewModel_Factory(Provider<BluetoothAdapter> bluetoothAdapterProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<ListenableFuture<ProcessCameraProvider>> cameraProviderFutureProvider,
      Provider<Executor> mainExecutorProvider, Provider<LocationManager> locationManagerProvider,
      Provider<QrCodeRepository> qrCodeRepositoryProvider,
      Provider<StoreManager> storeManagerProvider, Provider<ScanQrCodeUtils> qrConnectionUtilProvider,
      Provider<PagoPaPaymentModel> pagoPaDataProvider,
      Provider<TotemPaymentModel> totemPaymentModelProvider,
      Provider<AltFridgeUtil> altFridgeUtilProvider,
      Provider<ConnectionRepository> connectionRepositoryProvider) {
    this.bluetoothAdapterProvider = bluetoothAdapterProvider;
    this.permissionManagerProvider = permissionManagerProvider;
    this.cameraProviderFutureProvider = cameraProviderFutureProvider;
    this.mainExecutorProvider = mainExecutorProvider;
    this.locationManagerProvider = locationManagerProvider;
    this.qrCodeRepositoryProvider = qrCodeRepositoryProvider;
    this.storeManagerProvider = storeManagerProvider;
    this.qrConnectionUtilProvider = qrConnectionUtilProvider;
    this.pagoPaDataProvider = pagoPaDataProvider;
    this.totemPaymentModelProvider = totemPaymentModelProvider;
    this.altFridgeUtilProvider = altFridgeUtilProvider;
    this.connectionRepositoryProvider = connectionRepositoryProvider;
  }

  @Override
  public ScanQrCodeViewModel get() {
    // All twelve values are resolved before the constructor runs. If any provider throws, the
    // providers after it are skipped and no view model is produced.
    return newInstance(bluetoothAdapterProvider.get(), permissionManagerProvider.get(), cameraProviderFutureProvider.get(), mainExecutorProvider.get(), locationManagerProvider.get(), qrCodeRepositoryProvider.get(), storeManagerProvider.get(), qrConnectionUtilProvider.get(), pagoPaDataProvider.get(), totemPaymentModelProvider.get(), altFridgeUtilProvider.get(), connectionRepositoryProvider.get());
  }

  public static ScanQrCodeViewModel_Factory create(
      Provider<BluetoothAdapter> bluetoothAdapterProvider,
      Provider<PermissionManager> permissionManagerProvider,
      Provider<ListenableFuture<ProcessCameraProvider>> cameraProviderFutureProvider,
      Provider<Executor> mainExecutorProvider, Provider<LocationManager> locationManagerProvider,
      Provider<QrCodeRepository> qrCodeRepositoryProvider,
      Provider<StoreManager> storeManagerProvider, Provider<ScanQrCodeUtils> qrConnectionUtilProvider,
      Provider<PagoPaPaymentModel> pagoPaDataProvider,
      Provider<TotemPaymentModel> totemPaymentModelProvider,
      Provider<AltFridgeUtil> altFridgeUtilProvider,
      Provider<ConnectionRepository> connectionRepositoryProvider) {
    // Argument order must match the constructor above. It is checked by type only, and every
    // provider type here is different.
    return new ScanQrCodeViewModel_Factory(bluetoothAdapterProvider, permissionManagerProvider, cameraProviderFutureProvider, mainExecutorProvider, locationManagerProvider, qrCodeRepositoryProvider, storeManagerProvider, qrConnectionUtilProvider, pagoPaDataProvider, totemPaymentModelProvider, altFridgeUtilProvider, connectionRepositoryProvider);
  }

  public static ScanQrCodeViewModel newInstance(BluetoothAdapter bluetoothAdapter,
      PermissionManager permissionManager,
      ListenableFuture<ProcessCameraProvider> cameraProviderFuture, Executor mainExecutor,
      LocationManager locationManager, QrCodeRepository qrCodeRepository,
      StoreManager storeManager, ScanQrCodeUtils qrConnectionUtil, PagoPaPaymentModel pagoPaData,
      TotemPaymentModel totemPaymentModel, AltFridgeUtil altFridgeUtil,
      ConnectionRepository connectionRepository) {
    // Each of the twelve parameter types is distinct, so a reordered argument list would not
    // compile instead of silently swapping dependencies.
    return new ScanQrCodeViewModel(bluetoothAdapter, permissionManager, cameraProviderFuture, mainExecutor, locationManager, qrCodeRepository, storeManager, qrConnectionUtil, pagoPaData, totemPaymentModel, altFridgeUtil, connectionRepository);
  }
}
