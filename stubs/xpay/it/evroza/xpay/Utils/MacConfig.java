/*
 * Stand-in for the XPay SDK's MAC settings (see it.evroza.xpay.XPay): a request or answer is
 * signed with the SHA-256 of its fields (the MAC itself left out) followed by the secret key.
 */
package it.evroza.xpay.Utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MacConfig {
    private static final Gson FIELDS = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getName().equals("mac");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private final String secretKey;

    public MacConfig(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getParametricMAC(Object model) throws UnsupportedEncodingException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((FIELDS.toJson(model) + secretKey).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
