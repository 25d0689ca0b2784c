/*
 * Runs one Bluetooth LE session with a vending machine. It finds the device by scanning, connects,
 * discovers services, enables credit notifications, writes the welcome and ack values, and turns
 * each machine notification into a stored wallet transaction. GATT and scan callbacks push their
 * results into unlimited channels. Each suspend call starts one operation and then waits for the
 * matching result, mostly with a timeout. Decrypted notifications leave through the channel given
 * to initChannels; the caller passes each one to processCreditNotificationSuspend and then
 * writeAckCharacteristic. Session state is kept in fields here and in the companion's PRICE, which
 * every instance shares.
 */
package com.renrafen.vending.manager.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.renrafen.vending.SmartVendingApplication
import com.renrafen.vending.manager.CrashlyticsManager
import com.renrafen.vending.manager.crypto.CryptoManager
import com.renrafen.vending.model.CreditCardMode
import com.renrafen.vending.model.DiscountSurchargeMode
import com.renrafen.vending.model.DiscountSurchargeWelfareMode
import com.renrafen.vending.model.FreeMode
import com.renrafen.vending.model.FreeRecycleMode
import com.renrafen.vending.model.FreeVendMode
import com.renrafen.vending.model.FreeVendMultiTypeMode
import com.renrafen.vending.model.FreeVendWelfareCredit
import com.renrafen.vending.model.FreeVendWelfareMode
import com.renrafen.vending.model.NegCreditMode
import com.renrafen.vending.model.NegCreditNDispMode
import com.renrafen.vending.model.VendingMachine
import com.renrafen.vending.model.VmMode
import com.renrafen.vending.model.WalletMode
import com.renrafen.vending.model.type.TypeTransaction
import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.persistence.dao.UserPromoDAO
import com.renrafen.vending.persistence.dao.UserWalletDAO
import com.renrafen.vending.persistence.entity.LastTransactionRealm
import com.renrafen.vending.persistence.entity.WalletRealmEntity
import com.renrafen.vending.persistence.realm.RealmManager
import com.renrafen.vending.ui.connection.vm_connection.model.LastOperation
import com.renrafen.vending.util.BleUtils
import com.renrafen.vending.util.FormatUtil
import com.renrafen.vending.util.OSUtils
import com.renrafen.vending.util.toFormattedAmount
import com.renrafen.vending.util.exceptions.TransactionNotFoundException
import com.renrafen.vending.util.exceptions.UserNotFoundException
import com.renrafen.vending.util.logger.EventsLog
import com.renrafen.vending.util.logger.LoggableEvents
import com.renrafen.vending.util.logger.logdatamodel.AckWrittenData
import com.renrafen.vending.util.logger.logdatamodel.AckWrittenOnDiscData
import com.renrafen.vending.util.logger.logdatamodel.BeginConnectionData
import com.renrafen.vending.util.logger.logdatamodel.BeginNotificationElabData
import com.renrafen.vending.util.logger.logdatamodel.DuplicateTransactionData
import com.renrafen.vending.util.logger.logdatamodel.LocalCreditWrittenData
import com.renrafen.vending.util.logger.logdatamodel.NotificationReceivedData
import com.renrafen.vending.util.logger.logdatamodel.OnBleCallback
import com.renrafen.vending.util.logger.logdatamodel.WelfareCreditPurchaseLogData
import com.renrafen.vending.util.logger.logdatamodel.WriteWelcomeData
import com.renrafen.vending.util.logger.logdatamodel.WritingAckData
import io.realm.Realm
import java.math.BigDecimal
import java.math.RoundingMode.HALF_UP
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Needs initChannels before the GATT callback can report a state change while bleConnected is true
 * or deliver a credit notification. connect, discoverServices and subscribeToCreditNotification
 * must run in that order before any write, because the write and subscribe calls dereference
 * bluetoothGatt with !!. The adapter may be null, and then both scan functions return null without
 * scanning.
 */
class BleSessionManager(context: Context, private val bluetoothAdapter: BluetoothAdapter?) {

    /**
     * The application context is kept instead of the passed one, so an activity context is not
     * held for the lifetime of the session. It is used for the permission check, connectGatt, the
     * crypto manager and composing the written values.
     */
    private val applicationContext = context.applicationContext

    /** COROUTINES */
    private var lastTransactionId: Int = -1

    /**
     * Set to true outside this class and reset only in disconnectGattServer. It decides where
     * onConnectionStateChange sends events: to stateChannel while true, and to connectionChannel,
     * read by connectSuspend, while false.
     */
    @Volatile
    var bleConnected: Boolean = false
    /**
     * Unlimited capacity means trySend from the callback thread never fails for lack of room.
     * Welcome and ack writes share this channel, so each waiter drops results until one carries
     * its own UUID.
     */
    private val writeCharacteristicChannel = Channel<BluetoothResult.CharacteristicWrite>(Channel.UNLIMITED)
    /**
     * Filled by onDescriptorWrite and read only by subscribeToCreditNotification.
     */
    private val descriptorChannel = Channel<BluetoothResult.DescriptorWrite>(Channel.UNLIMITED)
    /**
     * Filled by onServicesDiscovered and read only by discoverServices.
     */
    private val servicesChannel = Channel<BluetoothResult.ServiceDiscover>(Channel.UNLIMITED)
    /**
     * Receives connection-state changes only while bleConnected is false, that is during
     * connection attempts. connectSuspend reads the first one after each connectGatt call.
     */
    private val connectionChannel = Channel<BluetoothResult.ConnectionState>(Channel.UNLIMITED)
    /**
     * Both scan functions read from this one channel. Every result of whichever scan is running
     * lands here.
     */
    private val scanResultChannel = Channel<ScanResult>(Channel.UNLIMITED)

    /**
     * Written on each connection-state change. It becomes true only when the session was connected
     * and the status is one of the four companion codes, and false otherwise.
     * writeAckCharacteristic reads it to choose the offline handling instead of a GATT write.
     */
    @Volatile
    var stopTransactionLifecycle: Boolean = false


    /**
     * Replaced by every connectSuspend call. The GATT read and write functions expect it to be
     * non-null and throw otherwise.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Holds the welfare remaining value seen at the last purchase (creditType 2) in
     * FreeVendWelfareCredit mode. A later credit reversal (creditType 4) reads it to split the
     * refund between welfare and wallet. It survives across notifications and sessions of the same
     * instance.
     */
    private var initialWelfare = 0.0

    /** SUSPEND FUNCTIONS */

    fun initChannels(
        stateChannel: Channel<BluetoothResult.ConnectionState>,
        creditNotificationChannel: Channel<VmNotification>
    ) {
        // Both targets are lateinit. A connected-state callback or a credit notification that
        // arrives before this call throws UninitializedPropertyAccessException on the callback
        // thread.
        this.stateChannel = stateChannel
        this.creditNotificationChannel = creditNotificationChannel
    }

    /**
     * A null device comes back when the adapter is off, the fine location permission is missing,
     * nothing matched within 4000 ms, or the match was not connectable. That case returns
     * connectionErrorState without ever calling connectGatt.
     */
    suspend fun connect(bleAddress: String): BluetoothResult.ConnectionState {
        val bleDevice = findBleDeviceByAddress(bleAddress)
        Log.d(TAG, "bleDevice $bleDevice")
        return if (bleDevice != null) {
            directConnect(bleDevice)
        } else {
            connectionErrorState
        }
    }

