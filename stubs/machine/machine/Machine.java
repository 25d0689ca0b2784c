/*
 * Stand-in for a vending machine (a device, not rebuilt): its BLE module as the app meets it
 * through Robolectric's Bluetooth shadows, and its NFC tag. Switched on, it advertises its name to
 * the scans running on the phone every 100 ms of the main looper, as its radio does; it answers a
 * GATT connection with the service and characteristics the app's ConnectionManager names; it reads
 * the app's welcome and acks with its session's AES key, which it has from the backend stand-in;
 * and each product it vends becomes a credit notification (one AES block, laid out as the app's
 * BleUtils reads it). It keeps what it read: the credit of the welcome and the acks.
 */
package machine;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import backend.Backend;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Machine {

    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WELCOME = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID ACK = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String address, name;
    /** The credit the app announced in its welcome; null until one came. */
    public volatile BigDecimal welcomeCredit;
    /** The transaction ids the app acknowledged as paid ('A'). */
    public final List<Integer> paid = new ArrayList<>();

    private final Backend backend;
    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final Runnable advertising = this::advertise;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private SecretKeySpec key;
    private int nextTransactionId;

    public Machine(Backend backend, String address, String name) {
        this.backend = backend;
        this.address = address;
        this.name = name;
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    public Machine powerOn() {
        radio.post(advertising);
        return this;
    }

    public void powerOff() {
        radio.removeCallbacks(advertising);
    }

    /** What the phone hands the app when it touches the machine's tag, written for this app package. */
    public Intent tap(String packageName) {
        NdefMessage tag = new NdefMessage(NdefRecord.createApplicationRecord(packageName), NdefRecord.createTextRecord("en", address));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {tag});
    }

    /** A product vended from this rack at this price: the notification of the credit it takes. */
    public void vend(int rack, String price) {
        ByteBuffer block = ByteBuffer.allocate(16).put((byte) 0).putInt(new BigDecimal(price).movePointRight(2).negate().intValueExact())
                .put((byte) nextTransactionId++).put((byte) rack).put((byte) 0).putLong(System.currentTimeMillis());
        notify.setValue(aes(Cipher.ENCRYPT_MODE, block.array()));
        radio.post(() -> app.onCharacteristicChanged(gatt, notify));
    }

    /** The machine ends the connection, as it does when its session is over. */
    public void disconnect() {
        radio.post(() -> shadowOf(gatt).notifyDisconnection(address));
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
                if (scan.scanCallback() != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result))))
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        radio.postDelayed(advertising, 100);
    }

    /** A phone connects: the machine's service, and the link through which it sees what the phone writes. */
    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WELCOME, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(ACK, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        nextTransactionId = 0;
        radio.post(() -> shadow.notifyConnection(address));
    }

    private byte[] aes(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, key);
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(WELCOME)) {
                key = new SecretKeySpec(Base64.getDecoder().decode(backend.openSessionKey(address)), "AES");
                ByteBuffer welcome = ByteBuffer.wrap(aes(Cipher.DECRYPT_MODE, c.getValue()));
                if (welcome.get() == 'W') welcomeCredit = BigDecimal.valueOf(welcome.getInt(), 2);
            } else if (c.getUuid().equals(ACK)) {
                byte[] ack = aes(Cipher.DECRYPT_MODE, c.getValue());
                if (ack[0] == 'A') paid.add(ack[1] & 0xFF);
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
