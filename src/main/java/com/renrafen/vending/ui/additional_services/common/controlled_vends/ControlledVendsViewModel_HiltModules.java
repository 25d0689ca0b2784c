/*
 * Registers ControlledVendsViewModel with Hilt's view model lookup in two parts: KeyModule adds
 * the class's fully qualified name to a string set, and BindsModule puts the instance into a
 * ViewModel map under that same name.
 */
package com.renrafen.vending.ui.additional_services.common.controlled_vends;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ControlledVendsViewModel_HiltModules {
  private ControlledVendsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must match the @StringKey on binds character for character, or the key in the set finds no
      // map entry.
      return "com.renrafen.vending.ui.additional_services.common.controlled_vends.ControlledVendsViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.renrafen.vending.ui.additional_services.common.controlled_vends.ControlledVendsViewModel")
    public abstract ViewModel binds(ControlledVendsViewModel vm);
  }
}
