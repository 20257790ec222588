/*
 * Checks ZipsStatistics: per-day activity counters, the scan total fed by classification events,
 * the compact number format, date formatting, per-type collect flags and change listeners.
 * Activity keys are STAT_ACTIVITY_ followed by a day index and a category, and each count getter
 * sums a window of days that ends today.
 */
package com.prinevia.zdetection.utils;

import static com.prinevia.zdetection.utils.ZipsStatistics.STAT_ACTIVITY_;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zips.bus.ZipsEventBus;
import com.prinevia.zips.bus.events.ThreatClassificationEvent;
import com.prinevia.zips.bus.events.ZipsStatusEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ZipsStatisticsTest extends AppTestBase {

    @Test
    public void activityCountersSumTodayAndEarlierDays() {
        // Days since the epoch, counted in UTC.
        long today = System.currentTimeMillis() / 86_400_000L;
        ZipsStatistics.setStat(STAT_ACTIVITY_ + today + "APP", 2L);
        ZipsStatistics.setStat(STAT_ACTIVITY_ + (today - 1) + "APP", 3L);
        ZipsStatistics.setStat(STAT_ACTIVITY_ + (today - 7) + "APP", 100L);
        ZipsStatistics.incStat(STAT_ACTIVITY_ + today + "DEVICE", 4);
        // incStat adds to the stored value: 4 + 1 gives 5.
        ZipsStatistics.incStat(STAT_ACTIVITY_ + today + "DEVICE", 1);
        ZipsStatistics.setStat(STAT_ACTIVITY_ + (today - 2) + "PHISHING", 7L);
        ZipsStatistics.setStat(STAT_ACTIVITY_ + (today + 1) + "NETWORK", 9L);

        assertEquals(2, ZipsStatistics.getMalwareScanCount(1));
        // The window of n days covers today and the n−1 days before it: for 7, that is 2 + 3
        // (today−7 is outside); for 8, 105; for 0, nothing.
        assertEquals(5, ZipsStatistics.getMalwareScanCount(7));
        assertEquals(105, ZipsStatistics.getMalwareScanCount(8));
        assertEquals(0, ZipsStatistics.getMalwareScanCount(0));
        assertEquals(5, ZipsStatistics.getDeviceScanCount(30));
        // The counter from two days ago needs a window of 3.
        assertEquals(0, ZipsStatistics.getPhishingScanCount(2));
        assertEquals(7, ZipsStatistics.getPhishingScanCount(3));
        // A counter dated in the future is never counted.
        assertEquals(0, ZipsStatistics.getNetworkScanCount(30));
    }

    @Test
    public void scanTotalCountsEveryClassification() throws Exception {
        await(() -> ZipsEventBus.getStickyEvent(ThreatClassificationEvent.class) != null);
        long[] total = {-1};
        // The left operand is read before the assignment, so the loop ends only when two reads in
        // a row match, that is, once the total has settled.
        await(() -> total[0] == (total[0] = ZipsStatistics.getScanTotal()));
        assertTrue(total[0] >= 3);
        // Totals arrive in steps of three, and a status event adds at least one more step.
        assertEquals(0, total[0] % 3);
        ZipsEventBus.post(ZipsStatusEvent.create());
        await(() -> ZipsStatistics.getScanTotal() >= total[0] + 3);
    }

    @Test
    public void formatLongPicksUnitAndTruncates() {
        assertEquals("0", ZipsStatistics.formatLong(0));
        assertEquals("999", ZipsStatistics.formatLong(999));
        assertEquals("1k", ZipsStatistics.formatLong(1000));
        assertEquals("1.5k", ZipsStatistics.formatLong(1500));
        // The figure is truncated to one decimal, not rounded: 1999 gives "1.9k", and ".0" is
        // dropped, so 1,000,000 gives "1M".
        assertEquals("1.9k", ZipsStatistics.formatLong(1999));
        assertEquals("1.2M", ZipsStatistics.formatLong(1_234_567));
        assertEquals("1M", ZipsStatistics.formatLong(1_000_000));
        assertEquals("1G", ZipsStatistics.formatLong(1_000_000_000));
        assertEquals("1E", ZipsStatistics.formatLong(1_000_000_000_000_000_000L));
        assertEquals("12G", ZipsStatistics.formatLong(12_000_000_000L));
        assertEquals("3.4T", ZipsStatistics.formatLong(3_400_000_000_000L));
        assertEquals("-1.5k", ZipsStatistics.formatLong(-1500));
        assertEquals("-999", ZipsStatistics.formatLong(-999));
        // Long.MIN_VALUE is formatted without overflow, as a negative figure.
        assertEquals("-9.2E", ZipsStatistics.formatLong(Long.MIN_VALUE));
    }

    @Test
    public void datesCollectFlagsAndListeners() {
        long june2021 = 1_623_758_400_000L;
        // The formatted text shows the year and the abbreviated month name.
        String date = ZipsStatistics.formatDate(app, june2021);
        assertTrue(date, date.contains("2021") && date.contains("Jun"));
        // A null context gives "?".
        assertEquals("?", ZipsStatistics.formatDate(null, june2021));
        // A date stat that was never set formats as "".
        assertEquals("", ZipsStatistics.formatDateStatistic(app, ZipsStatistics.STAT_LOGIN_DATE));
        ZipsStatistics.setStat(ZipsStatistics.STAT_LOGIN_DATE, june2021);
        assertEquals(date, ZipsStatistics.formatDateStatistic(app, ZipsStatistics.STAT_LOGIN_DATE));

        ZipsStatistics stats = ZipsStatistics.getInstance(app);
        assertFalse(stats.getCollectStat(ThreatType.UNSECURED_WIFI));
        // The collect flag key for UNSECURED_WIFI is "COLLECT_16"; setting it leaves other types
        // off.
        ZipsStatistics.setBooleanStat("COLLECT_16", true);
        assertTrue(stats.getCollectStat(ThreatType.UNSECURED_WIFI));
        assertFalse(stats.getCollectStat(ThreatType.SIDELOADED_APP));

        List<String> changed = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> changed.add(key);
        stats.addListener(listener);
        ZipsStatistics.setStat(ZipsStatistics.STAT_CUSTOMER_NAME, "acme");
        // Change callbacks arrive through the main looper, so the looper is run before and after
        // removal. Only the change made while registered is recorded.
        idleMain();
        stats.removeListener(listener);
        ZipsStatistics.setStat(ZipsStatistics.STAT_CUSTOMER_NAME, "other");
        idleMain();
        assertEquals(List.of(ZipsStatistics.STAT_CUSTOMER_NAME), changed);
    }
}
