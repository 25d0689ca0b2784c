/*
 * Two Dagger modules register CourtesyRenewPasswordViewModel under its class-name string.
 * BindsModule puts the instance into a string-keyed map of ViewModel, and KeyModule adds the same
 * string to a set of keys. The two literals are identical text.
 */
package alleria;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class CourtesyRenewPasswordViewModel_HiltModules {
  private CourtesyRenewPasswordViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("alleria.CourtesyRenewPasswordViewModel")
    public abstract ViewModel binds(CourtesyRenewPasswordViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "alleria.CourtesyRenewPasswordViewModel";
    }
  }
}