    /**
     * With CONNECTION_ATTEMPTS = 3 the loop tries twice and returns on the first success. The
     * third attempt's result is returned whatever it is. Each attempt waits up to 5000 ms, so a
     * device that never answers costs about 15 seconds.
     */
    @SuppressLint("MissingPermission")
    private suspend fun directConnect(bleDevice: BluetoothDevice): BluetoothResult.ConnectionState {
        EventsLog.logEvent(LoggableEvents.Events.BEGIN_CONNECTION, BeginConnectionData(bleDevice.address))
        for (i in 0 until CONNECTION_ATTEMPTS - 1) {
            Log.d(TAG, "Ble connection attempt ${i + 1}")
            val result = connectSuspend(bleDevice)
            // Both conditions are required. A callback with GATT_SUCCESS but a disconnected state
            // counts as a failed attempt and leads to another try.
            if (result.status == BluetoothGatt.GATT_SUCCESS &&
                result.newState == BluetoothProfile.STATE_CONNECTED
            ) {
                return result
            }
        }
        Log.d(TAG, "Ble last connection attempt")
        return connectSuspend(bleDevice)
    }

    /**
     * The scan filter carries the address, so the first result received is taken as the device,
     * with no further comparison.
     */
    @SuppressLint("MissingPermission")
    private suspend fun findBleDeviceByAddress(bleAddress: String): BluetoothDevice? {
        if (bluetoothAdapter?.isEnabled != true) return null

        if (!hasGpsPermission()) return null

        val filters = ArrayList<ScanFilter>().apply {
            add(ScanFilter.Builder().setDeviceAddress(bleAddress).build())
        }
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

        Log.d(TAG, "Start scan to find device with bleAddress $bleAddress")
        bluetoothLeScanner.startScan(filters, scanSettings, scanCallback)

        // The block yields null both on timeout and when the device was found but is not
        // connectable. Both cases end in the null branch below.
        val scanResult = withTimeoutOrNull(SCAN_SINGLE_DEVICE_TIMEOUT) {
            val result = scanResultChannel.receive()
            bluetoothLeScanner.stopScan(scanCallback)
            val isDeviceConnectable = ConnectionManager.isDeviceConnectable(result)
            Log.d(TAG, "Stop scan, device found (connectable: $isDeviceConnectable)")
            if (isDeviceConnectable) result else null
        }

        return if (scanResult == null) {
            Log.d(TAG, "Stop scan for timeout, device not found")
            // In the not-connectable case the scan was already stopped inside the block, so
            // stopScan runs a second time here, and the log line still says timeout.
            bluetoothLeScanner.stopScan(scanCallback)
            null
        } else {
            scanResult.device
        }
    }

