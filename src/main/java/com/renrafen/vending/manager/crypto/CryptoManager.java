package com.renrafen.vending.manager.crypto;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES key of the current vending-machine session: the server hands it with startConnection
 * (Base64, as its result field) and the BLE payloads exchanged with the machine are encrypted with
 * it, one 16-byte block each (AES/ECB/NoPadding; the sources name no mode). The key carries no
 * index, so the index appended to a transaction's note is empty.
 */
public class CryptoManager {

    private static final String TRANSFORMATION = "AES/ECB/NoPadding";
    private static CryptoManager instance;

    private SecretKey mCurrentAesSymmetricKey;

    public static synchronized CryptoManager getInstance() {
        if (instance == null) instance = new CryptoManager();
        return instance;
    }

    public static CryptoManager getInstance(Context context) {
        return getInstance();
    }

    public void setmCurrentAesSymmetricCryptedKey(String cryptedKey) {
        mCurrentAesSymmetricKey = new SecretKeySpec(Base64.decode(cryptedKey, Base64.DEFAULT), "AES");
    }

    public SecretKey getmCurrentAesSymmetricKey() {
        return mCurrentAesSymmetricKey;
    }

    public String getmCurrentAesSymmetricIndexKeyHex() {
        return "";
    }

    public void clearKey() {
        mCurrentAesSymmetricKey = null;
    }

    public byte[] doAesEncrypt(byte[] data, SecretKey key) {
        return doAes(Cipher.ENCRYPT_MODE, data, key);
    }

    public byte[] doAesDecrypt(byte[] data, SecretKey key) {
        return doAes(Cipher.DECRYPT_MODE, data, key);
    }

    private byte[] doAes(int mode, byte[] data, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
