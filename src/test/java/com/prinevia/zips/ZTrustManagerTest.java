/*
 * Checks certificate pinning. Pin files are built from PEM resources and from pin-sha256 key
 * hashes, then loaded with Zcloud.setCert. Chains are then run through a fresh ZTrustManager. The
 * last test serves a debug-logging command over a local HTTPS server that presents a chosen chain,
 * and checks whether the command took effect. Each pin call replaces the pins before it, so the
 * assertions depend on their order.
 */
package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinevia.AppTestBase;
import com.prinevia.zcloud.common.Zcloud.command_type;
import com.prinevia.zcloud.common.Zcloud.generic_command_names;
import com.prinevia.zcloud.common.Zcloud.zCommand;
import com.prinevia.zcloud.common.Zcloud.zCommandHeader;
import com.prinevia.zcloud.common.Zcloud.zGeneralCommand;
import com.prinevia.zdetection.internal.TaskScheduler;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ZTrustManagerTest extends AppTestBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String pem(String name) throws Exception {
        try (InputStream in = ZTrustManagerTest.class.getResourceAsStream("/certs/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    static X509Certificate cert(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem(name).getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Joins the lines with newlines into a new temp file and returns setCert's result, so one file
     * can mix whole PEM blocks with pin-sha256 lines.
     */
    private boolean pin(String... lines) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.US_ASCII));
        return Zcloud.setCert(file.getPath());
    }

    /**
     * Hashes only the certificate's encoded public key, so the pin names a key rather than one
     * certificate.
     */
    private static String keyPin(X509Certificate cert) throws Exception {
        return "pin-sha256:" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded()));
    }

    /** The trust manager that accepted the chain, or null when it was rejected. */
    private static ZTrustManager check(X509Certificate... chain) {
        // A new manager per call keeps getAcceptedIssuers and hasWhitelistedCert tied to this
        // chain alone.
        ZTrustManager manager = new ZTrustManager();
        try {
            manager.checkServerTrusted(chain, "RSA");
            return manager;
        } catch (CertificateException e) {
            return null;
        }
    }

    @Test
    public void onlyPinnedChainsPass() throws Exception {
        X509Certificate leaf = cert("leaf.pem"), ca = cert("ca.pem"), other = cert("other.pem");
        assertTrue(pin(pem("ca.pem"), pem("other.pem")));
        assertNotNull(check(leaf, ca));
        assertNotNull(check(other));
        // No issuers are listed, either before a chain is checked or after one is accepted.
        assertEquals("no issuers before a handshake", 0, new ZTrustManager().getAcceptedIssuers().length);
        assertEquals("the server's chain is not an issuer", 0, check(leaf, ca).getAcceptedIssuers().length);

        // Pinning only ca.pem drops other.pem, yet that root still vouches for a leaf sent without
        // it.
        assertTrue(pin(pem("ca.pem")));
        assertNull(check(other));
        assertNotNull("a leaf signed by a pinned root", check(leaf));

        assertTrue(pin(pem("leaf.pem")));
        assertNotNull("the server's own pinned certificate", check(leaf, ca));
        assertNotNull(check(leaf));
        assertNull(check(other));

        // setCert accepts a block of PEM markers around a short body, yet afterwards no chain
        // passes, so the previous leaf pin is not kept.
        assertTrue(pin("-----BEGIN CERTIFICATE-----", "AAAA", "-----END CERTIFICATE-----"));
        assertNull(check(leaf, ca));
        assertFalse(Zcloud.setCert(tmp.getRoot() + "/missing"));
        assertNull(check(leaf, ca));
    }

    @Test
    public void whitelistedProxyKeyPassesAnUntrustedChain() throws Exception {
        X509Certificate leaf = cert("leaf.pem"), ca = cert("ca.pem"), other = cert("other.pem");
        // other.pem passes through its key pin and sets the whitelist flag, while the chain under
        // the pinned root passes without it.
        assertTrue(pin(pem("ca.pem"), keyPin(other)));
        assertTrue(check(other).hasWhitelistedCert());
        assertFalse(check(leaf, ca).hasWhitelistedCert());

        // The key pin now names dsa.pem, which no chain here carries, so other.pem has nothing
        // left to match.
        assertTrue(pin(pem("ca.pem"), keyPin(cert("dsa.pem"))));
        assertNull(check(other));
        // Appending the pinned root is not enough, because the leaf must actually chain to it.
        assertNull("an impostor sending the public root", check(cert("selfsigned.pem"), ca));
        assertNotNull(check(leaf));
        // Pinning the self-signed root does not let an expired leaf under it through.
        assertTrue(pin(pem("selfsigned.pem"), keyPin(cert("dsa.pem"))));
        assertNull("an expired leaf under a pinned root", check(cert("expired.pem"), cert("selfsigned.pem")));
    }

    /** A local HTTPS server that presents the chain and serves one debug-logging command. */
    private static HttpsServer serve(String key, String... chain) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(null, null);
        // Strips the PEM armour lines and MIME-decodes the rest, which tolerates line breaks; the
        // key must be unencrypted PKCS#8 RSA.
        byte[] der = Base64.getMimeDecoder().decode(pem(key).replaceAll("-----[^-]+-----", ""));
        Certificate[] certs = new Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            certs[i] = cert(chain[i]);
        }
        // The chain is presented in the order given, so its first certificate must belong to key.
        keys.setKeyEntry("leaf", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)),
                "pw".toCharArray(), certs);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "pw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        // One length-delimited zCommand that turns on extended logging, sent unchanged for every
        // request.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        zCommand.newBuilder()
                .setHeader(zCommandHeader.newBuilder().setType(command_type.GENERIC_COMMAND)
                        .setGenericType(generic_command_names.COMMAND_DEBUG_LOGGING))
                .setGeneralCmd(zGeneralCommand.newBuilder().setExtendedLogging(true))
                .build().writeDelimitedTo(body);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/commands", exchange -> {
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        // Points the scheduler's commands URL at the port the system picked for this server.
        UrlStore.setUrl(TaskScheduler.COMMANDS_URL,
                "https://127.0.0.1:" + server.getAddress().getPort() + "/commands");
        return server;
    }

    /**
     * Reads the stat with default false after the background fetch, so true means the command was
     * fetched and applied.
     */
    private static boolean commandCarriedOut() throws Exception {
        TaskScheduler.getInstance().requestCommandsUrl(0L);
        drainBackground();
        return ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_EXTENDED_LOGGING, false);
    }

    @Test
    public void commandsAreReadOnlyFromAPinnedServer() throws Exception {
        // The impostor sends a self-signed leaf followed by the genuine ca.pem.
        HttpsServer impostor = serve("selfsigned.key", "selfsigned.pem", "ca.pem");
        try {
            assertTrue(pin(pem("ca.pem"), keyPin(cert("dsa.pem"))));
            assertFalse(commandCarriedOut());
        } finally {
            impostor.stop(0);
        }
        // The refused attempts run before the accepted one, since after a successful fetch the
        // stat would already read true.
        HttpsServer server = serve("leaf.key", "leaf.pem", "ca.pem");
        try {
            assertTrue(pin(pem("other.pem")));
            assertFalse(commandCarriedOut());
            assertTrue(pin(pem("ca.pem")));
            assertTrue(commandCarriedOut());
        } finally {
            server.stop(0);
        }
    }
}