    /**
     * Scans with no filter and returns the first result whose advertised name equals bleName
     * within 4000 ms. It only finds the device and does not connect to it or change bluetoothGatt.
     */
    @SuppressLint("MissingPermission")
    suspend fun findBleDeviceByName(bleName: String): BluetoothDevice? {
        if (bluetoothAdapter?.isEnabled != true) return null

        if (!hasGpsPermission()) return null

        val filters = ArrayList<ScanFilter>()
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val bluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

        Log.d(TAG, "Start scan to find device with BleName $bleName")

        bluetoothLeScanner.startScan(filters, scanSettings, scanCallback)

        val scanResult = withTimeoutOrNull(SCAN_SINGLE_DEVICE_TIMEOUT) {
            var result = scanResultChannel.receive()
            // A result whose device has no name compares as unequal and is skipped. Without a
            // match before the timeout, the loop keeps receiving until withTimeoutOrNull cancels
            // it.
            while (result.device.name != bleName) {
                result = scanResultChannel.receive()
            }
            bluetoothLeScanner.stopScan(scanCallback)
            val isDeviceConnectable = ConnectionManager.isDeviceConnectable(result)
            Log.d(
                TAG,
                "Stop scan, device found using name (connectable: $isDeviceConnectable) -- BLE: ${result.device.name} - $bleName"
            )

            if (isDeviceConnectable) result else null
        }

        return if (scanResult == null) {
            Log.d(TAG, "Stop scan for timeout, device not found")
            bluetoothLeScanner.stopScan(scanCallback)
            null
        } else {
            scanResult.device
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked. When it is missing, both scan functions return null
     * before touching the scanner.
     */
    private fun hasGpsPermission(): Boolean {
        return (ContextCompat.checkSelfPermission(
            applicationContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Needs a prior successful connect. On any services callback, success or failure, it clears
     * the logged user's stored current transaction ids and resets lastTransactionId to -1, so id
     * ordering restarts for the new session. On timeout neither reset happens and the result is
     * false.
     */
    @SuppressLint("MissingPermission")
    suspend fun discoverServices(): Boolean {
        bluetoothGatt!!.discoverServices()
        return withTimeoutOrNull(DISCOVER_SERVICE_TIMEOUT) {
            val serviceDiscover = servicesChannel.receive()
            val result = serviceDiscover.status == BluetoothGatt.GATT_SUCCESS

            // This runs together with the lastTransactionId reset below, so a new session's
            // notification ids are compared against neither store's old values.
            RealmManager.deleteAllCurrentTransactionIds(UserDAO.getLoggedUserId())
            lastTransactionId = -1

            result
        } ?: false
    }

    /**
     * Composes the welcome bytes from the machine and mode, writes them, and waits up to 3000 ms
     * for the write callback on the welcome UUID. It returns true only for GATT_SUCCESS and false
     * on any other status or on timeout.
     */
    @Throws(UserNotFoundException::class)
    @SuppressLint("MissingPermission")
    suspend fun writeWelcomeCharacteristic(vm: VendingMachine, mode: VmMode?): Boolean {

        val uuid = ConnectionManager.WELCOME_CHARACTERISTIC_UUID
        val gattCharacteristic =
            bluetoothGatt!!.getService(ConnectionManager.SERVICE_UUID).getCharacteristic(uuid)
        val value = ConnectionManager.composeWriteWelcomeData(applicationContext, vm, mode)
        // writeCharacteristic sends the value held by the characteristic object, so the value must
        // be set before the write call.
        gattCharacteristic.value = value

        bluetoothGatt!!.writeCharacteristic(gattCharacteristic)
        EventsLog.logEvent(
            LoggableEvents.Events.WRITE_WELCOME,
            WriteWelcomeData(vm.bleAddress, value, vm.vmType)
        )

        return withTimeoutOrNull(WELCOME_TIMEOUT) {
            var result = writeCharacteristicChannel.receive()
            while (result.uuid != uuid) {
                result = writeCharacteristicChannel.receive()
            }
            result.status == BluetoothGatt.GATT_SUCCESS
        } ?: false
    }

    /**
     * Returns DISCONNECTED when the link is flagged as lost and the notification type is NORMAL or
     * DENIED. In that case the stored transaction is handled offline instead of being
     * acknowledged. Otherwise it writes and waits up to 3000 ms. SUCCESS needs GATT_SUCCESS and a
     * true result from parseAckWritten. Every other outcome is ERROR, or DISCONNECTED if the flag
     * was set during the wait.
     */
    @SuppressLint("MissingPermission")
    suspend fun writeAckCharacteristic(
        success: Boolean,
        creditNotification: VmNotification,
        transactionType: Int,
        vm: VendingMachine,
        mode: VmMode?
    ): WritingAckResult {

        val uuid = ConnectionManager.ACK_CHARACTERISTIC_UUID
        val gattCharacteristic =
            bluetoothGatt!!.getService(ConnectionManager.SERVICE_UUID).getCharacteristic(uuid)
        val transactionId = creditNotification.transactionId
        // PRICE comes from the companion. It was last set by a FreeVendWelfareCredit purchase in
        // any instance, and otherwise keeps its previous value, which starts as ZERO.
        val value =
            ConnectionManager.composeWriteAckData(applicationContext, success, transactionId, transactionType, PRICE, mode)
        gattCharacteristic.value = value


        if (stopTransactionLifecycle && (creditNotification.type == BleUtils.BleNotificationType.NORMAL || creditNotification.type == BleUtils.BleNotificationType.DENIED)) { //se la transazione era stata passato come completata con success letto da bel, ma il bluetooth, a causa di un errore si è disconnesso prima della scrittura
            handleWritingAckOnBleDisc(creditNotification, transactionType, vm, mode) // cerchiamo questa transid nel db e andiamo a scrivere quanto necessario per ognuna delle tipologie (Purchase, credit reversal, charge)
            return WritingAckResult.DISCONNECTED
        }

        bluetoothGatt!!.writeCharacteristic(gattCharacteristic)
        EventsLog.logEvent(
            LoggableEvents.Events.WRITING_ACK,
            WritingAckData(
                FormatUtil.cleanMacAddress(vm.bleAddress),
                if (success) "A" else "N",
                transactionId,
                FormatUtil.getTransactionType(transactionType),
                creditNotification.vmTransactionTimestamp.toString()
            )
        )
        // Results for other UUIDs, such as a late welcome write, are received and dropped until
        // the ack UUID arrives or the timeout expires.
        return withTimeoutOrNull(ACK_TIMEOUT) {
            var result = writeCharacteristicChannel.receive()
            while (result.uuid != uuid) {
                result = writeCharacteristicChannel.receive()
            }

            //con questo metodo andiamo ad individuare il tipo reale di transID che è stata scritta
            return@withTimeoutOrNull if (result.status == BluetoothGatt.GATT_SUCCESS &&
                parseAckWritten(result.data, vm, mode, creditNotification)
            ) {
                WritingAckResult.SUCCESS
            } else {
                // A write that completed with a non-success status, or whose read-back check
                // failed, is logged with the callback status before returning ERROR.
                EventsLog.logEvent(
                    LoggableEvents.Events.ERROR_WRITING_ACK_ON_DISC,
                    AckWrittenOnDiscData(
                        creditNotification.transactionId,
                        FormatUtil.getTransactionType(transactionType),
                        "",
                        result.status,
                        creditNotification.vmTransactionTimestamp.toString(),
                        bleConnected.toString()
                    )
                )
                WritingAckResult.ERROR

            }
        } ?: run {
            // The timeout is logged with status -1 to mark that no write callback arrived.
            EventsLog.logEvent(
                LoggableEvents.Events.ERROR_WRITING_ACK_ON_DISC,
                AckWrittenOnDiscData(
                    creditNotification.transactionId,
                    FormatUtil.getTransactionType(transactionType),
                    "",
                    -1,
                    creditNotification.vmTransactionTimestamp.toString(),
                    bleConnected.toString()
                )
            )
            // The same check is repeated here because a disconnection during the 3000 ms wait sets
            // stopTransactionLifecycle from the callback thread.
            if (stopTransactionLifecycle && (creditNotification.type == BleUtils.BleNotificationType.NORMAL || creditNotification.type == BleUtils.BleNotificationType.DENIED)) {
                handleWritingAckOnBleDisc(creditNotification, transactionType, vm, mode)
                return WritingAckResult.DISCONNECTED
            } else {
                return WritingAckResult.ERROR
            }
        }

    }

    /**
     * Looks up the stored transaction with the notification's id for the logged user. If none is
     * found it reports, logs and returns. Otherwise it logs by transaction type. Credits and
     * counters are changed only when the last logged user's exeWritingAckOnBleDisc is true; a null
     * or false flag leaves everything as stored.
     */
    private suspend fun handleWritingAckOnBleDisc(
        creditNotification: VmNotification,
        transactionType: Int,
        vm: VendingMachine,
        mode: VmMode?
    ) {
        //cerchiamo la transazione in uno dei db andiamo a fare un rollback di quanto fatto per quel tipo di transazione
        Realm.getDefaultInstance().use { realm ->
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)
            val transaction =
                RealmManager.getTransactionByTransactionId(UserDAO.getLoggedUserId(), creditNotification.transactionId, realm)
                    ?: run {
                        CrashlyticsManager.reportException(TransactionNotFoundException())
                        EventsLog.logEvent(
                            LoggableEvents.Events.ERROR_WRITING_ACK_ON_DISC,
                            AckWrittenOnDiscData(
                                creditNotification.transactionId,
                                FormatUtil.getTransactionType(transactionType),
                                "",
                                null,
                                creditNotification.vmTransactionTimestamp.toString(),
                                bleConnected.toString()
                            )
                        )
                        return
                    }

            val exeWritingAckOnBleDisc = RealmManager.getLastLoggedUser(realm)?.exeWritingAckOnBleDisc

            when (transaction.type) {
                TypeTransaction.PURCHASE -> run {
                    EventsLog.logEvent(
                        LoggableEvents.Events.WRITING_ACK_P_ON_DISC,
                        AckWrittenOnDiscData(
                            creditNotification.transactionId,
                            FormatUtil.getTransactionType(transactionType),
                            transaction.type?.name,
                            null,
                            creditNotification.vmTransactionTimestamp.toString(),
                            bleConnected.toString()
                        )
                    )
                    // Undoes a stored purchase. Example: transaction previousCredit 10.00,
                    // currentCredit 8.00 gives a difference of 2.00; with the wallet at 8.00 the
                    // local credit goes back to 10.00.
                    if (exeWritingAckOnBleDisc == true) {
                        //abbiamo scritto negativo, possiamo resettare tutto
                        val transactionCreditDifference = transaction.run {
                            previousCredit.subtract(currentCredit)
                        }

                        val newCurrentCredit = currentWallet.walletCredit.add(transactionCreditDifference)
                        RealmManager.suspendUpdateLocalCredit(newCurrentCredit, transaction.timestamp.toLong(), realm)
                        // The purchase record is kept but marked acknowledged, sent and rolled
                        // back. The wallet update above runs first, outside this Realm
                        // transaction.
                        realm.executeTransaction {
                            transaction.run {
                                ackWritten = true
                                creditSent = 1
                                rollbacked = true
                            }
                        }

                        // Gives back the free-vend or discount use that the purchase consumed,
                        // using the rack position stored with the transaction.
                        rollbackPurchaseModes(mode, vm, currentWallet, transaction.rackPosition)

                    }

                }
                TypeTransaction.CREDIT_REVERSAL -> run {
                    EventsLog.logEvent(
                        LoggableEvents.Events.WRITING_ACK_CR_ON_DISC,
                        AckWrittenOnDiscData(
                            creditNotification.transactionId,
                            FormatUtil.getTransactionType(transactionType),
                            transaction.type?.name,
                            null,
                            creditNotification.vmTransactionTimestamp.toString(),
                            bleConnected.toString()
                        )
                    )
                    if (exeWritingAckOnBleDisc == true) {
                        // For a reversal the difference is currentCredit minus previousCredit.
                        // Example: 8.00 to 10.00 gives 2.00, so a wallet of 8.00 becomes 10.00
                        // when handleCreditReversal writes it.
                        val transactionCreditDifference = transaction.run {
                            currentCredit.subtract(previousCredit)
                        }

                        val newCurrentCredit = currentWallet.walletCredit.add(transactionCreditDifference)
                        val walletCurrentCredit = currentWallet.walletCredit //walletCurrentCredit is the current amount on wallet table
                        // The reversed purchase is looked up with the id just before the
                        // reversal's id. Without it, nothing changes and only an exception is
                        // reported.
                        val previousTransaction =
                            RealmManager.getPreviousTransactionByTransactionId(
                                UserDAO.getUserId(),
                                creditNotification.transactionId - 1,
                                realm
                            )

                        if (previousTransaction != null) {
                            handleCreditReversal(
                                mode = mode,
                                vm = vm,
                                currentWallet = currentWallet,
                                transactionToReverse = previousTransaction,
                                realm = realm,
                                transactionOnDb = transaction,
                                previousCredit = walletCurrentCredit,
                                currentCredit = newCurrentCredit
                            )

                        } else {
                            CrashlyticsManager.reportException(TransactionNotFoundException())
                        }

                    }
                }
                TypeTransaction.CHARGE -> run {
                    EventsLog.logEvent(
                        LoggableEvents.Events.WRITING_ACK_R_ON_DISC,
                        AckWrittenOnDiscData(
                            creditNotification.transactionId,
                            FormatUtil.getTransactionType(transactionType),
                            transaction.type?.name,
                            null,
                            creditNotification.vmTransactionTimestamp.toString(),
                            bleConnected.toString()
                        )
                    )
                    if (exeWritingAckOnBleDisc == true) {

                        // A charge adds its difference to the wallet. Example: 5.00 to 15.00 gives
                        // 10.00, so a wallet of 5.00 becomes 15.00 in handleCharge.
                        val transactionCreditDifference = transaction.run {
                            currentCredit.subtract(previousCredit)
                        }

                        val newCurrentCredit = currentWallet.walletCredit.add(transactionCreditDifference)
                        val walletCurrentCredit = currentWallet.walletCredit

                        handleCharge(
                            mode = mode,
                            vm = vm,
                            currentWallet = currentWallet,
                            realm = realm,
                            transactionOnDb = transaction,
                            previousCredit = walletCurrentCredit,
                            currentCredit = newCurrentCredit
                        )
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Checks the value written to the ack characteristic after a successful write. It returns true
     * without any check for credit card modes and vmType 7. It needs at least 3 decrypted bytes.
     * The id is read from byte 1 as an unsigned byte, 0..255, as the notifications carry it.
     */
    private suspend fun parseAckWritten(
        data: ByteArray,
        vm: VendingMachine,
        mode: VmMode?,
        creditNotification: VmNotification
    ): Boolean {
        // credit card modes and machines of type 7 are not checked
        if (mode is CreditCardMode || vm.vmType == 7) return true

        // The same current AES key is used to decrypt notifications in parseNotification.
        val cryptoManager = CryptoManager.getInstance(applicationContext)
        val parsedData = cryptoManager.doAesDecrypt(data, cryptoManager.getmCurrentAesSymmetricKey())
        if (parsedData.size >= 3) {
            val ackValue = parsedData[0]
            val ackTransactionId = parsedData[1].toInt() and 0xFF
            // Only transaction type 0 reaches the database work below; any other value falls
            // through to the reset and returns false.
            val currentTransactionType = ConnectionManager.TRANSACTION_TYPE
            EventsLog.logEvent(
                LoggableEvents.Events.ACK_WRITTEN,
                AckWrittenData(
                    ackTransactionId,
                    FormatUtil.getTransactionType(currentTransactionType),
                    vm.bleAddress,
                    creditNotification.vmTransactionTimestamp.toString()
                )
            )

            // first byte 'A' (65)
            if (ackValue.toInt() == 65 && currentTransactionType == 0) {
                Realm.getDefaultInstance().use { realm ->
                    val currentWallet = UserWalletDAO.getCurrentWallet(realm)
                    // The record is looked up with the id decoded from the written ack, not with
                    // the notification's id.
                    val transaction =
                        RealmManager.getTransactionByTransactionId(UserDAO.getLoggedUserId(), ackTransactionId, realm)
                    if (transaction == null) {
                        CrashlyticsManager.reportException(TransactionNotFoundException())
                        return false
                    }

                    // Example: a charge from 5.00 to 15.00 gives a difference of 10.00, so a
                    // wallet of 5.00 yields newCurrentCredit 15.00. For a purchase the value is
                    // used only in the log events below.
                    val transactionCreditDifference = transaction.run {
                        currentCredit.subtract(previousCredit)
                    }
                    val newCurrentCredit = currentWallet.walletCredit.add(transactionCreditDifference)
                    val walletCurrentCredit = currentWallet.walletCredit

                    when (transaction.type) {
                        TypeTransaction.PURCHASE -> {
                            // A purchase is only marked acknowledged here; the wallet credit is
                            // not changed in this branch.
                            realm.executeTransaction { transaction.ackWritten = true }
                            if (mode is FreeVendWelfareCredit) {
                                // Example: previousCredit 10.00 and currentCredit 9.50 give 0.50.
                                // If welfareAmount is exactly 0.0, the plain local credit event is
                                // logged. Otherwise a non-zero difference means the wallet paid
                                // part of the price, and a zero difference means the welfare
                                // balance paid all of it.
                                val creditDifference = Math.abs(
                                    transaction.currentCredit.toDouble() - transaction.previousCredit.toDouble()
                                )
                                if (transaction.welfareAmount == 0.0) {
                                    EventsLog.logEvent(
                                        LoggableEvents.Events.LOCAL_CREDIT_WRITTEN,
                                        LocalCreditWrittenData(
                                            transaction.transactionBleAddress,
                                            newCurrentCredit.toFloat(),
                                            ackTransactionId
                                        )
                                    )
                                } else if (creditDifference != 0.0) {
                                    EventsLog.logEvent(
                                        LoggableEvents.Events.LOCAL_CREDIT_WRITTEN_WELFARE_CREDIT_AND_WALLET_CREDIT,
                                        WelfareCreditPurchaseLogData(
                                            transaction.transactionBleAddress,
                                            creditNotification.walletLocalCredit.toFloat(),
                                            ackTransactionId,
                                            creditNotification.credit.toFloat(),
                                            creditNotification.creditReversal,
                                            creditNotification.rackPosition,
                                            mode.welfareServiceRemainingValue
                                        )
                                    )
                                } else {
                                    EventsLog.logEvent(
                                        LoggableEvents.Events.LOCAL_CREDIT_WRITTEN_WELFARE_CREDIT,
                                        WelfareCreditPurchaseLogData(
                                            transaction.transactionBleAddress,
                                            creditNotification.walletLocalCredit.toFloat(),
                                            ackTransactionId,
                                            creditNotification.credit.toFloat(),
                                            creditNotification.creditReversal,
                                            creditNotification.rackPosition,
                                            mode.welfareServiceRemainingValue
                                        )
                                    )
                                }
                            } else if (mode is WalletMode) {
                                EventsLog.logEvent(
                                    LoggableEvents.Events.LOCAL_CREDIT_WRITTEN,
                                    LocalCreditWrittenData(
                                        transaction.transactionBleAddress,
                                        newCurrentCredit.toFloat(),
                                        ackTransactionId
                                    )
                                )
                            }
                        }
                        TypeTransaction.CREDIT_REVERSAL -> {
                            // A reversal needs the record of the transaction whose id is one
                            // lower. Without it the method returns false, so
                            // writeAckCharacteristic reports ERROR although the GATT write
                            // succeeded.
                            val previousTransaction =
                                RealmManager.getPreviousTransactionByTransactionId(
                                    UserDAO.getUserId(),
                                    ackTransactionId - 1,
                                    realm
                                )
                            if (previousTransaction == null) {
                                CrashlyticsManager.reportException(TransactionNotFoundException())
                                return false
                            }
                            handleCreditReversal(
                                mode = mode,
                                vm = vm,
                                currentWallet = currentWallet,
                                transactionToReverse = previousTransaction,
                                realm = realm,
                                transactionOnDb = transaction,
                                previousCredit = walletCurrentCredit,
                                currentCredit = newCurrentCredit
                            )
                            EventsLog.logEvent(
                                LoggableEvents.Events.LOCAL_CREDIT_WRITTEN,
                                LocalCreditWrittenData(
                                    transaction.transactionBleAddress,
                                    newCurrentCredit.toFloat(),
                                    ackTransactionId
                                )
                            )
                        }
                        TypeTransaction.CHARGE -> {
                            // Writes the charge's credits to the record and the wallet before the
                            // log event, which reads the same newCurrentCredit.
                            handleCharge(
                                mode = mode,
                                vm = vm,
                                currentWallet = currentWallet,
                                realm = realm,
                                transactionOnDb = transaction,
                                previousCredit = walletCurrentCredit,
                                currentCredit = newCurrentCredit
                            )
                            EventsLog.logEvent(
                                LoggableEvents.Events.LOCAL_CREDIT_WRITTEN,
                                LocalCreditWrittenData(
                                    transaction.transactionBleAddress,
                                    newCurrentCredit.toFloat(),
                                    ackTransactionId
                                )
                            )
                        }
                        else -> return false
                    }
                    return true
                }
            }
        }

        // Reached when fewer than 3 bytes decrypt, the first byte is not 65, or the type is not 0.
        // The returns inside the Realm block above leave TRANSACTION_TYPE unchanged.
        ConnectionManager.TRANSACTION_TYPE = -1
        return false
    }

    /**
     * Each call opens a new GATT client with autoConnect false over LE transport and stores it in
     * bluetoothGatt. The first state change then arrives on connectionChannel because bleConnected
     * is still false. Without one within 5000 ms, connectionErrorState is returned.
     */
    @SuppressLint("MissingPermission")
    private suspend fun connectSuspend(bleDevice: BluetoothDevice): BluetoothResult.ConnectionState {
        bluetoothGatt = bleDevice.connectGatt(applicationContext, false, gattClientCallback, BluetoothDevice.TRANSPORT_LE)
        return withTimeoutOrNull(CONNECTION_ATTEMPT_TIMEOUT) {
            connectionChannel.receive()
        } ?: connectionErrorState
    }

    @SuppressLint("MissingPermission")
    suspend fun subscribeToCreditNotification(): Boolean {
        val uuid = ConnectionManager.CREDIT_NOTIFICATION_CHARACTERISTIC_UUID
        val gattCharacteristic =
            bluetoothGatt!!.getService(ConnectionManager.SERVICE_UUID)
                .getCharacteristic(uuid)
        // Enables delivery to onCharacteristicChanged on this side. The descriptor write below
        // asks the machine to send the notifications.
        bluetoothGatt!!.setCharacteristicNotification(gattCharacteristic, true)

        val descriptor = gattCharacteristic.getDescriptor(ConnectionManager.DESCRIPTOR_UUID)
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        bluetoothGatt!!.writeDescriptor(descriptor)

        // This wait has no timeout, so the call suspends until onDescriptorWrite delivers a
        // result.
        return descriptorChannel.receive().status == BluetoothGatt.GATT_SUCCESS
    }

    @SuppressLint("WrongConstant")
    fun disconnectGattServer() {
        // Disconnect and close run only while the session is flagged connected. Both flags are
        // cleared either way, and bluetoothGatt keeps its reference.
        if (bleConnected) {
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
        }
        bleConnected = false
        SmartVendingApplication.bleConnected = false
    }

    /** PARSER FUNCTIONS */
    private fun parseNotification(encryptedData: ByteArray, bleDevice: BluetoothDevice?): VmNotification {

        // Called from onCharacteristicChanged, so decryption, the Realm read and logging run on
        // the GATT callback thread.
        val cryptoManager = CryptoManager.getInstance(applicationContext)
        val parsedData = cryptoManager.doAesDecrypt(encryptedData, cryptoManager.getmCurrentAesSymmetricKey())
        val credit = BleUtils.getUserBalanceFromBytes(parsedData)

        val code = BleUtils.getCodeFromBytes(parsedData)
        val transactionId: Int = BleUtils.getTransactionIdFromBytes(parsedData)
        val lastUpdateCredit: Long = BleUtils.getLastUpdateCreditFromBytes(parsedData)
        val transactionType: BleUtils.BleNotificationType = BleUtils.getTransactionTypeFromBytes(parsedData)
        val checkIfLastUpdateCreditReferToVmTS = BleUtils.checkIfLastUpdateTimeStampRefersToVmTS(parsedData)
        val rackPosition = BleUtils.getRackPosition(parsedData)

        // The note joins the hex of the raw encrypted bytes and the current key index hex with no
        // separator. When the timestamp refers to the machine, its hex follows after a space.
        var note = BleUtils.byteArrayToHex(encryptedData) + CryptoManager.getInstance().getmCurrentAesSymmetricIndexKeyHex()

        if (checkIfLastUpdateCreditReferToVmTS) {
            note += " " + BleUtils.byteArrayToHex(BleUtils.getTimestampFromBytesToBytes(parsedData))
        }

        // Realm use closes the instance after the notification is built. The wallet credit read
        // here is a snapshot taken when the notification arrived.
        return Realm.getDefaultInstance().use { realm ->
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)

            val walletLocalCredit = currentWallet.walletCredit

            // The arguments are positional, so their order must match the VmNotification
            // constructor. The update time is passed only when the bytes say it refers to the
            // machine's timestamp, and null otherwise.
            VmNotification(
                credit,
                transactionId,
                transactionType,
                rackPosition,
                if (checkIfLastUpdateCreditReferToVmTS) {
                    lastUpdateCredit
                } else {
                    null
                },
                note,
                walletLocalCredit,
                bleDevice?.address ?: "",
                bleDevice?.name ?: "",
                code
            ).also {
                EventsLog.logEvent(
                    LoggableEvents.Events.NOTIFICATION_RECEIVED, NotificationReceivedData(
                        it.type.name,
                        it.code,
                        it.walletLocalCredit.toFloat(),
                        it.deviceBleAddress,
                        it.transactionId,
                        it.credit.toFloat(),
                        it.creditReversal,
                        it.rackPosition,
                        bleConnected.toString()
                    )
                )
            }


        }
    }

    /**
     * Checks the id order, applies mode-specific selection and credit-card checks, skips ids
     * already seen in the session, computes the new wallet credit, and builds a transaction
     * record. That record is stored with mode side effects per creditType, and the id is
     * remembered on success. Success(0) means stored or pre-authorised, Success(1) means already
     * handled, Error(0) optionally carries a LastOperation, and
     * ErrorWelfareCreditInsufficientAmount(0) is a separate result.
     */
    suspend fun processCreditNotificationSuspend(
        creditNotification: VmNotification,
        vm: VendingMachine,
        mode: VmMode?,
    ): CreditNotificationResult {

        EventsLog.logEvent(
            LoggableEvents.Events.BEGIN_NOTIFICATION_ELAB,
            BeginNotificationElabData(
                creditNotification.deviceBleAddress,
                creditNotification.walletLocalCredit.toFloat(),
                creditNotification.transactionId,
                creditNotification.credit.toFloat(),
                creditNotification.creditReversal,
                creditNotification.rackPosition,
                bleConnected.toString()
            )
        )

        // Used only in FreeVendWelfareCredit mode. It holds the welfare remaining value plus the
        // notification credit, rounded to two decimals; a negative value is the part the welfare
        // balance cannot cover.
        var gpsTimestampCharged = 0.0

        if (creditNotification.transactionId < 0) {
            return CreditNotificationResult.Error(0)
        }
        // Notification ids must not go backwards within a session. A negative id or an id below
        // the last one accepted returns Error(0), and the same id again returns Success(1) without
        // storing anything. lastTransactionId is updated only once a notification is stored, so a
        // resend of a rejected one is checked again.
        if (creditNotification.transactionId < lastTransactionId) {
            return CreditNotificationResult.Error(0)
        }

        if (lastTransactionId == creditNotification.transactionId) {
            return CreditNotificationResult.Success(1)
        }

        val rackPosition = creditNotification.rackPosition
        // In the three welfare modes, a purchase (creditType 2) with a rack position passes when
        // selections is null or empty or lists that position as a string. Example: selections "12"
        // and "14" with rack 13 returns WelfareWrongSelection. Other credit types and a null rack
        // skip the check.
        if (mode is FreeVendWelfareMode) {
            val selections = mode.selections

            if (creditNotification.creditType == 2 && rackPosition != null) {
                if (selections.isNullOrEmpty() || selections.any { it == rackPosition.toString() }) {
                } else {
                    return CreditNotificationResult.Error(0, LastOperation.WelfareWrongSelection)
                }
            }
        } else if (mode is FreeVendWelfareCredit) {
            val selections = mode.selections
            if (creditNotification.creditType == 2 && rackPosition != null) {
                if (selections.isNullOrEmpty() || selections.any { it == rackPosition.toString() }) {
                } else {
                    return CreditNotificationResult.Error(0, LastOperation.WelfareWrongSelection)
                }
            }
        } else if (mode is DiscountSurchargeWelfareMode) {
            val selections = mode.selections

            if (creditNotification.creditType == 2 && rackPosition != null) {
                if (selections.isNullOrEmpty() || selections.any { it == rackPosition.toString() }) {
                } else {
                    return CreditNotificationResult.Error(0, LastOperation.WelfareWrongSelection)
                }
            }
        } else if (mode is FreeVendMultiTypeMode) {
            // selections maps a rack position string to a free-vend type from 1 to 5. A rack
            // without an entry gives null, which userHasEnoughFreeVendOfType treats as false, so
            // the purchase is refused with VmServiceWrongSelection.
            val selections = mode.selections

            if (creditNotification.creditType == 2 && rackPosition != null) {
                if (userHasEnoughFreeVendOfType(selections[rackPosition.toString()])) {
                } else {
                    return CreditNotificationResult.Error(0, LastOperation.VmServiceWrongSelection)
                }
            }
        } else if (mode is CreditCardMode) {
            // In CreditCardMode, a credit equal to the pre-authorised amount is accepted without
            // storing a transaction. The amounts are compared by value, whatever their scale.
            if (mode.preAuthAmount?.compareTo(creditNotification.credit) == 0) {
                return CreditNotificationResult.Success(0)
            } else if (creditNotification.credit.signum() == 0) {
                return CreditNotificationResult.Error(0, LastOperation.CreditCardPurchaseModuleOffline)
            }
        }

        // Catches an id above lastTransactionId that the DAO already holds for this session. It
        // answers Success(1), like the equal-id case, so nothing is stored twice.
        if (UserDAO.checkTransactionInSession(creditNotification.transactionId)) {
            EventsLog.logEvent(LoggableEvents.Events.DUPLICATE_TRANSACTION, DuplicateTransactionData(vm.bleAddress,creditNotification.transactionId))
            return CreditNotificationResult.Success(1)
        }

        // Becomes true only after the insert returns. A failed insert leaves lastTransactionId
        // unchanged, so a resent notification with the same id is processed again.
        var success = false

        // A return inside this block leaves the whole function, and use closes the Realm on the
        // way out.
        Realm.getDefaultInstance().use { realm ->

            val strTimestamp = OSUtils.getTimestampAsString()

            val userIdStr = UserDAO.getLoggedUserId()
            val currentWallet = UserWalletDAO.getCurrentWallet(realm)

            // The wallet credit read now, not the snapshot inside the notification, is the base
            // for the new credit.
            val previousCredit = currentWallet.walletCredit
            //TODO::: aggiungere check promo solo se il vm è marcato acquirable promo

            val currentCredit = if (mode is FreeVendWelfareCredit) {

                // initialWelfare is captured only for purchases, so a later reversal knows how
                // much welfare was available before the purchase.
                if (creditNotification.creditType == 2) initialWelfare =
                    mode.welfareServiceRemainingValue ?: 0.00

                val welfare = mode.welfareServiceRemainingValue ?: 0.00
                val timestampCharged = welfare + creditNotification.credit.toDouble()
                // The double is converted through its string form so the two-decimal half-up
                // rounding works on the printed value. Example: remaining 3.00 and credit -2.00
                // give 1.00; remaining 1.50 and credit -2.00 give -0.50.
                gpsTimestampCharged = BigDecimal(timestampCharged.toString()).setScale(2, HALF_UP).toDouble()

                if (gpsTimestampCharged < 0.0) {
                    // The wallet pays only the part the welfare balance cannot cover. Example:
                    // -0.50 with a wallet of 10.00 gives 9.50. When the sum is zero or more, the
                    // wallet is unchanged.
                    previousCredit.add(BigDecimal(gpsTimestampCharged.toString()).setScale(2, HALF_UP))
                } else {
                    previousCredit
                }
            } else {
                // Example: a wallet of 10.00 and a credit of -1.20 give 8.80.
                previousCredit.add(creditNotification.credit)
            }
            // se lo user oltre al remaining vuole anche avere accieso a ricaricare col proprio credito, allora aggiungere una rule -> fvw amount + wallet credit = currentcredit che varia in base a se l'user ha un credito sul gestionale
            if (mode is FreeVendWelfareCredit && !(vm.vmType == 8 || vm.vmType == 7 || currentCredit >= BigDecimal.ZERO)) {
                    return CreditNotificationResult.ErrorWelfareCreditInsufficientAmount(0)
            }

            // A negative result is stored only in the two negative-credit modes; every other mode
            // returns Error(0) before anything is written.
            if (currentCredit < BigDecimal.ZERO && mode !is NegCreditNDispMode && mode !is NegCreditMode) {
                return CreditNotificationResult.Error(0)
            }


            //transactionToKeep è la transazione che andrà inserita poi nei rispettivi realm
            val transactionToKeep = LastTransactionRealm().apply {
                //1
                this.previousCredit = previousCredit
                //2
                this.currentCredit = currentCredit
                //3
                this.walletBrand = currentWallet.walletBrand
                //4
                this.timestamp = strTimestamp

                this.transactionVmTimestamp = creditNotification.vmTransactionTimestamp

                //5
                sessionToken = vm.sessionToken?.toString()
                //6
                hashFieldCustom = "" + previousCredit + currentCredit + strTimestamp
                //7
                transactionBleName = vm.cleanedBleName
                //8
                transactionBleAddress = vm.bleAddress
                //9
                this.transactionVMSerialNum = vm.vmSerial
                //10
                this.note = creditNotification.note
                //11
                this.currentTransactionId = creditNotification.transactionId

                // Kept on the record so rollbackPurchaseModes can later find the free-vend type
                // for this rack.
                this.rackPosition = rackPosition

            }

            // Only reported to analytics; it is set for DiscountSurchargeMode purchases.
            var discount = false

            //TODO: fixare il check del type

            //value 2 means purchase(credit notification)
            when (creditNotification.creditType) {
                2 -> {
                    transactionToKeep.type = TypeTransaction.PURCHASE

                    when (mode) {
                        is FreeVendMode -> {
                            transactionToKeep.isFreeVend = true
                            // FreeVendMode spends one free use of the machine's own vmType.
                            decrementFreeVend(vm.vmType, currentWallet.walletBrand, mode)

                        }
                        is FreeVendMultiTypeMode -> {
                            transactionToKeep.isFreeVend = true
                            // The type comes from the rack mapping. A rack without an entry still
                            // marks the record as free vend but decrements no counter.
                            val type = mode.selections[creditNotification.rackPosition.toString()]
                            if (type != null) {
                                decrementFreeVend(type, currentWallet.walletBrand, mode)
                            }
                        }
                        is FreeVendWelfareMode -> {
                            transactionToKeep.welfareServiceProfileId = mode.welfareServiceProfileId
                            transactionToKeep.welfareServiceId = mode.welfareServiceId
                            // Only the in-memory count on the mode changes here; no DAO counter is
                            // touched.
                            mode.freeUse = mode.freeUse - 1
                        }
                        is FreeVendWelfareCredit -> {

                            transactionToKeep.welfareServiceProfileId = mode.welfareServiceProfileId
                            // The welfare service id is stored only while a positive welfare
                            // balance remained before this purchase.
                            if (mode.welfareServiceRemainingValue != null && mode.welfareServiceRemainingValue!! > 0.00) {
                                transactionToKeep.welfareServiceId = mode.welfareServiceId
                            }

                            // Example: remaining 3.00 and gpsTimestampCharged 1.00 charge 2.00 to
                            // welfare. Remaining 1.50 and -0.50 charge the whole 1.50 to welfare.
                            val welfareCharged = if (gpsTimestampCharged < 0.0) {
                                mode.welfareServiceRemainingValue ?: 0.00
                            } else {
                                val remainingValue = mode.welfareServiceRemainingValue ?: 0.00

                                remainingValue - gpsTimestampCharged

                            }


                            transactionToKeep.welfareAmount = welfareCharged
                            // PRICE becomes the wallet's share of the purchase. Example: -0.50
                            // gives 0.50, and zero or more gives ZERO. writeAckCharacteristic
                            // sends it with the next ack from any instance.
                            PRICE = if (gpsTimestampCharged >= 0.0) {
                                BigDecimal.ZERO
                            } else if (gpsTimestampCharged < 0.0) {
                                BigDecimal(gpsTimestampCharged.toString()).setScale(2, HALF_UP).abs()
                            } else {
                                PRICE
                            }
                            Log.i("WELFARE-CREDIT-CORRISP", PRICE.toFormattedAmount())

                            if (gpsTimestampCharged < 0.0) {
                                mode.welfareServiceRemainingValue = 0.0
                            } else {
                                // Adding the credit shrinks the balance. Example: 3.00 plus -2.00
                                // leaves 1.00. A null remaining value stays null.
                                mode.welfareServiceRemainingValue = (mode.welfareServiceRemainingValue
                                    ?.plus(creditNotification.credit.setScale(2, HALF_UP).toDouble()))

                            }



                        }
                        is DiscountSurchargeMode -> {
                            // TODO: fixare per scegliere quale promo usare
                            if (UserPromoDAO.getAllPromo(realm).size > 0) {
                                // The record takes the id of the last promo in the list when any
                                // exist.
                                val promoList = UserPromoDAO.getAllPromo(realm)
                                transactionToKeep.discountId = promoList.last().promoId
                            }

                            discount = true
                            transactionToKeep.discountSurcharge =  mode.discountPercentage
                            // Only a mode that is also a DiscountSurchargeMode reaches this check,
                            // since it is nested in that branch. It spends one discount use and
                            // stores the welfare ids.
                            if( mode is DiscountSurchargeWelfareMode){

                                mode.discountUse = mode.discountUse - 1
                                transactionToKeep.welfareServiceId =  mode.welfareServiceId
                                transactionToKeep.welfareServiceProfileId = mode.welfareServiceProfileId
                            }

                        }
                    }
                }
                3 -> run {

                    transactionToKeep.type = TypeTransaction.CHARGE

                    when (mode) {
                        is FreeVendWelfareCredit -> {

                            // In this mode the computed credit stayed equal to the wallet whenever
                            // welfare plus credit was not negative, so the charge is added to the
                            // record here. Example: wallet 5.00 and charge 10.00 give 15.00. The
                            // currentCredit passed to the insert below keeps the unadjusted value.
                            transactionToKeep.currentCredit = transactionToKeep.currentCredit!!.add(creditNotification.credit)

                        }
                    }
                }
                4 -> run {

                    transactionToKeep.type = TypeTransaction.CREDIT_REVERSAL   //non cancelliamo la transizione il dato che scriviamo dovrà essere quello dell'arcotran risposta

                    // When the transaction one id lower is a stored purchase, the reversal record
                    // takes that purchase's timestamp. The insert below still receives
                    // strTimestamp.
                    if (creditNotification.transactionId > 0) {
                        val prevTransaction = RealmManager.getPreviousTransactionByTransactionId(userIdStr, creditNotification.transactionId-1, realm )
                        if (prevTransaction != null){
                            if(prevTransaction.type == TypeTransaction.PURCHASE){
                                transactionToKeep.timestamp = prevTransaction.timestamp
                            }
                        }


                    }

                    when (mode) {
                        is FreeVendWelfareMode -> {
                            transactionToKeep.welfareServiceProfileId = mode.welfareServiceProfileId
                            transactionToKeep.welfareServiceId = mode.welfareServiceId
                        }
                        is FreeVendWelfareCredit -> {
                            transactionToKeep.welfareServiceProfileId = mode.welfareServiceProfileId
                            transactionToKeep.welfareServiceId = mode.welfareServiceId

                            // Example: initialWelfare 1.50 and refund 2.00 give -0.50.
                            // welfareAmount becomes 1.50, and the 0.50 excess is added to the
                            // record's credit, so 9.50 becomes 10.00. Otherwise the whole refund
                            // returns to the welfare balance: with initialWelfare 3.00, a refund
                            // of 2.00 takes remaining 1.00 back to 3.00.
                            if (initialWelfare - creditNotification.credit.toDouble() < 0.0) {
                                transactionToKeep.welfareAmount = initialWelfare
                                val previousCreditValue = currentCredit.setScale(2, HALF_UP)
                                val creditNotDouble = BigDecimal((creditNotification.credit.toDouble()
                                        - initialWelfare).toString()).setScale(2, HALF_UP)

                                transactionToKeep.currentCredit = previousCreditValue.add(creditNotDouble)


                            } else {
                                mode.welfareServiceRemainingValue = (mode.welfareServiceRemainingValue
                                    ?.plus(creditNotification.credit.setScale(2, HALF_UP).toDouble()))


                                transactionToKeep.welfareAmount = mode.welfareServiceRemainingValue
                            }


                        }
                        is DiscountSurchargeWelfareMode -> {
                            transactionToKeep.welfareServiceProfileId = mode.welfareServiceProfileId
                            transactionToKeep.welfareServiceId = mode.welfareServiceId
                        }
                    }
                }
            }


            // Analytics are sent before the insert is attempted. isFreeVend is a nullable Boolean,
            // so only an explicit true counts.
            UserDAO.sendVmAnalytics(
                applicationContext,
                creditNotification.credit.toDouble(),
                vm.bleName,
                vm.bleAddress,
                transactionToKeep.isFreeVend == true,
                discount,
                transactionToKeep.type
            )


            try {
                // Stores the record and the new wallet credit in one call. Any exception is
                // printed and swallowed, and the method then answers Error(0).
                RealmManager.suspendInsertTransactionAndUpdateLocalCreditIfPurchase(
                    transactionToKeep,
                    userIdStr,
                    currentCredit,
                    strTimestamp.toLong(),
                    realm
                )

                success = true

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (success) {
            lastTransactionId = creditNotification.transactionId
            return CreditNotificationResult.Success(0)
        } else {
            return CreditNotificationResult.Error(0)
        }

    }

    /**
     * Reverses the counters a purchase consumed: one free use for FreeVendMode by vmType, one for
     * FreeVendMultiTypeMode by the rack's mapped type, and one discount use for
     * DiscountSurchargeWelfareMode. Any other mode is left unchanged.
     */
    private fun rollbackPurchaseModes(
        mode: VmMode?,
        vm: VendingMachine,
        currentWallet: WalletRealmEntity,
        rackPosition: Int?
    ) {
        if (mode is FreeVendMode) {
            incrementFreeVend(vm.vmType, currentWallet.walletBrand, mode)
        } else if ((mode as? FreeVendMultiTypeMode) != null) {
            // A null rack position becomes the key "null". When that key, or the rack, has no
            // mapping, no counter is restored.
            val type = (mode as FreeVendMultiTypeMode).selections[rackPosition.toString()]
            if (type != null) {
                incrementFreeVend(type, currentWallet.walletBrand, mode)
            }
        } else if (mode is DiscountSurchargeWelfareMode) {
            mode.discountUse = mode.discountUse + 1
        }
    }

    /**
     * Gives back the reversed purchase's free uses, then rewrites the reversal record with that
     * purchase's credits and rack so both records show the same amounts. Finally the wallet is set
     * to currentCredit. The wallet update is a suspend call and so cannot run inside the
     * non-suspend executeTransaction block; it runs after it.
     */
    private suspend fun handleCreditReversal(
        mode: VmMode?,
        vm: VendingMachine,
        currentWallet: WalletRealmEntity,
        transactionToReverse: LastTransactionRealm,
        realm: Realm,
        transactionOnDb: LastTransactionRealm,
        previousCredit: BigDecimal,
        currentCredit: BigDecimal,
    ) {
        rollbackPurchaseModes(mode, vm, currentWallet, transactionToReverse.rackPosition)

        realm.executeTransaction {
            transactionOnDb.currentCredit = transactionToReverse.currentCredit
            transactionOnDb.previousCredit = transactionToReverse.previousCredit
            transactionOnDb.rackPosition = transactionToReverse.rackPosition
            // The hash uses the wallet credits passed in, not the credits copied from the reversed
            // purchase just above.
            transactionOnDb.hashFieldCustom = "" + previousCredit + currentCredit + OSUtils.getTimestampAsString()
            transactionOnDb.ackWritten = true

            if (mode is FreeVendWelfareCredit) {
                transactionOnDb.welfareAmount = transactionToReverse.welfareAmount
            }
        }

        RealmManager.suspendUpdateLocalCredit(currentCredit, transactionOnDb.timestamp.toLong(), realm)

    }

    /**
     * In FreeRecycleMode a charge spends one free use of the machine's vmType. The record and the
     * wallet then take the passed credits, and the record is marked acknowledged.
     */
    private suspend fun handleCharge(
        mode: VmMode?,
        vm: VendingMachine,
        currentWallet: WalletRealmEntity,
        realm: Realm,
        transactionOnDb: LastTransactionRealm,
        previousCredit: BigDecimal,
        currentCredit: BigDecimal,
    ) {
        when (mode) {
            is FreeRecycleMode -> {
                decrementFreeVend(vm.vmType, currentWallet.walletBrand, mode)
            }
        }

        realm.executeTransaction {
            transactionOnDb.previousCredit = previousCredit
            transactionOnDb.currentCredit = currentCredit
            transactionOnDb.ackWritten = true

        }

        RealmManager.suspendUpdateLocalCredit(currentCredit, transactionOnDb.timestamp.toLong(), realm)
    }

    /** Helper functions */
    private fun decrementFreeVend(type: Int, walletBrand: String, mode: FreeMode) {
        when (type) {
            1 -> UserDAO.handleFreeVendWarmNum(false, walletBrand, 1)
            2 -> UserDAO.handleFreeVendColdNum(false, walletBrand, 1)
            3 -> UserDAO.handleFreeVendSnackNum(false, walletBrand, 1)
            4 -> UserDAO.handleFreeVendMixedNum(false, walletBrand, 1)
            5 -> UserDAO.handleFreeVendNonFoodNum(false, walletBrand, 1)
            6 -> UserDAO.handleFreeRecycleNum(false, walletBrand, 1)
        }

        mode.freeUse = mode.freeUse - 1
    }

    /**
     * Mirror of decrementFreeVend with true, used when a purchase is rolled back. freeUse rises
     * even for a type outside 1 to 6.
     */
    private fun incrementFreeVend(type: Int, walletBrand: String, mode: FreeMode) {
        when (type) {
            1 -> UserDAO.handleFreeVendWarmNum(true, walletBrand, 1)
            2 -> UserDAO.handleFreeVendColdNum(true, walletBrand, 1)
            3 -> UserDAO.handleFreeVendSnackNum(true, walletBrand, 1)
            4 -> UserDAO.handleFreeVendMixedNum(true, walletBrand, 1)
            5 -> UserDAO.handleFreeVendNonFoodNum(true, walletBrand, 1)
            6 -> UserDAO.handleFreeRecycleNum(true, walletBrand, 1)
        }
        mode.freeUse = mode.freeUse + 1
    }

    /**
     * Only types 1 to 5 can pass. Type 6, any other value and null give false.
     */
    private fun userHasEnoughFreeVendOfType(type: Int?): Boolean {
        return when (type) {
            1 -> UserDAO.getWarmFreeVendNum() > 0
            2 -> UserDAO.getColdFreeVendNum() > 0
            3 -> UserDAO.getSnackFreeVendNum() > 0
            4 -> UserDAO.getMixedFreeVendNum() > 0
            5 -> UserDAO.getNonFoodFreeVendNum() > 0
            else -> false
        }
    }

    /** CALLBACKS */
    private lateinit var stateChannel: Channel<BluetoothResult.ConnectionState>
    /**
     * Both channels come from initChannels; the callback sends to them with trySend and does not
     * check the result.
     */
    private lateinit var creditNotificationChannel: Channel<VmNotification>

    /**
     * Runs on the Bluetooth binder thread. Each override turns one GATT event into a channel
     * message that a suspended call or the caller reads.
     */
    private val gattClientCallback: BluetoothGattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            EventsLog.logEvent(LoggableEvents.Events.ON_CONNECTION_STATE_CHANGE, OnBleCallback(status))
            // algoritmo per capire il motivo per cui si disconnette il dispositivo
            if (bleConnected) {

                // Every state change while connected overwrites the flag. A later event with a
                // status outside these four clears it again.
                stopTransactionLifecycle = (
                        status == DEVICE_OUT_OF_RANGE ||
                                status == REGULAR_DISCONNECTION ||
                                status == GATT_ERROR ||
                                status == GATT_INTERNAL_ERROR
                        )

                stateChannel.trySend(BluetoothResult.ConnectionState(status, newState))
            } else {
                // A state change seen while not connected is treated as part of a connection
                // attempt, so the disconnect flag is cleared.
                stopTransactionLifecycle = false
                connectionChannel.trySend(BluetoothResult.ConnectionState(status, newState))
            }
        }


        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)

            val uuid = descriptor.uuid
            descriptorChannel.trySend(BluetoothResult.DescriptorWrite(uuid, status))
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid == ConnectionManager.ACK_CHARACTERISTIC_UUID) {

                EventsLog.logEvent(LoggableEvents.Events.ON_CHARACTERISTIC_WRITE_ACK, OnBleCallback(status))
            }

            val uuid = characteristic.uuid
            // The value held by the characteristic object is what parseAckWritten decrypts to
            // check the written ack.
            val data = characteristic.value

            writeCharacteristicChannel.trySend(BluetoothResult.CharacteristicWrite(uuid, data, status))
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)

            // Only the credit notification characteristic is parsed; changes on any other
            // characteristic are ignored.
            if (characteristic.uuid == ConnectionManager.CREDIT_NOTIFICATION_CHARACTERISTIC_UUID) {
                EventsLog.logEvent(LoggableEvents.Events.ON_CHARACTERISTIC_CHANGE, OnBleCallback(null))

                // The device comes from the current bluetoothGatt rather than the callback's gatt.
                // When it is null, the notification gets empty address and name strings.
                val vendingBleDevice = bluetoothGatt?.device
                val parsedNotification = parseNotification(characteristic.value, vendingBleDevice)
                creditNotificationChannel.trySend(parsedNotification)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)

            servicesChannel.trySend(BluetoothResult.ServiceDiscover(status))
        }
    }

    // Device scan callback.
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Log.d(TAG, "Ble scan result found $result")
            // Results from both scan functions go into the same channel, and the name scan filters
            // them itself.
            scanResultChannel.trySend(result)
        }
    }

    /**
     * GATT_FAILURE with new state 0, the value of BluetoothProfile.STATE_DISCONNECTED. It is
     * returned when no device was found or no callback arrived in time.
     */
    private val connectionErrorState = BluetoothResult.ConnectionState(BluetoothGatt.GATT_FAILURE, 0)

    /**
     * The four status codes are compared with the callback status in onConnectionStateChange to
     * set stopTransactionLifecycle.
     */
    companion object {
        const val GATT_INTERNAL_ERROR = 129
        const val GATT_ERROR = 133
        const val DEVICE_OUT_OF_RANGE = 8
        const val REGULAR_DISCONNECTION = 19

        private const val TAG = "BleSessionManager"

        // Timeouts are in milliseconds and bound each withTimeoutOrNull wait above.
        private const val CONNECTION_ATTEMPT_TIMEOUT: Long = 5000L
        private const val SCAN_SINGLE_DEVICE_TIMEOUT: Long = 4000L

        private const val CONNECTION_ATTEMPTS: Int = 3
        private const val DISCOVER_SERVICE_TIMEOUT: Long = 2000L
        private const val WELCOME_TIMEOUT: Long = 3000L
        private const val ACK_TIMEOUT: Long = 3000L


        // Lives in the companion, so one value is shared by every instance. It is set only by a
        // FreeVendWelfareCredit purchase and read when composing each ack.
        private var PRICE = BigDecimal.ZERO
    }

}
