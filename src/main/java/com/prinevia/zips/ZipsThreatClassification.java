/*
 * Holds the three results of one ThreatClassifier run as they were given; the getters return those
 * same objects, and isSameAs compares two runs part by part.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.threats.AppThreatClassification;
import com.prinevia.zdetection.threats.HostThreatClassification;
import com.prinevia.zdetection.threats.NetworkThreatClassification;

/**
 * The host, app and network classifications of one classifier run.
 */
public class ZipsThreatClassification {
    private final HostThreatClassification host;
    private final AppThreatClassification app;
    private final NetworkThreatClassification network;

    ZipsThreatClassification(HostThreatClassification host, AppThreatClassification app, NetworkThreatClassification network) {
        this.host = host;
        this.app = app;
        this.network = network;
    }

    public HostThreatClassification getHostClassification() {
        return host;
    }

    public AppThreatClassification getAppClassification() {
        return app;
    }

    public NetworkThreatClassification getNetworkClassification() {
        return network;
    }

    public boolean isSameAs(ZipsThreatClassification other) {
        // True only when host, app and network each equal their counterpart by their own equals; a
        // difference in any one part makes the two runs differ.
        return host.equals(other.host) && app.equals(other.app) && network.equals(other.network);
    }
}
