/*
 * Dagger factory that builds CourtesyRenewPasswordViewModel objects from an UpdatePinRepository
 * provider. Each get() call asks the provider for a repository and hands it to newInstance, which
 * calls the constructor. create() only wraps the provider and builds nothing.
 */
package alleria;

import com.renrafen.vending.ui.update_user_pin_code.UpdatePinRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CourtesyRenewPasswordViewModel_Factory implements Factory<CourtesyRenewPasswordViewModel> {
  private final Provider<UpdatePinRepository> repositoryProvider;

  public CourtesyRenewPasswordViewModel_Factory(Provider<UpdatePinRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public CourtesyRenewPasswordViewModel get() {
    // A new view model and a fresh provider lookup happen on every call, because nothing is cached
    // here.
    return newInstance(repositoryProvider.get());
  }

  public static CourtesyRenewPasswordViewModel_Factory create(
      Provider<UpdatePinRepository> repositoryProvider) {
    return new CourtesyRenewPasswordViewModel_Factory(repositoryProvider);
  }

  public static CourtesyRenewPasswordViewModel newInstance(UpdatePinRepository repository) {
    return new CourtesyRenewPasswordViewModel(repository);
  }
}
