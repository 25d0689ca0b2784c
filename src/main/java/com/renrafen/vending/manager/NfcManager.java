package com.renrafen.vending.manager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;

import com.renrafen.vending.model.CardNfcInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's NFC state, and the machines' NFC tags: while an activity is in the foreground it
 * receives every tag; a tag names the app it is written for (its Android application record) and
 * the BLE address of its machine (the sources give no record layout, so the first MAC address any
 * of its other records holds is taken).
 */
public class NfcManager {

    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})");
    private static final byte[] APPLICATION_RECORD = "android.com:pkg".getBytes(StandardCharsets.US_ASCII);

    private final Context context;

    public NfcManager(Context context) {
        this.context = context;
    }

    /** 0: no NFC on this device, 1: NFC turned off, 2: NFC on. */
    public int getNfcStatus() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null) {
            return 0;
        }
        return adapter.isEnabled() ? 2 : 1;
    }

    public void enableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) return;
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        adapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, intent, flags), null, null);
    }

    public void disableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) adapter.disableForegroundDispatch(activity);
    }

    /** The package the tag is written for; null when it names none. */
    public String retrieveAppBundleFromNfcIntent(Intent intent) {
        for (NdefRecord record : records(intent)) {
            if (record.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE && Arrays.equals(record.getType(), APPLICATION_RECORD))
                return new String(record.getPayload(), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The machine's BLE address as AA:BB:CC:DD:EE:FF; null when the tag holds none. */
    public String retrieveBleAddressFromNfcIntent(Intent intent) {
        for (NdefRecord record : records(intent)) {
            if (Arrays.equals(record.getType(), APPLICATION_RECORD)) continue;
            Matcher m = MAC.matcher(new String(record.getPayload(), StandardCharsets.UTF_8));
            if (m.find())
                return (m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4) + ":" + m.group(5) + ":" + m.group(6)).toUpperCase();
        }
        return null;
    }

    /** The contactless card (NFC-A) the tag intent carries: UID in hex, SAK and ATQA; null for any other tag. */
    public CardNfcInfo parseNfcCardInfo(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcA nfcA = tag == null ? null : NfcA.get(tag);
        if (nfcA == null) {
            return null;
        }
        StringBuilder uid = new StringBuilder();
        for (byte b : tag.getId()) {
            uid.append(String.format("%02X", b));
        }
        byte[] atqa = nfcA.getAtqa();
        return new CardNfcInfo(uid.toString(), (long) nfcA.getSak(), ((atqa[1] & 0xFFL) << 8) | (atqa[0] & 0xFFL));
    }

    /** Opens the system's NFC settings, where the user turns it on. */
    public void requestEnableNfc(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    private static NdefRecord[] records(Intent intent) {
        Parcelable[] messages = intent != null ? intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES) : null;
        if (messages == null) return new NdefRecord[0];
        return Arrays.stream(messages).flatMap(m -> Arrays.stream(((NdefMessage) m).getRecords())).toArray(NdefRecord[]::new);
    }
}
