/*
 * Answers the cloud connection's certificate checks with data from Zcloud. It builds trust
 * managers from the pinned certificates, walks a presented chain step by step against them, and
 * looks up proxy public key pins. The single shared instance keeps no fields of its own; all of
 * that data lives on the native side.
 */
package com.prinevia.zdetection.apisecurity;

import com.prinevia.zips.Zcloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The pinned certificates (the PEM text of Zcloud.readCerts()) and the proxy public key pins
 * (Zcloud.readPublicKeyHashes(), base64 SHA-256 of a public key) the cloud connection accepts.
 * Both are read from the native side on each call, so a new Zcloud.setCert takes effect at once.
 */
public class PinnedCertStore {
    private static final PinnedCertStore instance = new PinnedCertStore();

    public static PinnedCertStore getInstance() {
        return instance;
    }

    private List<X509Certificate> getPinnedCerts() throws CertificateException {
        List<X509Certificate> certs = new ArrayList<>();
        String pem = Zcloud.readCerts();
        // No PEM text yields an empty list, which gives trust managers with no anchors and makes
        // isCertValid return false.
        if (pem == null || pem.isEmpty()) {
            return certs;
        }
        // generateCertificates reads every certificate in the concatenated PEM text, so several
        // pinned certificates become several list entries, in order.
        for (Certificate cert : CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
            certs.add((X509Certificate) cert);
        }
        return certs;
    }

    private List<String> getProxyPins() {
        String[] pins = Zcloud.readPublicKeyHashes();
        // A null array from native code becomes an empty list, so hasWhitelistedCerts is false and
        // no pin matches.
        return pins == null ? new ArrayList<>() : Arrays.asList(pins);
    }

    /** Trust managers whose only trust anchors are the pinned certificates. */
    public TrustManager[] getTrustManagers() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory keystore, so the pinned certificates are
        // its only entries and the system store plays no part.
        keyStore.load(null, null);
        List<X509Certificate> certs = getPinnedCerts();
        for (int i = 0; i < certs.size(); i++) {
            // The aliases pinned0, pinned1 and so on only need to be unique within this keystore.
            keyStore.setCertificateEntry("pinned" + i, certs.get(i));
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return factory.getTrustManagers();
    }

    public boolean hasWhitelistedCerts() {
        // Only the proxy pins count here; pinned certificates alone do not make this true.
        return !getProxyPins().isEmpty();
    }

    /** A whitelisted proxy pin. */
    public boolean isPublicKeyHashValid(String pin) throws KeyStoreException, IOException {
        return isCertInProxyWhitelist(pin);
    }

    /**
     * True when the chain validates up to a pinned certificate: each certificate is within its
     * dates and signed by the next one, until one that is pinned itself or signed by a pinned one.
     */
    public boolean isCertValid(X509Certificate[] chain) throws KeyStoreException, KeyManagementException, IOException {
        List<X509Certificate> pinned;
        try {
            pinned = getPinnedCerts();
        } catch (CertificateException e) {
            // A PEM parse failure is reported as a KeyStoreException, so callers only handle the
            // declared exception types.
            throw new KeyStoreException(e);
        }
        // The chain runs leaf first, each entry issued by the next. For example, with leaf,
        // intermediate and root where only the root is pinned, i = 0 links the leaf to the
        // intermediate, and i = 1 returns true because the intermediate is signed by the pinned
        // root.
        for (int i = 0; i < chain.length; i++) {
            try {
                // Any expired or not-yet-valid certificate met before acceptance fails the whole
                // chain.
                chain[i].checkValidity();
            } catch (CertificateException e) {
                return false;
            }
            // contains uses X509Certificate.equals, which compares the encoded certificates, so an
            // identical copy of a pinned certificate matches.
            if (pinned.contains(chain[i])) {
                return true;
            }
            for (X509Certificate anchor : pinned) {
                if (isSignedBy(chain[i], anchor)) {
                    return true;
                }
            }
            // Returns false when the chain ends without reaching a pin, or when a link is not
            // signed by the next certificate.
            if (i + 1 == chain.length || !isSignedBy(chain[i], chain[i + 1])) {
                return false;
            }
        }
        // Reached only for an empty chain, since every non-empty chain returns inside the loop.
        return false;
    }

    private static boolean isSignedBy(X509Certificate cert, X509Certificate issuer) {
        // The issuer name check comes first and skips signature verification for certificates that
        // cannot be linked.
        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            // Any verification failure, from a bad signature to an unsupported algorithm, counts
            // as not signed rather than being thrown.
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public boolean isCertInProxyWhitelist(String pin) {
        // Exact string match, so a pin must be in the same base64 form that Zcloud returns.
        return getProxyPins().contains(pin);
    }
}
