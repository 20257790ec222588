/*
 * Pulls host names out of a certificate's identity fields: the subject distinguished name is split
 * on commas to find CN parts, then DNS-type subject alternative names are appended without
 * duplicating a CN.
 */
package com.prinevia.zips;

import com.prinevia.zlog.ZLog;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CertHostExtractor implements HostnameVerifier {

    private static String CN_PREFIX = "CN=";

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return false;
    }

    /**
     * Returns the text after "CN=" in the first comma-separated part that starts with it, e.g.
     * "CN=host.example,O=Org" gives "host.example", or null when no part matches.
     */
    public static String getCommonName(Principal principal) {
        for (String part : principal.toString().split(",")) {
            if (part.startsWith(CN_PREFIX)) {
                String commonName = part.substring(CN_PREFIX.length());
                ZLog.d("getCNFromSubject: CN=" + commonName);
                return commonName;
            }
        }
        return null;
    }

    public static List<String> getHostNames(Certificate certificate) {
        List<String> hostNames = new ArrayList<>();
        // This cast sits outside the try, so a certificate that is not an X509Certificate throws
        // ClassCastException to the caller.
        String[] subjectParts = ((X509Certificate) certificate).getSubjectDN().toString().split(",");
        try {
            for (String part : subjectParts) {
                if (Pattern.compile("( )*CN=").matcher(part).find()) {
                    // Leading spaces, "CN=" and any asterisks are removed, so " CN=*.host.example"
                    // is stored as ".host.example".
                    String commonName = part.replaceFirst("( )*CN=(\\*)*", "");
                    ZLog.d("getHostFromCertificates: CN=" + commonName);
                    hostNames.add(commonName);
                }
            }
            Collection<List<?>> subjectAlternativeNames = ((X509Certificate) certificate).getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
                for (List<?> entry : subjectAlternativeNames) {
                    // Type 2 is a DNS name entry.
                    if (((Integer) entry.get(0) == 2 && entry.get(1) instanceof String) && !hostNames.contains(((String) entry.get(1)).replaceFirst("^\\*", ""))) {
                        // The duplicate test drops a leading "*" from the SAN, so "*.host.example"
                        // matches the stored ".host.example" and is skipped, while an added SAN
                        // keeps its asterisk.
                        hostNames.add((String) entry.get(1));
                        ZLog.d("getHostFromCertificates: DNS=" + entry.get(1));
                    }
                }
            }
        } catch (Exception e) {
            // A parsing error or an unexpected entry type ends the scan, but the names gathered so
            // far are still returned.
            ZLog.d("getHostFromCertificates: can't get alternative names");
        }
        return hostNames;
    }
}
