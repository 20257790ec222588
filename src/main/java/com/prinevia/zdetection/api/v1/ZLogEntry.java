/*
 * Immutable log record of level, time and text, built only through create.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.Date;

public class ZLogEntry {
    private final ZLogLevel level;
    private final Date date;
    private final String body;

    private ZLogEntry(ZLogLevel level, Date date, String body) {
        this.level = level;
        this.date = date;
        this.body = body;
    }

    /**
     * The context parameter is not used, and the date object is kept as given.
     */
    public static ZLogEntry create(Context context, ZLogLevel level, Date date, String body) {
        return new ZLogEntry(level, date, body);
    }

    public Date getRawDate() {
        return date;
    }

    public ZLogLevel getLevel() {
        return level;
    }

    public String getBody() {
        return body;
    }
}
