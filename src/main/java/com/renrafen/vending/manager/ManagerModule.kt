package com.renrafen.vending.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.renrafen.vending.manager.bluetooth.BleSessionManager
import com.renrafen.vending.ui.scan_vending_point.scan_qrcode.ScanQrCodeUtils
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.Executor
import javax.inject.Singleton

/**
 * The device managers the screens and view models take, and the state of the machine being
 * connected, one for the whole app (the main page, the home page and the QR connection share it),
 * and the BLE session with it; the camera of the code scanners and the main thread's executor.
 */
@Module
@InstallIn(SingletonComponent::class)
object ManagerModule {

    @Provides
    fun provideBluetoothAdapter(@ApplicationContext context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    @Provides
    fun provideNfcManager(@ApplicationContext context: Context): NfcManager = NfcManager(context)

    @Provides
    @Singleton
    fun provideScanQrCodeUtils(): ScanQrCodeUtils = ScanQrCodeUtils()

    /** One GATT session for the app: the session screen drives it and the receipt closes it. */
    @Provides
    @Singleton
    fun provideBleSessionManager(@ApplicationContext context: Context, adapter: BluetoothAdapter?): BleSessionManager =
        BleSessionManager(context, adapter)

    @Provides
    fun provideCameraProviderFuture(@ApplicationContext context: Context): ListenableFuture<ProcessCameraProvider> =
        ProcessCameraProvider.getInstance(context)

    @Provides
    fun provideMainExecutor(@ApplicationContext context: Context): Executor = ContextCompat.getMainExecutor(context)
}
