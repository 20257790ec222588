/*
 * Exercises the device event bus singleton: named and catch-all listeners, fire-and-forget submit
 * against submitForResponse, how a throwing listener surfaces, and that unlisten stops delivery. A
 * second test covers the chaining JSON builder. Listeners are removed in finally because every
 * test shares the same bus.
 */
package com.prinevia.zdeviceevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.prinevia.AppTestBase;

import org.json.JSONException;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ZDeviceEventsTest extends AppTestBase {

    @Test
    public void busDeliversToListenersAndReturnsResponses() throws Exception {
        ZDeviceEvents bus = (ZDeviceEvents) ZDeviceEvents.getInstance();
        assertSame(bus, ZDeviceEvents.getInstance());
        List<String> named = new CopyOnWriteArrayList<>();
        List<String> all = new CopyOnWriteArrayList<>();
        ListenerRegistration ping = bus.listen("test.ping", (n, d, r) -> {
            named.add(d);
            try {
                r.respond("pong " + d);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        // Catch-all listener; filtering on the test. prefix ignores events that other code posts
        // to the shared bus.
        ListenerRegistration any = bus.listenAll((n, d, r) -> {
            if (n.startsWith("test.")) {
                all.add(n + " " + d);
            }
        });
        ListenerRegistration fail = bus.listen("test.fail", (n, d, r) -> {
            throw new IllegalStateException("boom");
        });
        List<String> responses = new ArrayList<>();
        try {
            bus.submit("test.ping", "{\"n\":1}");
            await(() -> named.size() == 1 && all.size() == 1);
            // Submitting without data hands listeners the string {}, as the catch-all record
            // shows.
            bus.submit("test.other");
            await(() -> all.size() == 2);
            assertEquals(List.of("{\"n\":1}"), named);
            assertEquals(List.of("test.ping {\"n\":1}", "test.other {}"), all);

            // submitForResponse returns after collecting one response per matching listener, in
            // registration order. For ping that is the ping listener's reply, then null from the
            // catch-all, which never responds. A listener that throws yields an error object
            // holding the exception message instead.
            bus.submitForResponse("test.ping", "2", responses::add);
            assertEquals(Arrays.asList("pong 2", null), responses);
            responses.clear();
            bus.submitForResponse("test.fail", "{}", responses::add);
            assertEquals(Arrays.asList(null, "{\"error\":\"boom\"}"), responses);
            // A null data string and a null listener are both rejected with NullPointerException.
            assertThrows(NullPointerException.class, () -> bus.submit("test.ping", null));
            assertThrows(NullPointerException.class, () -> bus.listen("test.ping", null));
        } finally {
            bus.unlisten(ping);
            bus.unlisten(any);
            bus.unlisten(fail);
        }
        // After unlisten nothing is delivered and no response callback runs. The catch-all count
        // of four covers only the four events sent before that.
        responses.clear();
        bus.submitForResponse("test.ping", "3", responses::add);
        bus.submitForResponse("test.fail", "3", responses::add);
        assertEquals(Collections.emptyList(), responses);
        assertEquals(List.of("{\"n\":1}", "2"), named);
        assertEquals(4, all.size());
    }

    @Test
    public void jsonChainsAndSkipsBadEntries() throws Exception {
        // NaN is dropped instead of breaking the chain, so the output holds only the four finite
        // entries in insertion order. Adding a null value removes a key that is already there, and
        // an infinite value on its own leaves an empty object.
        JSON json = JSON.put("a", 1).and("b", "x").and("nan", Double.NaN).and("c", true).and("d", 2.5);
        assertEquals("{\"a\":1,\"b\":\"x\",\"c\":true,\"d\":2.5}", json.toString());
        assertFalse(json.and("b", (Object) null).asObj().has("b"));
        assertTrue(json.asObj().has("a"));
        assertEquals("{}", JSON.put("inf", Double.POSITIVE_INFINITY).toString());
    }
}
