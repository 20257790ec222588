/*
 * Holds the details of one Wi-Fi connection and converts its bssid and ssid, in place, between
 * plain text and hex cipher text. encrypt and decrypt change both fields together, and calling
 * encrypt twice would encrypt the cipher text again. getEncryptedBssid gives the stored form of
 * the bssid without changing the object.
 */
package com.prinevia.zdetection.db.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One Wi-Fi network the device connected to, one row of the cupboard table "WifiConnection". The
 * bssid and ssid are stored encrypted. The encryption is deterministic (the IV is derived from the
 * text), so the same bssid always gives the same stored value and rows can be looked up by it.
 */
public class WifiConnection {
    /**
     * One 32-byte SHA-256 value serves as both the HMAC key for the IV and the AES key, so AES
     * runs with a 256-bit key.
     */
    private static final byte[] KEY = sha256("com.prinevia.zdetection.wifi");

    public Long _id;
    public String bssid;
    public String ssid;
    public String gateway;
    public String dns1;
    public String dns2;
    public long connectTime;
    public long disconnectTime;

    public WifiConnection() {
    }

    public WifiConnection(String bssid, String ssid, String gateway, String dns1, String dns2) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.gateway = gateway;
        this.dns1 = dns1;
        this.dns2 = dns2;
        // connectTime is set at construction, while disconnectTime is left at 0.
        this.connectTime = System.currentTimeMillis();
    }

    public void encrypt() {
        bssid = encrypt(bssid);
        ssid = encrypt(ssid);
    }

    public void decrypt() {
        bssid = decrypt(bssid);
        ssid = decrypt(ssid);
    }

    /**
     * Reads the current bssid field, so it gives the stored form only while the object holds plain
     * text; that form can be matched against the bssid column.
     */
    public String getEncryptedBssid() {
        return encrypt(bssid);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] data = plain.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            // The first 16 bytes of the text's HMAC become the IV, which is what makes equal texts
            // encrypt to equal output.
            byte[] iv = Arrays.copyOf(mac.doFinal(data), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(data);
            // The output is the hex of the 16-byte IV followed by the cipher text, which PKCS5
            // padding keeps to whole 16-byte blocks: a 17-byte bssid pads to 32 bytes, giving 32 +
            // 64 = 96 hex characters.
            StringBuilder hex = new StringBuilder();
            for (byte b : iv) {
                hex.append(String.format("%02x", b));
            }
            for (byte b : sealed) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A value that is not a stored cipher text is returned unchanged.
     */
    private static String decrypt(String hex) {
        // Cipher text is at least one IV plus one block, 64 hex characters, and always a whole
        // number of 16-byte blocks, so a multiple of 32 hex characters; anything else is taken as
        // plain text.
        if (hex == null || hex.length() < 64 || hex.length() % 32 != 0) {
            return hex;
        }
        try {
            byte[] all = new byte[hex.length() / 2];
            for (int i = 0; i < all.length; i++) {
                // A pair that is not hex throws NumberFormatException, which is caught below, so
                // such text comes back unchanged.
                all[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new IvParameterSpec(Arrays.copyOf(all, 16)));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad padding or a corrupt value also returns the input, so decrypt never throws.
            return hex;
        }
    }

    @Override
    public String toString() {
        // Prints the fields as they currently are, which is cipher text after encrypt.
        return "WifiConnection{ssid=" + ssid + ", bssid=" + bssid + ", connectTime=" + connectTime
                + ", disconnectTime=" + disconnectTime + "}";
    }
}
