/*
 * Checks DebugLogger's level filter, its entry limit and the persistence of both across instances,
 * and that rule-result and phishing-step logs are written only when extended logging is on and
 * never hold the plaintext. getLogs returns the newest entry first, and bodies keeps that order.
 */
package com.prinevia.zdetection.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinevia.AppTestBase;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DebugLoggerTest extends AppTestBase {

    private static List<String> bodies(List<ZLogEntry> logs) {
        List<String> result = new ArrayList<>();
        for (ZLogEntry entry : logs) {
            result.add(entry.getBody());
        }
        return result;
    }

    private int storedLimit() {
        // Reads the persisted limit straight from the preferences file; -1 means it was never
        // written.
        return app.getSharedPreferences("zdebug_log_2", 0).getInt("STAT_DEBUG_LOG_LIMIT", -1);
    }

    @Test
    public void levelLimitAndPersistence() {
        DebugLogger logger = new DebugLogger(app);
        logger.setLogLevel(ZLogLevel.WARNING);
        logger.logEvent(ZLogLevel.DEBUG, "dropped");
        logger.logEvent(ZLogLevel.INFO, "dropped too");
        for (int i = 0; i < 5; i++) {
            logger.logEvent(i % 2 == 0 ? ZLogLevel.WARNING : ZLogLevel.ERROR, "e" + i);
        }
        // DEBUG and INFO fall below WARNING and are dropped; the newest entry comes first.
        assertEquals(List.of("e4", "e3", "e2", "e1", "e0"), bodies(logger.getLogs()));
        // Lowering the limit removes the oldest entries at once.
        logger.setLogLimit(3);
        assertEquals(List.of("e4", "e3", "e2"), bodies(logger.getLogs()));
        logger.setLogLevel(ZLogLevel.ERROR);

        DebugLogger reopened = new DebugLogger(app);
        // A new instance reads back both the entries and the ERROR level, so the WARNING logged
        // next is dropped.
        assertEquals(List.of("e4", "e3", "e2"), bodies(reopened.getLogs()));
        assertEquals(ZLogLevel.WARNING, reopened.getLogs().get(0).getLevel());
        reopened.logEvent(ZLogLevel.WARNING, "below threshold");
        reopened.logEvent(ZLogLevel.ERROR, "e5");
        assertEquals(List.of("e5", "e4", "e3"), bodies(reopened.getLogs()));

        reopened.setLogLimit(0);
        // A limit of 0 is replaced by 100, which is why the fourth entry is kept.
        assertEquals(100, storedLimit());
        reopened.logEvent(ZLogLevel.ERROR, "e6");
        assertEquals(4, reopened.getLogs().size());
        reopened.setLogLimit(2);
        assertEquals(List.of("e6", "e5"), bodies(reopened.getLogs()));
        reopened.setLogLimit(5000);
        // A limit of 5000 is clamped to 100 as well.
        assertEquals(100, storedLimit());
    }

    @Test
    public void extendedLoggingKeepsEncryptedResults() {
        DebugLogger logger = new DebugLogger(app);
        logger.logRuleResultEvent("rule1", "secret result");
        logger.logPhishingStep("http://step.example/", 2);
        // With extended logging off, neither log records anything.
        assertTrue(logger.getRuleResultLogs().isEmpty());
        assertTrue(logger.getPhishingLogs().isEmpty());

        ZipsStatistics.setBooleanStat(ZipsStatistics.STAT_EXTENDED_LOGGING, true);
        logger.logRuleResultEvent("rule1", "secret result");
        logger.logRuleResultEvent("rule2", null);
        logger.logPhishingStep("http://step.example/", 2);
        List<String> results = bodies(logger.getRuleResultLogs());
        assertEquals("rule2", results.get(0));
        // A rule result is stored as the rule name, a newline and an encoded form of the result. A
        // null result stores only the name, and it is listed first as the newer entry.
        assertTrue(results.get(1).startsWith("rule1\n"));
        assertFalse(results.get(1).contains("secret"));
        assertEquals(2, results.size());
        String step = bodies(logger.getPhishingLogs()).get(0);
        // A phishing step is stored as its number, " : ", then the URL in a form that does not
        // contain the host.
        assertTrue(step.startsWith("2 : "));
        assertFalse(step.contains("step.example"));
    }
}
