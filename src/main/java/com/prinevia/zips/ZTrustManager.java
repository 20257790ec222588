/*
 * Decides whether a TLS server chain is acceptable by combining chain validation with public-key
 * pinning, both backed by the PinnedCertStore singleton. checkServerTrusted first runs every trust
 * manager from the store, and a failure there is tolerated only when the store reports whitelisted
 * certificates. It then hashes each chain certificate's public key and requires either a pinned
 * key hash or a pinned chain, throwing CertificateException otherwise. The last chain seen and the
 * whitelist result stay on the instance for callers to read after a handshake.
 */
package com.prinevia.zips;

import android.util.Base64;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zlog.ZLog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ZTrustManager implements X509TrustManager {

    /**
     * Overwritten on every checkServerTrusted call, even one that later throws, so it holds the
     * most recently presented chain.
     */
    private X509Certificate[] certAccepted;
    /**
     * Set on each pass of the pinning loop, so it reflects the last certificate examined there,
     * not any certificate in the chain.
     */
    private boolean isWhitelistCertFound = false;
    public boolean hasWhitelistedCert() {
        return isWhitelistCertFound;
    }

    private boolean isServerCertValid = false;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // client certificates are not checked
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {

        certAccepted = chain;

        // Assumes a non-empty chain, since chain[0] is read before any validation runs.
        ZLog.i( "checkServerTrusted: DN=" + chain[0].getIssuerDN());

        // Starts empty so that a store failure leads to the "No trust managers available."
        // exception below.
        TrustManager[] trustManagers = new TrustManager[0];
        try {
            trustManagers = PinnedCertStore.getInstance().getTrustManagers();
        } catch (Exception e) {
            ZLog.e( "checkServerTrusted: " + e.getMessage());
        }

        boolean hasWhitelistedCerts = false;
        try {
            hasWhitelistedCerts = PinnedCertStore.getInstance().hasWhitelistedCerts();
        } catch (Exception e) {
            ZLog.e( "checkServerTrusted: exception=" + e );
        }

        isServerCertValid = false;
        try {
            // check if valid certificate.
            if (trustManagers == null || trustManagers.length == 0) {
                throw new CertificateException("No trust managers available.");
            }
            for (TrustManager trustManager : trustManagers) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            // Whitelisted certificates let an untrusted or unverifiable chain go on to the pinning
            // step; without them the first validation failure is rethrown.
            if (!hasWhitelistedCerts) {
                throw e;
            } else {
                ZLog.e( "checkServerTrusted: has whitelisted cert.");
            }
        }

        isServerCertValid = true;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            boolean pkIsValid = false;
            boolean sigIsValid = false;

            // Walks from chain[0] onward and stops at the first certificate whose key hash is
            // pinned; isCertValid is given the whole chain on every pass rather than chain[i].
            for (int i = 0; i < chain.length; i++) {
                byte[] pk = chain[i].getPublicKey().getEncoded();
                digest.update(pk, 0, pk.length);
                // digest() also resets the MessageDigest, so each pass hashes only this
                // certificate's encoded SubjectPublicKeyInfo; the pin is that SHA-256 in Base64
                // without line breaks, so a 32-byte hash becomes a 44-character string.
                String expectedPin = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

                pkIsValid = PinnedCertStore.getInstance().isPublicKeyHashValid(expectedPin);
                sigIsValid = PinnedCertStore.getInstance().isCertValid(chain);
                isWhitelistCertFound = PinnedCertStore.getInstance().isCertInProxyWhitelist(expectedPin);

                ZLog.i( "checkServerTrusted, pinned in public key=" + pkIsValid + ", pinned in cert=" + sigIsValid + ", whitelist=" + isWhitelistCertFound);
                if (pkIsValid || sigIsValid) {
                    ZLog.i( "checkServerTrusted: cert is pinned.");
                    break;
                }
            }

            // Reached after the loop ends without a break, so both flags hold the results for the
            // last certificate.
            if (!pkIsValid && !sigIsValid) {
                ZLog.e( "This is not one of pinned cert.");
                throw new CertificateException("No pinned cert found: invalid certificate exception.");
            }
        } catch (NoSuchAlgorithmException e) {
            ZLog.e( "Cannot generate hash. ");
            throw new CertificateException("Cannot generate hash.", e);
        } catch (KeyStoreException | KeyManagementException | IOException e) {
            ZLog.e( "Cannot generate key store. ");
            throw new CertificateException("Cannot generate key store.", e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Advertises no issuers; acceptance is decided solely in checkServerTrusted.
        return new X509Certificate[0];
    }

    public X509Certificate[] getCertAccepted(){
        return certAccepted;
    }

}
