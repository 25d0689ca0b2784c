/*
 * Dagger factory for the key string from CourtesyRenewPasswordViewModel_HiltModules.KeyModule.
 * Both get() and provide() return that module's string after a non-null check, and create()
 * returns one shared instance.
 */
package alleria;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CourtesyRenewPasswordViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static CourtesyRenewPasswordViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    return Preconditions.checkNotNullFromProvides(CourtesyRenewPasswordViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * Holder idiom: JVM class initialization builds INSTANCE lazily and once, the first time
   * create() reads it.
   */
  private static final class InstanceHolder {
    private static final CourtesyRenewPasswordViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CourtesyRenewPasswordViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
