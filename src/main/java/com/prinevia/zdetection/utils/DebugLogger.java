/*
 * Keeps several capped, newest-first lists of log entries (general, scan, active rule, rule
 * result, rule download, phishing) and mirrors most of them into a private SharedPreferences file
 * as JSON arrays. The constructor reloads the general, scan, active-rule and download lists, the
 * limit and the threshold from that file. Each log method then prepends an entry, trims the list
 * and, for the persisted lists, rewrites its JSON under a key chosen by list identity. One monitor
 * object guards every list, and the getters hand out copies taken under it. Rule-result and
 * phishing entries are recorded only when extended logging is on, and they are trimmed but not
 * written here.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.config.Version;
import com.prinevia.zdd.TextCipher;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugLogger {
    /**
     * General debug log, newest first, bounded by logLimit and filtered by logLevel.
     */
    private List<ZLogEntry> logs = new ArrayList<>();
    /**
     * Guards all six lists. The synchronized blocks nest (logEvent locks, then addLogEntry locks
     * again), which Java's reentrant monitors allow.
     */
    private final Object lock = new Object();
    private ZLogLevel logLevel = ZLogLevel.DEBUG;
    /**
     * Cap for every list except scanLogs; setLogLimit keeps it within 1..1000.
     */
    private int logLimit = 100;
    private List<ZLogEntry> scanLogs = new ArrayList<>();
    private List<ZLogEntry> activeRuleLogs = new ArrayList<>();
    private List<ZLogEntry> ruleResultLogs = new ArrayList<>();
    private List<ZLogEntry> ruleDownloadLogs = new ArrayList<>();
    private List<ZLogEntry> phishingLogs = new ArrayList<>();
    private Context context;

    public DebugLogger(Context context) {
        this.context = context;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // Missing or malformed stored logs are ignored.
            try {
                traceDebug("Populating debug logs.");
                JSONArray array = new JSONArray(prefs.getString("STAT_DEBUG_LOG", ""));
                if (array.length() > 0) {
                    this.logs.addAll(parseLogs(array));
                }
            } catch (Exception e) {
            }
            // The limit is applied after the debug log is loaded, so a changed limit trims the
            // restored entries. If the stored value equals the current 100, setLogLimit returns
            // early and nothing is trimmed.
            setLogLimit(prefs.getInt("STAT_DEBUG_LOG_LIMIT", 100));
            try {
                traceDebug("Populating scan logs.");
                JSONArray array = new JSONArray(prefs.getString("STAT_SCAN_LOG", ""));
                if (array.length() > 0) {
                    this.scanLogs.addAll(parseLogs(array));
                }
            } catch (Exception e) {
            }
            try {
                traceDebug("Populating active rule logs.");
                JSONArray array = new JSONArray(prefs.getString("STAT_ACTIVE_RULES_LOG", ""));
                if (array.length() > 0) {
                    this.activeRuleLogs.addAll(parseLogs(array));
                }
            } catch (Exception e) {
            }
            try {
                traceDebug("Populating download rule logs.");
                JSONArray array = new JSONArray(prefs.getString("STAT_DOWNLOAD_RULE_LOG", ""));
                if (array.length() > 0) {
                    this.ruleDownloadLogs.addAll(parseLogs(array));
                }
            } catch (Exception e) {
            }
            try {
                // With stored preferences but no saved level, the threshold becomes WARNING rather
                // than the field's DEBUG default. An unknown stored name leaves the current value
                // in place.
                this.logLevel = ZLogLevel.valueOf(prefs.getString("STAT_DEBUG_LOG_LEVEL", ZLogLevel.WARNING.name()));
            } catch (Exception e) {
                traceDebug("\tException: " + e);
            }
        }
    }

    /**
     * Rebuilds entries in array order. An element missing epoch or logBody is skipped, while an
     * unreadable logLevel falls back to DEBUG instead of dropping the entry.
     */
    private List<ZLogEntry> parseLogs(JSONArray array) {
        int i = 0;
        List<ZLogEntry> logs = new ArrayList<>();
        while (i < array.length()) {
            try {
                JSONObject entry = array.getJSONObject(i);
                if (entry != null) {
                    Date date = new Date(entry.getLong("epoch"));
                    ZLogLevel level;
                    try {
                        level = ZLogLevel.valueOf(entry.getString("logLevel"));
                    } catch (Exception e) {
                        level = ZLogLevel.DEBUG;
                    }
                    logs.add(ZLogEntry.create(this.context, level, date, entry.getString("logBody")));
                }
            } catch (Exception exc) {
                traceDebug("\tException building logs: " + exc);
            }
            i++;
        }
        return logs;
    }

    private void saveLogLevel() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putString("STAT_DEBUG_LOG_LEVEL", this.logLevel.name()).apply();
        }
    }

    private static void traceDebug(String message) {
        // Intentionally a no-op.
    }

    /**
     * Serialises the given list to a JSON array of epoch, logLevel and logBody objects and stores
     * it with apply(), so the disk write is asynchronous. Entries that fail to serialise are left
     * out.
     */
    private void persistLogs(List<ZLogEntry> logs) {
        String preference = "STAT_DEBUG_LOG";
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            synchronized (this.lock) {
                JSONArray array = new JSONArray();
                for (ZLogEntry logEntry : logs) {
                    try {
                        JSONObject entry = new JSONObject();
                        entry.put("epoch", logEntry.getRawDate().getTime());
                        entry.put("logLevel", logEntry.getLevel().name());
                        entry.put("logBody", logEntry.getBody());
                        array.put(entry);
                    } catch (Exception e) {
                    }
                }
                // The storage key is picked by which list is being saved.
                if (logs == this.scanLogs) {
                    preference = "STAT_SCAN_LOG";
                } else if (logs == this.activeRuleLogs) {
                    preference = "STAT_ACTIVE_RULES_LOG";
                } else if (logs == this.ruleResultLogs) {
                    preference = "STAT_RULE_RESULT_LOG";
                } else if (logs == this.ruleDownloadLogs) {
                    preference = "STAT_DOWNLOAD_RULE_LOG";
                }
                // A list matched by none of the identity checks, including the general log, is
                // written under the default STAT_DEBUG_LOG key.
                prefs.edit().putString(preference, array.toString()).apply();
            }
        }
    }

    private void addLogEntry(List<ZLogEntry> logs, ZLogLevel level, String entry) {
        synchronized (this.lock) {
            // Inserting at index 0 keeps lists newest first, so trimming from the tail drops the
            // oldest entries.
            logs.add(0, ZLogEntry.create(this.context, level, new Date(System.currentTimeMillis()), entry));
        }
    }

    private boolean shouldLog(ZLogLevel level) {
        traceDebug("\tLogging Level: " + this.logLevel.ordinal());
        traceDebug("\tEntry Level: " + level.ordinal());
        // An entry passes when its enum ordinal is at least the threshold's, so an entry at
        // exactly the threshold level is kept.
        if (level.ordinal() >= this.logLevel.ordinal()) {
            return true;
        }
        traceDebug("\tThis message is not high enough priority to log: " + level);
        return false;
    }

    private void persistLogLimit() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putInt("STAT_DEBUG_LOG_LIMIT", this.logLimit).apply();
        }
    }

    private void trimLogs(List<ZLogEntry> logs) {
        synchronized (this.lock) {
            // Scan logs have a fixed cap; the other lists follow the configured limit.
            int maxSize = logs == this.scanLogs ? 1000 : this.logLimit;
            // Example: with logLimit 100 and 102 entries, index 101 and then index 100 are
            // removed, which are the two oldest.
            while (logs.size() > maxSize) {
                logs.remove(logs.size() - 1);
            }
        }
    }

    private SharedPreferences getPreferences() {
        if (this.context == null) {
            return null;
        }
        // All persisted state lives in the private preferences file named here. Without a context
        // nothing is loaded or saved, but in-memory logging still works.
        return this.context.getSharedPreferences("zdebug_log_2", Context.MODE_PRIVATE);
    }

    public void setLogLevel(ZLogLevel level) {
        // Unlike the limit, the level is saved even when unchanged, and existing entries are not
        // refiltered.
        this.logLevel = level;
        saveLogLevel();
    }

    public void setLogLimit(int limit) {
        int sanitizedLimit;
        // The early return compares the raw argument, so an out-of-range value such as 0 still
        // proceeds and is sanitised.
        if (this.logLimit == limit) {
            return;
        }
        // Example: 500 is kept, while 0, -5 or 1500 each become 100.
        if (limit > 0 && limit <= 1000) {
            sanitizedLimit = limit;
        } else {
            sanitizedLimit = 100;
        }
        this.logLimit = sanitizedLimit;
        // Only the general log is trimmed now; other lists bound by logLimit shrink on their next
        // append.
        trimLogs(this.logs);
        persistLogLimit();
    }

    public List<ZLogEntry> getLogs() {
        List<ZLogEntry> copyOfLogs;
        synchronized (this.lock) {
            // A new list is returned so callers can iterate without holding the lock; the entry
            // objects themselves are shared.
            copyOfLogs = new ArrayList<>(this.logs);
        }
        return copyOfLogs;
    }

    public List<ZLogEntry> getScanLogs() {
        List<ZLogEntry> copyOfLogs;
        synchronized (this.lock) {
            copyOfLogs = new ArrayList<>(this.scanLogs);
        }
        return copyOfLogs;
    }

    public List<ZLogEntry> getActiveRuleLogs() {
        List<ZLogEntry> copyOfActiveRuleLogs;
        synchronized (this.lock) {
            copyOfActiveRuleLogs = new ArrayList<>(this.activeRuleLogs);
        }
        return copyOfActiveRuleLogs;
    }

    public List<ZLogEntry> getRuleResultLogs() {
        List<ZLogEntry> copyOfRuleResultLogs;
        synchronized (this.lock) {
            copyOfRuleResultLogs = new ArrayList<>(this.ruleResultLogs);
        }
        return copyOfRuleResultLogs;
    }

    public List<ZLogEntry> getRuleDownloadLogs() {
        List<ZLogEntry> copyOfRuleDownloadLogs;
        synchronized (this.lock) {
            copyOfRuleDownloadLogs = new ArrayList<>(this.ruleDownloadLogs);
        }
        return copyOfRuleDownloadLogs;
    }

    public List<ZLogEntry> getPhishingLogs() {
        List<ZLogEntry> copyOfPhishingLogs;
        synchronized (this.lock) {
            copyOfPhishingLogs = new ArrayList<>(this.phishingLogs);
        }
        return copyOfPhishingLogs;
    }

    public void clear() {
        synchronized (this.lock) {
            // Only the general log is cleared, and its stored JSON is overwritten with an empty
            // array.
            this.logs.clear();
        }
        persistLogs(this.logs);
    }

    public void logEvent(ZLogLevel level, String entry) {
        synchronized (this.lock) {
            // Only the general log applies the level filter; the specialised lists always record
            // at DEBUG.
            if (shouldLog(level)) {
                addLogEntry(this.logs, level, entry);
                trimLogs(this.logs);
                persistLogs(this.logs);
            }
        }
    }

    public void logScanEvent(String entry) {
        synchronized (this.lock) {
            addLogEntry(this.scanLogs, ZLogLevel.DEBUG, entry);
            trimLogs(this.scanLogs);
            persistLogs(this.scanLogs);
        }
    }

    public void logActiveRuleEvent(String entry) {
        synchronized (this.lock) {
            addLogEntry(this.activeRuleLogs, ZLogLevel.DEBUG, entry);
            trimLogs(this.activeRuleLogs);
            persistLogs(this.activeRuleLogs);
        }
    }

    public void logRuleBeginEvent(String entry) {
        // Recorded only when the extended-logging statistic is true, with false passed as the
        // fallback. Entries are trimmed but not persisted, so they exist only in memory.
        if (ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_EXTENDED_LOGGING, false)) {
            synchronized (this.lock) {
                addLogEntry(this.ruleResultLogs, ZLogLevel.DEBUG, entry);
                trimLogs(this.ruleResultLogs);
            }
        }
    }

    public void logRuleResultEvent(String rule, String result) {
        if (ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_EXTENDED_LOGGING, false)) {
            // In release builds the result text is passed through TextCipher.encrypt before
            // storage. A null result skips this step and stores the rule name alone.
            if (Version.IS_RELEASE_VER && result != null) {
                result = TextCipher.encrypt(result, "zKey");
            }
            synchronized (this.lock) {
                if (result == null) {
                    addLogEntry(this.ruleResultLogs, ZLogLevel.DEBUG, rule);
                } else {
                    // Rule and result share one entry, separated by a newline.
                    addLogEntry(this.ruleResultLogs, ZLogLevel.DEBUG, rule + '\n' + result);
                }
                trimLogs(this.ruleResultLogs);
            }
        }
    }

    public void logDownloadBeginEvent(String entry) {
        synchronized (this.lock) {
            // Begin and completion events share the download list and can be told apart only by
            // their text.
            addLogEntry(this.ruleDownloadLogs, ZLogLevel.DEBUG, entry);
            trimLogs(this.ruleDownloadLogs);
            persistLogs(this.ruleDownloadLogs);
        }
    }

    public void logDownloadCompleteEvent(String entry) {
        synchronized (this.lock) {
            addLogEntry(this.ruleDownloadLogs, ZLogLevel.DEBUG, entry);
            trimLogs(this.ruleDownloadLogs);
            persistLogs(this.ruleDownloadLogs);
        }
    }

    public void logPhishingStep(String entry, int position) {
        if (ZipsStatistics.getBooleanStat(ZipsStatistics.STAT_EXTENDED_LOGGING, false)) {
            // In release builds every step is passed through TextCipher.encrypt before it is
            // stored.
            if (Version.IS_RELEASE_VER) {
                entry = TextCipher.encrypt(entry, "zKey");
            }
            synchronized (this.lock) {
                // Example: position 3 with entry "token found" is stored as "3 : token found",
                // then trimmed to logLimit and kept in memory only.
                addLogEntry(this.phishingLogs, ZLogLevel.DEBUG, position + " : " + entry);
                trimLogs(this.phishingLogs);
            }
        }
    }
}
