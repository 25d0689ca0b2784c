/*
 * Exposes the view model key string from KeyModule as a Dagger factory, shared through one lazily
 * created instance.
 */
package com.renrafen.vending.ui.additional_services.common.controlled_vends;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ControlledVendsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ControlledVendsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if KeyModule.provide returns null, so a null key never reaches the string set.
    return Preconditions.checkNotNullFromProvides(ControlledVendsViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final ControlledVendsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ControlledVendsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
