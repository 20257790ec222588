/*
 * Parses zEvent bytes once and answers questions about the result. The internal event name sits in
 * the event's header, while the payload is a separate field of the event, so both must be set for
 * a useful event.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zcloud.common.Zcloud.zEvent;
import com.prinevia.zips.internal.ZipsInternal;

/**
 * Read-only wrapper around one parsed zEvent.
 */
public class ZEventHelper {
    private final zEvent event;

    private ZEventHelper(zEvent event) {
        this.event = event;
    }

    /** Data that does not parse throws InvalidProtocolBufferException. */
    public static ZEventHelper getEventHelper(byte[] data) throws InvalidProtocolBufferException {
        return new ZEventHelper(zEvent.parseFrom(data));
    }

    public static byte[] toByteArray(zEvent event) {
        return event.toByteArray();
    }

    /** The internal event name of the header. */
    public ZipsInternal.zips_event_names getZipsInternalEvent() {
        // A header that was never set reads as protobuf's default header, and so gives the default
        // name.
        return event.getHeader().getZipsInternalEvent();
    }

    /** The internal event payload. */
    public ZipsInternal.zIPSEvent getZipsInternalPayload() {
        return event.getZipsInternalEvent();
    }
}
