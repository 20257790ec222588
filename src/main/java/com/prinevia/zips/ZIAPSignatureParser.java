/*
 * Parses certificate bytes into an X.509 certificate, then reduces its public key to a raw number
 * and pairs it with the subject name in a ZIAPSignature. getPublicKey first tries the platform's
 * default X.509 factory and retries once with the "BC" provider. It then takes the RSA modulus or
 * the DSA Y value and passes it through removeZeros, which drops the leading zero bytes that
 * BigInteger.toByteArray adds. Any failure during key extraction yields null instead of an
 * exception.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class ZIAPSignatureParser {

    private static String LOG_TAG = "ZIAPSignatureParser";

    public static ZIAPSignature getPublicKey(byte[] certificateBytes) {

        ZLog.d(LOG_TAG, "getPublicKey=" + certificateBytes.length);

        ZIAPSignature sig = null;
        CertificateFactory cf = null;
        X509Certificate x509Cert = null;


        // At most two passes: pass 0 uses the default provider and pass 1 the "BC" provider, and
        // the loop ends at the first certificate that parses.
        for(int i=0;i<2;i++){
            try {
                if(i>0) {
                    ZLog.d(LOG_TAG, "getPublicKey: using BC instance.");
                    cf = CertificateFactory.getInstance("X.509", "BC");
                }else{
                    cf = CertificateFactory.getInstance("X.509");
                }

                x509Cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
                break; //break the for loop, cert generated.

            } catch (Exception e) {
                ZLog.e(LOG_TAG, "getPublicKey: generating cert failed: "+e);
            }

            //if the first attempt failed and its provider isn't BC, retry with the BC instance.
            if (i < 1 && x509Cert == null) {

                if (!cf.getProvider().getName().equals("BC")) {
                    continue;
                }
            }
            break;

        }

        // If no certificate was parsed, x509Cert is null and the resulting NullPointerException
        // lands in the catch below, so the method returns null.
        try {
            PublicKey publicKey = x509Cert.getPublicKey();
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey.getEncoded());

            KeyFactory kf = KeyFactory.getInstance(publicKey.getAlgorithm());

            // For algorithms other than RSA and DSA pkBytes stays null, and removeZeros passes
            // null through, so the result carries a null publicKey but still a subject name.
            byte[] pkBytes = null;
            if (publicKey.getAlgorithm().compareTo("RSA") == 0) {
                RSAPublicKey key = (RSAPublicKey) kf.generatePublic(x509KeySpec);
                // toByteArray is signed two's complement: a 2048-bit modulus with its top bit set
                // comes out as 257 bytes led by 0x00, which removeZeros trims to 256.
                pkBytes = key.getModulus().toByteArray();
            } else if (publicKey.getAlgorithm().compareTo("DSA") == 0) {
                DSAPublicKey key = (DSAPublicKey) kf.generatePublic(x509KeySpec);
                pkBytes = key.getY().toByteArray();
            }

            sig = new ZIAPSignature();
            sig.publicKey = removeZeros(pkBytes);
            sig.subjectName = x509Cert.getSubjectDN().toString();
        } catch (Exception e) {
            ZDetectionInternal.logEvent(ZLogLevel.DEBUG,"getPublicKey: exception occurred");
        }
        return sig;
    }

    /**
     * Returns the input itself when it is null or has no leading zero bytes, otherwise a copy
     * starting at the first nonzero byte; an all-zero array yields an empty array because the
     * count reaches the length.
     */
    public static byte[] removeZeros(byte []array){
        int leadingZeros =0;
        if(array != null) {
            for (leadingZeros = 0; leadingZeros < array.length;
                 leadingZeros++) {
                if (array[leadingZeros] != 0)
                    break;
            }
            if (leadingZeros > 0) {
                array =  Arrays.copyOfRange(array,leadingZeros,array.length);
            }
        }
        return array;
    }
}
