/*
 * Builds ControlledVendsViewModel instances for Dagger from two providers, one for the additional
 * services repository and one for the BluetoothAdapter. The providers are stored at construction
 * and resolved only inside get, so each call to get builds a new view model from whatever the
 * providers return at that moment.
 */
package com.renrafen.vending.ui.additional_services.common.controlled_vends;

import android.bluetooth.BluetoothAdapter;

import com.renrafen.vending.repository.AdditionalServicesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ControlledVendsViewModel_Factory implements Factory<ControlledVendsViewModel> {
  private final Provider<AdditionalServicesRepository> additionalServicesRepositoryProvider;

  private final Provider<BluetoothAdapter> bluetoothAdapterProvider;

  public ControlledVendsViewModel_Factory(
      Provider<AdditionalServicesRepository> additionalServicesRepositoryProvider,
      Provider<BluetoothAdapter> bluetoothAdapterProvider) {
    this.additionalServicesRepositoryProvider = additionalServicesRepositoryProvider;
    this.bluetoothAdapterProvider = bluetoothAdapterProvider;
  }

  @Override
  public ControlledVendsViewModel get() {
    return newInstance(additionalServicesRepositoryProvider.get(), bluetoothAdapterProvider.get());
  }

  public static ControlledVendsViewModel_Factory create(
      Provider<AdditionalServicesRepository> additionalServicesRepositoryProvider,
      Provider<BluetoothAdapter> bluetoothAdapterProvider) {
    return new ControlledVendsViewModel_Factory(additionalServicesRepositoryProvider, bluetoothAdapterProvider);
  }

  /**
   * Static path that skips the providers: the caller passes ready dependencies, and they go
   * straight to the view model constructor in the same order.
   */
  public static ControlledVendsViewModel newInstance(
      AdditionalServicesRepository additionalServicesRepository,
      BluetoothAdapter bluetoothAdapter) {
    return new ControlledVendsViewModel(additionalServicesRepository, bluetoothAdapter);
  }
}
