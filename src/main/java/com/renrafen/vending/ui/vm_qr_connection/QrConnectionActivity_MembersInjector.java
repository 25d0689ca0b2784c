/*
 * Fills the scanQrCodeUtils field of an already existing QrConnectionActivity, since the platform
 * creates activities and Dagger cannot pass values to their constructors. injectMembers reads the
 * provider once per call and hands the value to the static setter.
 */
package com.renrafen.vending.ui.vm_qr_connection;

import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QrConnectionActivity_MembersInjector implements MembersInjector<QrConnectionActivity> {
  private final Provider<ScanQrCodeUtils> scanQrCodeUtilsProvider;

  public QrConnectionActivity_MembersInjector(Provider<ScanQrCodeUtils> scanQrCodeUtilsProvider) {
    this.scanQrCodeUtilsProvider = scanQrCodeUtilsProvider;
  }

  public static MembersInjector<QrConnectionActivity> create(
      Provider<ScanQrCodeUtils> scanQrCodeUtilsProvider) {
    return new QrConnectionActivity_MembersInjector(scanQrCodeUtilsProvider);
  }

  @Override
  public void injectMembers(QrConnectionActivity instance) {
    injectScanQrCodeUtils(instance, scanQrCodeUtilsProvider.get());
  }

  public static void injectScanQrCodeUtils(QrConnectionActivity instance,
      ScanQrCodeUtils scanQrCodeUtils) {
    // The field is assigned directly from this class, so it must stay visible within this package;
    // making it private would break compilation.
    instance.scanQrCodeUtils = scanQrCodeUtils;
  }
}
