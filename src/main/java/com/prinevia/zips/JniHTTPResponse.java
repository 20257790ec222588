/*
 * Read-only holder for HTTP response data. Its fields are package-private and have no setters, so
 * they are filled outside this class.
 */
package com.prinevia.zips;

public class JniHTTPResponse {
    /**
     * Unfilled fields keep these defaults: status 0, null arrays and strings, and false.
     */
    int status = 0;
    String[] headers = null;
    byte[] body = null;
    String exception = null;
    byte[] cert = null;
    String hashCert = null;
    boolean hasWhitelistCert = false;

    public byte[] getBody() {
        return this.body;
    }

    public byte[] getCert() {
        return this.cert;
    }

    public String getException() {
        return this.exception;
    }

    public String getHashCert() {
        return this.hashCert;
    }

    public String[] getHeaders() {
        return this.headers;
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isHasWhitelistCert() {
        return this.hasWhitelistCert;
    }
}
