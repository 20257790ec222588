/*
 * Covers small utilities: the device and MDM id store, the auth token reset, the URL store,
 * SHA-256 hashing and hex output, delayed tasks on ThreadingHelper, ChromeOS detection, ZLog's
 * handling of odd arguments and the absence of built-in config values. Each test is independent
 * and works on the app context given by AppTestBase.
 */
package com.prinevia.zdetection.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.TokenStore;
import com.prinevia.zips.ZIAPInterface;
import com.prinevia.zlog.ZLog;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HelpersTest extends AppTestBase {

    @Test
    public void deviceIds() {
        DeviceIdHelper ids = DeviceIdHelper.getInstance();
        // An id that was never stored, or a null context, yields an empty string.
        assertEquals("", ids.getDeviceId(app));
        assertEquals("", ids.getDeviceId(null));
        // Saving returns true only when the stored value changes, so writing the same id twice
        // returns false the second time.
        assertTrue(ids.saveDeviceId(app, "dev-1"));
        assertFalse(ids.saveDeviceId(app, "dev-1"));
        assertTrue(ids.saveDeviceId(app, "dev-2"));
        assertEquals("dev-2", DeviceIdHelper.getInstance().getDeviceId(app));
        // The MDM id is kept apart from the device id and does not overwrite it.
        assertTrue(ids.saveMdmId(app, "mdm-1"));
        assertFalse(ids.saveMdmId(app, "mdm-1"));
        assertEquals("mdm-1", ids.getMdmId(app));
        assertEquals("dev-2", ids.getDeviceId(app));
        // hasAuthToken reads AUTH_TOKEN from the "zcloud" preferences, and resetAuthToken removes
        // it.
        app.getSharedPreferences("zcloud", 0).edit().putString("AUTH_TOKEN", "tok").commit();
        assertTrue(ZDetectionInternal.hasAuthToken(app));
        ids.resetAuthToken(app);
        assertFalse(ZDetectionInternal.hasAuthToken(app));
    }

    @Test
    public void urlStore() {
        UrlStore.setUrl("commands", "https://a.example/c");
        UrlStore.setUrl("push", "https://a.example/p");
        assertEquals("https://a.example/c", UrlStore.getUrl("commands"));
        assertEquals("https://a.example/p", UrlStore.getUrl("push"));
        // A key that was never set gives "", not null.
        assertEquals("", UrlStore.getUrl("missing"));
    }

    @Test
    public void sha256() throws Exception {
        // The expected digest of "abc", used for both the string and the file form.
        String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(abc, Sha256.convertToHex(Sha256.sha256("abc")));
        File file = File.createTempFile("sha", ".txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals(abc, Sha256.convertToHex(Sha256.sha256(file)));
        // A missing file and a directory both yield an empty array rather than an exception.
        assertEquals(0, Sha256.sha256(new File(file.getPath() + ".missing")).length);
        assertEquals(0, Sha256.sha256(file.getParentFile()).length);
        assertEquals("", Sha256.sha256hex(null));
        byte[] bytes = {0x0a, (byte) 0xff, 0x00};
        assertEquals("0aff00", Sha256.convertToHex(bytes));
        // Drops a leading zero within each byte: 0a gives "a", ff gives "ff", 00 gives "0", so the
        // result is "aff0".
        assertEquals("aff0", Sha256.convertToHexDropFirst0(bytes));
    }

    @Test
    public void threadingRunsDelayedTasksLater() throws Exception {
        List<String> order = new CopyOnWriteArrayList<>();
        long start = System.nanoTime();
        long[] delayedAt = {0};
        // Submitted first with a 300 ms delay, yet it must run after the task submitted with no
        // delay.
        ThreadingHelper.getInstance().submit(() -> {
            delayedAt[0] = System.nanoTime();
            order.add("delayed");
        }, 300);
        // A null task is accepted and adds nothing to the order.
        ThreadingHelper.getInstance().submit(null, 0);
        ThreadingHelper.getInstance().submit(() -> order.add("now"), 0);
        await(() -> order.size() == 2);
        assertEquals(List.of("now", "delayed"), order);
        // The time is measured in nanoseconds: 300 ms is 300,000,000.
        assertTrue(delayedAt[0] - start >= 300_000_000L);
    }

    @Test
    public void chromeOs() {
        assertFalse(ChromeUtil.isChromeOs(app));
        assertFalse(ChromeUtil.isChromeOs(null));
        // The "android.hardware.type.pc" system feature is what makes isChromeOs return true.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.pc", true);
        assertTrue(ChromeUtil.isChromeOs(app));
    }

    @Test
    public void zlogTakesOddAndNullArguments() {
        // These calls have no assertions: the test passes if none of them throws.
        ZLog.i("tag", "key");
        ZLog.w("tag", "key", null, null);
        ZLog.e(null, (Object) null);
        ZLog.d("tag", "a", 1, "b", "two\nlines", "c");
        ZLog.infoException("tag", new IllegalStateException("x\ny"));
        ZLog.errorException("tag", new IllegalStateException());
    }

    @Test
    public void noBuiltInConfig() {
        // No built-in value exists, whether for a named key, a null key or the built-in token
        // source.
        assertNull(ZIAPInterface.getConfigValue("token"));
        assertNull(ZIAPInterface.getConfigValue(null));
        assertNull(TokenStore.getInstance().getToken(TokenStore.TokenSource.BUILT_IN));
    }
}
