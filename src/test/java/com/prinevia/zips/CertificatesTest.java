/*
 * Checks certificate parsing against PEM fixtures loaded by ZTrustManagerTest.cert. It covers
 * which host names are taken from a certificate, when a common name is found, and how the public
 * key bytes are extracted and stripped of leading zeros.
 */
package com.prinevia.zips;

import static com.prinevia.zips.ZTrustManagerTest.cert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.prinevia.AppTestBase;

import org.junit.Test;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class CertificatesTest extends AppTestBase {

    @Test
    public void hostNamesComeFromTheCommonNameAndDnsAltNames() throws Exception {
        assertEquals(List.of(".example.com", "www.example.org"), CertHostExtractor.getHostNames(cert("other.pem")));
        assertEquals(List.of("localhost"), CertHostExtractor.getHostNames(cert("leaf.pem")));
        // A CA's common name is returned even though it is not a DNS name.
        assertEquals(List.of("Test CA"), CertHostExtractor.getHostNames(cert("ca.pem")));

        // The common name is found only when CN leads the principal; with O first the result is
        // null.
        assertEquals("host", CertHostExtractor.getCommonName(new X500Principal("CN=host,O=x")));
        assertNull(CertHostExtractor.getCommonName(new X500Principal("O=Org, CN=host")));
    }

    @Test
    public void publicKeyIsTheModulusOrYWithoutLeadingZeros() throws Exception {
        X509Certificate rsa = cert("leaf.pem"), dsa = cert("dsa.pem");
        ZIAPSignature signature = ZIAPSignatureParser.getPublicKey(rsa.getEncoded());
        BigInteger modulus = ((RSAPublicKey) rsa.getPublicKey()).getModulus();
        // The 128 bytes equal the RSA modulus read as an unsigned number, so no sign byte is kept.
        assertEquals(128, signature.getPublicKey().length);
        assertEquals(modulus, new BigInteger(1, signature.getPublicKey()));
        assertEquals("CN=localhost", signature.getSubjectName());

        signature = ZIAPSignatureParser.getPublicKey(dsa.getEncoded());
        // For DSA the key bytes are Y with its leading zero bytes removed, exactly what
        // removeZeros gives.
        assertArrayEquals(ZIAPSignatureParser.removeZeros(((DSAPublicKey) dsa.getPublicKey()).getY().toByteArray()),
                signature.getPublicKey());
        assertEquals("CN=dsa", signature.getSubjectName());

        // DER cut to 100 bytes cannot be parsed and yields null rather than an exception.
        assertNull(ZIAPSignatureParser.getPublicKey(Arrays.copyOf(rsa.getEncoded(), 100)));
        // Only leading zeros are removed: {0,0,1,0} becomes {1,0}, an all-zero array becomes
        // empty, and null stays null.
        assertArrayEquals(new byte[]{1, 0}, ZIAPSignatureParser.removeZeros(new byte[]{0, 0, 1, 0}));
        assertArrayEquals(new byte[0], ZIAPSignatureParser.removeZeros(new byte[]{0}));
        assertNull(ZIAPSignatureParser.removeZeros(null));
    }
}
