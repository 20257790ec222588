/*
 * Computes SHA-256 digests of files, streams and strings, and turns digest bytes into lowercase
 * hex text. hash() chains these steps to fingerprint an installed app's package file. Every digest
 * method catches its failures and returns an empty array, which converts to an empty string, so
 * callers get "" rather than an exception.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Sha256 {

    public static String convertToHex(byte[] data) {
        int i;

        StringBuffer buf = new StringBuffer();

        for (i = 0; i < data.length; i++) {
            // Masking with 0xFF maps a negative byte into 0–255 before formatting, so -1 becomes
            // 255 and then "ff", while 10 gives "a" and is padded below to "0a". As a result n
            // bytes always give 2n characters, which is 64 for a SHA-256 digest.
            String byteString = Integer.toHexString(0xFF & data[i]);

            while (byteString.length() < 2) {
                byteString = "0" + byteString;
            }

            buf.append(byteString);
        }

        return buf.toString();
    }

    public static String convertToHexDropFirst0(byte[] data) {
        int i;

        StringBuilder buf = new StringBuilder();

        for (i = 0; i < data.length; i++) {
            // bytes below 0x10 are appended without a leading zero
            String byteString = Integer.toHexString(0xFF & data[i]);

            buf.append(byteString);
        }

        return buf.toString();
    }

    public static byte[] sha256(File fin) {
        try {
            if (fin.exists() && !fin.isDirectory()) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream is = new FileInputStream(fin)) {
                    // The file is read in 8 KB chunks, and only the count actually read is fed to
                    // the digest, so a short final read does not hash leftover buffer contents.
                    byte[] buffer = new byte[8192];

                    while (true) {
                        int read = is.read(buffer);
                        if (read < 0) {
                            byte[] sha = md.digest();
                            return sha;
                        }

                        md.update(buffer, 0, read);
                    }
                }
            }
        } catch (Exception e) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG, "Error using sha256 on file " + fin);
        }


        // Reached when the path is missing or is a directory, or when opening or reading the file
        // throws.
        return new byte[0];
    }


    public static final byte[] sha256(InputStream is) {


        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            byte[] buffer = new byte[8192];

            while (true) {
                int read = is.read(buffer);
                if (read < 0) {
                    break;
                }

                md.update(buffer, 0, read);
            }
            // The stream is closed only on the success path; if reading throws, it is left open,
            // which is why hash() closes it again in its finally block.
            is.close();

            byte[] sha = md.digest();

            return sha;

        } catch (Exception e) {
            return new byte[0];
        }

    }


    public static final byte[] sha256(String s) {
        byte[] sha;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            byte[] buffer = s.getBytes();
            md.update(buffer, 0, buffer.length);
            sha = md.digest();
        } catch (Exception e) {
            return new byte[0];
        }

        return sha;
    }


    public static final String sha256hex(InputStream is) {
        byte[] byteArray = sha256(is);
        return convertToHex(byteArray);
    }

    public static String hash(Context context, ApplicationInfo appInfo) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(new File(appInfo.publicSourceDir));
        } catch (FileNotFoundException f) {
            // With a null stream, sha256 catches the resulting exception and returns an empty
            // array, so hash() then returns "" rather than "N/A".
            fis = null;
        }

        String hexString;
        try {
            hexString = Sha256.sha256hex(fis);
        } catch (Exception e) {
            hexString = "N/A";
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return hexString;
    }
}
