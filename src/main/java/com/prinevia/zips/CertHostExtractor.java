package com.prinevia.zips;

import com.prinevia.zlog.ZLog;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Its static helpers read host names from a certificate's subject CN and its DNS subject
 * alternative names.
 */
public class CertHostExtractor implements HostnameVerifier {

    private static String CN_PREFIX = "CN=";

    @Override
    public boolean verify(String surrogate, SSLSession sslSession) {
        return false;
    }

    public static String getCommonName(Principal principal) {
        // Only a part that starts exactly with "CN=" matches. In "O=Org, CN=host" the part is "
        // CN=host", so null is returned.
        String[] strArr = principal.toString().split(",");
        for (int i2 = 0; i2 < strArr.length; i2++) {
            String str = strArr[i2];
            if (str.startsWith(CN_PREFIX)) {
                String substring = str.substring(CN_PREFIX.length(), str.length());
                ZLog.d("getCNFromSubject: CN=" + substring);
                return substring;
            }
        }
        return null;
    }

    public static List<String> getHostNames(Certificate certificate) {
        List<String> arrayList = new ArrayList<>();
        String[] strArr = ((X509Certificate) certificate).getSubjectDN().toString().split(",");
        try {
            int length = strArr.length;
            for (int i = 0; i < length; i++) {
                String str = strArr[i];
                if (Pattern.compile("( )*CN=").matcher(str).find()) {
                    // Strips leading spaces, "CN=" and leading asterisks: " CN=*.example.com"
                    // gives ".example.com".
                    String substring = str.replaceFirst("( )*CN=(\\*)*", "");
                    ZLog.d("getHostFromCertificates: CN=" + substring);
                    arrayList.add(substring);
                }
            }
            Collection<List<?>> subjectAlternativeNames = ((X509Certificate) certificate).getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
                Iterator<List<?>> it = subjectAlternativeNames.iterator();
                while (it.hasNext()) {
                    List<?> next = it.next();
                    // Type 2 is a DNS name entry.
                    if ((((Integer) next.get(0)).intValue() == 2 && next.get(1) instanceof String) && !arrayList.contains(((String) next.get(1)).replaceFirst("^\\*", ""))) {
                        arrayList.add((String) next.get(1));
                        ZLog.d("getHostFromCertificates: DNS=" + next.get(1));
                    }
                }
            }
        } catch (Exception unused) {
            ZLog.d("getHostFromCertificates: can't get alternative names");
        }
        return arrayList;
    }
}
