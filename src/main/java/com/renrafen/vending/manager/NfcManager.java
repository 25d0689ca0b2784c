package com.renrafen.vending.manager;

import android.content.Context;
import android.nfc.NfcAdapter;

/** The device's NFC state. */
public class NfcManager {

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
}
