/*
 * Wraps ThreadingHelper so that callers can queue work with a delay, and adds one task that
 * fetches cloud commands from a stored URL. The read parses a stream of delimited protobuf
 * commands and passes each one to Zcloud in order, so each command takes effect as soon as it is
 * read.
 */
package com.prinevia.zdetection.internal;

import com.prinevia.zcloud.common.Zcloud.zCommand;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.UrlStore;
import com.prinevia.zips.ZTrustManager;
import com.prinevia.zips.Zcloud;
import com.prinevia.zlog.ZLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Runs the library's background tasks, one at a time on ThreadingHelper's thread.
 */
public class TaskScheduler {
    /** The UrlStore key of the commands URL. */
    public static final String COMMANDS_URL = "commands_url";

    /**
     * Created eagerly, so getInstance always returns the same object.
     */
    private static final TaskScheduler instance = new TaskScheduler();

    public static TaskScheduler getInstance() {
        return instance;
    }

    private static void info(String message) {
        ZLog.i("TaskScheduler: " + message);
    }

    public void schedule(Runnable task, long delay) {
        ThreadingHelper.getInstance().submit(task, delay);
    }

    public void requestCommandsUrl(long delay) {
        schedule(this::readCommandsUrl, delay);
    }

    /**
     * Reads the pending commands, length-delimited zCommands, from the commands URL and hands each
     * to Zcloud.cloudCommand. An https server must pass ZTrustManager's pinning.
     */
    void readCommandsUrl() {
        String url = UrlStore.getUrl(COMMANDS_URL);
        info("readCommandsUrl: " + url);
        // With no stored URL there is no read and no network access.
        if (url.isEmpty()) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                // Only https connections get the pinned socket factory; a plain http URL is read
                // without TLS.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No key managers and the default random source are used; the single ZTrustManager
                // decides which servers are accepted.
                sslContext.init(null, new TrustManager[]{new ZTrustManager()}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            int count = 0;
            try (InputStream in = connection.getInputStream()) {
                zCommand command;
                // parseDelimitedFrom returns null at a clean end of stream, which ends the loop.
                while ((command = zCommand.parseDelimitedFrom(in)) != null) {
                    // Each command is serialised back to bytes because Zcloud.cloudCommand takes
                    // raw bytes.
                    Zcloud.cloudCommand(command.toByteArray());
                    count++;
                }
            } finally {
                // Runs even when reading or parsing throws, so the connection is always released.
                connection.disconnect();
            }
            info("\tcommands read: " + count);
        } catch (Exception e) {
            // Any failure, from a bad URL to a parse error, is only logged; commands handed over
            // before the failure stay handled.
            info("\tException: " + e);
        }
    }
}
