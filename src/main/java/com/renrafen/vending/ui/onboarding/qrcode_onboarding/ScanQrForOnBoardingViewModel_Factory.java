/*
 * Builds ScanQrForOnBoardingViewModel objects for Dagger by pulling one value from each of six
 * providers and handing them to the view model's constructor. The providers are only stored when
 * the factory is constructed, and are read each time get() runs. Whether repeated calls share
 * objects or get fresh ones therefore depends on how each provider is bound, not on this class.
 * The static create wraps providers in a new factory. The static newInstance skips providers
 * entirely and takes values that are already resolved.
 */
package com.renrafen.vending.ui.onboarding.qrcode_onboarding;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.renrafen.vending.manager.PermissionManager;
import com.renrafen.vending.manager.StoreManager;
import com.renrafen.vending.repository.ConnectionRepository;
import com.renrafen.vending.repository.QrCodeRepository;

import dagger.internal.Factory;

import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class ScanQrForOnBoardingViewModel_Factory implements Factory<ScanQrForOnBoardingViewModel> {
  private final Provider<PermissionManager> permissionManagerProvider;

  /**
   * The provider yields a future of the camera provider rather than the camera provider itself, so
   * the view model receives a value that may not have completed yet.
   */
  private final Provider<ListenableFuture<ProcessCameraProvider>> cameraProviderFutureProvider;

  private final Provider<Executor> mainExecutorProvider;

  private final Provider<StoreManager> storeManagerProvider;

  private final Provider<QrCodeRepository> repositoryProvider;

  private final Provider<ConnectionRepository> connectionRepositoryProvider;

  public ScanQrForOnBoardingViewModel_Factory(
      Provider<PermissionManager> permissionManagerProvider,
      Provider<ListenableFuture<ProcessCameraProvider>> cameraProviderFutureProvider,
      Provider<Executor> mainExecutorProvider, Provider<StoreManager> storeManagerProvider,
      Provider<QrCodeRepository> repositoryProvider,
      Provider<ConnectionRepository> connectionRepositoryProvider) {
    this.permissionManagerProvider = permissionManagerProvider;
    this.cameraProviderFutureProvider = cameraProviderFutureProvider;
    this.mainExecutorProvider = mainExecutorProvider;
    this.storeManagerProvider = storeManagerProvider;
    this.repositoryProvider = repositoryProvider;
    this.connectionRepositoryProvider = connectionRepositoryProvider;
  }

  @Override
  public ScanQrForOnBoardingViewModel get() {
    // Each provider is queried once per call, left to right, before the constructor runs; if one
    // throws, the later ones are not read and no view model is built.
    return newInstance(permissionManagerProvider.get(), cameraProviderFutureProvider.get(), mainExecutorProvider.get(), storeManagerProvider.get(), repositoryProvider.get(), connectionRepositoryProvider.get());
  }

  public static ScanQrForOnBoardingViewModel_Factory create(
      Provider<PermissionManager> permissionManagerProvider,
      Provider<ListenableFuture<ProcessCameraProvider>> cameraProviderFutureProvider,
      Provider<Executor> mainExecutorProvider, Provider<StoreManager> storeManagerProvider,
      Provider<QrCodeRepository> repositoryProvider,
      Provider<ConnectionRepository> connectionRepositoryProvider) {
    // Does nothing beyond calling the constructor, so a factory made here behaves the same as one
    // built directly.
    return new ScanQrForOnBoardingViewModel_Factory(permissionManagerProvider, cameraProviderFutureProvider, mainExecutorProvider, storeManagerProvider, repositoryProvider, connectionRepositoryProvider);
  }

  public static ScanQrForOnBoardingViewModel newInstance(PermissionManager permissionManager,
      ListenableFuture<ProcessCameraProvider> cameraProviderFuture, Executor mainExecutor,
      StoreManager storeManager, QrCodeRepository repository,
      ConnectionRepository connectionRepository) {
    // Because this takes plain values instead of providers, a view model can be built with
    // hand-made dependencies without going through get(). All six parameter types differ, so
    // passing them in the wrong order fails to compile.
    return new ScanQrForOnBoardingViewModel(permissionManager, cameraProviderFuture, mainExecutor, storeManager, repository, connectionRepository);
  }
}
