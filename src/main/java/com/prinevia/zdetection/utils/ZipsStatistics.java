/*
 * Stores named values (longs, floats, strings, string sets and booleans) in one private
 * SharedPreferences file, "zcore_stats", reached through a lazily created singleton that holds a
 * Context. The static readers and writers reach that file through getDefaultInstance, which
 * supplies ZDetectionInternal.getAppContext(). When no preferences can be obtained, reads fall
 * back to their default value and writes are only logged. Per-day activity counters are read by
 * summing keys built from a day number and a suffix, and formatLong and formatDate turn stored
 * numbers into short display text. Change listeners can be attached to the same file.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.Zips;
import com.prinevia.zlog.ZLog;

import java.util.Date;
import java.util.Set;

/*  Class that tracks and saves statics */

public class ZipsStatistics {

    /**
     * Each constant's string value, not its Java name, is the key written to the preferences file,
     * so changing a value stops existing saved data from being read under it.
     */
    public static final String STAT_CURRENT_ACCEPTOR = "STAT_CURRENT_ACCEPTOR";
    public static final String STAT_REFERRER_ACCEPTOR = "STAT_REFERRER_ACCEPTOR";

    public static final String STAT_CUSTOMER_NAME = "STAT_CUSTOMER_NAME";
    public static final String STAT_LOGIN_DATE = "STAT_LOGIN_DATE";
    public static final String STAT_DETECTION_START = "STAT_DETECTION_START";
    public static final String STAT_DETECTION_STOP = "STAT_DETECTION_STOP";
    public static final String STAT_VPN_JUSTIFICATION_SHOWN = "STAT_VPN_JUSTIFICATION_SHOWN";
    public static final String USER_VPN_TUNNEL_STATE = "USER_VPN_TUNNEL_STATE";

    /**
     * The stored key ends in "_V2" although the constant name does not; code reading this stat
     * must use the constant, not a string built from its name.
     */
    public static final String STAT_PUSH_TOKEN_REGISTERED = "STAT_PUSH_TOKEN_REGISTERED_V2";
    public static final String STAT_PUSH_TOKEN = "STAT_PUSH_TOKEN";

    /**
     * Used as a prefix by getActivityCounter, which appends a day number and a suffix to build
     * keys such as "STAT_ACTIVITY_19000APP".
     */
    public static final String STAT_ACTIVITY_ = "STAT_ACTIVITY_";
    public static final String STAT_NETWORK_STATUS = "STAT_NETWORK_STATUS";

    public static final String STAT_RULE_STATS = "STAT_RULE_STATS";
    public static final String STAT_CERT_UPDATE_DATE = "STAT_CERT_UPDATE_DATE";
    public static final String STAT_WHITELIST_DOWNLOAD_DATE = "STAT_WHITELIST_DOWNLOAD_DATE";
    public static final String STAT_PRIVACY_DOWNLOAD_DATE = "STAT_PRIVACY_DOWNLOAD_DATE";
    public static final String STAT_TRM_DOWNLOAD_DATE = "STAT_TRM_DOWNLOAD_DATE";
    public static final String STAT_PRIVACY_ACCURACY = "STAT_PRIVACY_ACCURACY";
    public static final String STAT_PRIVACY_NAME = "STAT_PRIVACY_NAME";
    public static final String STAT_BLOCK_REMOTE_SCAN ="STAT_BLOCK_REMOTE_SCAN";
    public static final String STAT_DEFAULT_TRM_SIGNATURE ="default_trm_sig";


    public static final String STAT_MANUAL_MALWARE_DATE = "STAT_MANUAL_MALWARE_DATE";
    public static final String STAT_MALWARE_START = "STAT_MALWARE_START";
    public static final String STAT_MALWARE_UPDATE_DATE = "STAT_MALWARE_UPDATE_DATE";
    public static final String STAT_MALWARE_PERCENT = "STAT_MALWARE_PERCENT";
    public static final String STAT_BLOCK_ZBLB_SCAN = "STAT_BLOCK_ZBLB_SCAN";
    public static final String STAT_MALWARE_DATE = "STAT_MALWARE_DATE";

    public static final String STAT_PHISHING_CLASSIFIER_ENABLED = "STAT_PHISHING_CLASSIFIER_ENABLED";
    public static final String STAT_PHISHING_FEATURE_ENABLED = "STAT_PHISHING_FEATURE_ENABLED";
    public static final String STAT_PHISHING_DB_UPDATE = "STAT_PHISHING_DB_UPDATE";
    public static final String STAT_PHISHING_URL_SHARING = "STAT_PHISHING_URL_SHARING";
    public static final String STAT_APPRISK_ENABLED = "STAT_APPRISK_ENABLED";
    public static final String STAT_WIFI_CONNECTED = "STAT_WIFI_CONNECTED";
    public static final String STAT_WIFI_DISCONNECTED = "STAT_WIFI_DISCONNECTED";
    public static final String STAT_LOCATION_REQUIRED = "STAT_LOCATION_REQUIRED";
    public static final String STAT_BLUEBORNE_ENABLED = "STAT_BLUEBORNE_ENABLED";
    public static final String STAT_DANGERZONE_ENABLED = "STAT_DANGERZONE_ENABLED";
    public static final String STAT_COGITO_ENABLED = "STAT_COGITO_ENABLED";
    public static final String STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED = "STAT_VULNERABLE_OS_NON_UPGRADABLE_ENABLED";
    public static final String STAT_ROGUE_ACCESS_NEARBY_ENABLED = "STAT_ROGUE_ACCESS_NEARBY_ENABLED";
    public static final String STAT_VERIFY_APPS_ENABLED = "STAT_VERIFY_APPS_ENABLED";
    public static final String STAT_ANDROID_NOT_UPDATED_ENABLED = "STAT_ANDROID_NOT_UPDATED_ENABLED";
    public static final String STAT_VPN_USER_ENABLED = "STAT_VPN_USER_ENABLED";
    public static final String STAT_COGITO_THRESHOLD = "STAT_COGITO_THRESHOLD";
    public static final String STAT_WIFI_FORCE_DISCONNECT = "STAT_WIFI_FORCE_DISCONNECT";
    public static final String STAT_APPRISK_SCAN_DATE = "STAT_APPRISK_SCAN_DATE";
    public static final String STAT_PHISHING_DOWNLOAD_DATE = "STAT_PHISHING_DOWNLOAD_DATE";
    public static final String STAT_AP_WHITELIST_UPDATE_DATE = "STAT_AP_WHITELIST_UPDATE_DATE";

    public static final String STAT_ZPROTECT_CONFIG_ENABLED = "STAT_ZPROTECT_CONFIG_ENABLED";
    public static final String STAT_ZPROTECT_SINKHOLE_ENABLED = "STAT_ZPROTECT_SINKHOLE_ENABLED";
    public static final String STAT_ZPROTECT_PHISHING_ENABLED = "STAT_ZPROTECT_PHISHING_ENABLED";
    public static final String STAT_ZPROTECT_PHISHING_WHITELIST = "STAT_ZPROTECT_PHISHING_WHITELIST";
    public static final String STAT_ZPROTECT_PHISHING_BLACKLIST = "STAT_ZPROTECT_PHISHING_BLACKLIST";
    public static final String  STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS = "STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS";
    public static final String  STAT_ZPROTECT_DISPLAY_NAME = "STAT_ZPROTECT_DISPLAY_NAME";

    public static final String STAT_ZPROTECT_BLOCKED_HTML_PAGE = "STAT_ZPROTECT_BLOCKED_HTML_PAGE";

    public static final String STAT_PHISHING_STATS_URLS = "STAT_PHISHING_STATS_URLS";
    public static final String STAT_PHISHING_STATS_STEP_ = "STAT_PHISHING_STATS_STEP_";
    public static final String STAT_PHISHING_THRESHOLD = "STAT_PHISHING_THRESHOLD";
    public static final String STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION = "STAT_PHISHING_LOCAL_CLASSIFIER_DETECTION";
    public static final String STAT_PHISHING_ACTION_BLOCK = "STAT_PHISHING_ACTION_BLOCK";
    public static final String STAT_PHISHING_REVISION_SAFEBROWSING = "STAT_PHISHING_REVISION_SAFEBROWSING";
    public static final String STAT_PHISHING_REVISION_BLACKLIST = "STAT_PHISHING_REVISION_BLACKLIST";
    public static final String STAT_PHISHING_REVISION_WHITELIST = "STAT_PHISHING_REVISION_WHITELIST";
    public static final String STAT_PHISHING_BLACKLIST_INFO = "STAT_PHISHING_BLACKLIST_INFO";
    public static final String STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS = "STAT_PHISHING_PRINEVIA_WHITELIST_DOMAINS";

    public static final String STAT_KNOX_ADVANCED_MTD_ENABLED_DATE = "STAT_KNOX_ADVANCED_MTD_ENABLED_DATE";
    public static final String STAT_KNOX_ADVANCED_MTD_ENABLED = "STAT_KNOX_ADVANCED_MTD_ENABLED";
    public static final String STAT_KNOX_ADVANCED_MTD_DATA_LOSS_PREVENTION = "STAT_KNOX_ADVANCED_MTD_DATA_LOSS_PREVENTION";

    public static final String STAT_PHISHING_LOCAL_VPN = "STAT_PHISHING_LOCAL_VPN";
    public static final String STAT_PHISHING_LOCAL_VPN_USER_CONTROL = "STAT_PHISHING_LOCAL_VPN_USER_CONTROL";
    public static final String STAT_PHISHING_REMOTE_INSPECTION = "STAT_PHISHING_REMOTE_INSPECTION";

    public static final String STAT_ROGUE_CONNECTED_WIFI_BSSID = "STAT_ROGUE_CONNECTED_WIFI_BSSID";
    public static final String STAT_ROGUE_NEARBY_WIFI_BSSID = "STAT_ROGUE_NEARBY_WIFI_BSSID";

    public static final String STAT_VPN_IN_TRM_RESPONSE = "STAT_VPN_IN_TRM_RESPONSE";
    public static final String STAT_VPN_TUNNEL_IN_TRM_RESPONSE = "STAT_VPN_TUNNEL_IN_TRM_RESPONSE";
    public static final String STAT_EXTENDED_LOGGING = "STAT_EXTENDED_LOGGING";

    /**
     * Prefix for per-threat collection flags; getCollectStat appends ThreatType.getValue() to it.
     */
    public static final String THREAT_COLLECTION_ = "COLLECT_";
    /**
     * Checked for null by getInstance, which treats an instance holding a null context as unusable
     * and replaces it.
     */
    private Context context;

    /**
     * Created on the first getInstance call and replaced whenever its stored context is null.
     */
    private static ZipsStatistics instance;

    private ZipsStatistics(Context context) {
        this.context = context;
    }

    /**
     * The argument is used only when no instance exists or the current one holds a null context;
     * otherwise it is ignored and the existing instance, bound to an earlier context, is returned.
     */
    public static ZipsStatistics getInstance(Context context) {
        if (instance == null || instance.context == null) {
            instance = new ZipsStatistics(context);
        }
        return instance;
    }

    /**
     * Used by every static preference helper. If the app context is still null, this can create an
     * instance with a null context, and getPreferences then returns null so callers take their
     * default paths.
     */
    private static ZipsStatistics getDefaultInstance() {
        return getInstance(ZDetectionInternal.getAppContext());
    }

    private static SharedPreferences getStatPreferences() {
        return getDefaultInstance().getPreferences();
    }

    private static void logDebug(String msg) {
        ZLog.i("ZipsStatistics: " + msg);
    }

    /**
     * Null here means the store is not ready. Each static helper checks for it and either returns
     * a default or drops the write.
     */
    public SharedPreferences getPreferences() {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("zcore_stats", Context.MODE_PRIVATE);
    }

    /**
     * Without preferences the listener is not registered and only a log line records it.
     * SharedPreferences does not keep a strong reference to registered listeners, so the caller
     * must hold one for callbacks to keep arriving.
     */
    public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            logDebug("Failed to add SharedPreference listener: " + listener);
        }
        else {
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * Unregisters from the same "zcore_stats" file that addListener used. When preferences are
     * unavailable, nothing is unregistered.
     */
    public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            logDebug("Failed to remove SharedPreference listener: " + listener);
        }
        else {
            preferences.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

    /**
     * The day number is whole days since the Unix epoch, computed as millis / 86,400,000, so days
     * roll over at midnight UTC rather than local midnight. With days=3, today=19000 and suffix
     * "APP", it sums STAT_ACTIVITY_19000APP, STAT_ACTIVITY_18999APP and STAT_ACTIVITY_18998APP.
     * Missing keys add 0, and days of 0 or less return 0.
     */
    public static long getActivityCounter(String suffix, int days) {
        long result = 0;
        long today = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        for (int i = 0; i < days; i++) {
            final String key = STAT_ACTIVITY_ + (today - i) + suffix;
            result += getLStat(key);
        }
        return result;
    }

    /**
     * This helper and the three below differ only in the suffix passed to getActivityCounter:
     * "DEVICE", "APP", "NETWORK" or "PHISHING".
     */
    public static long getDeviceScanCount(int days) {
        logDebug("getDeviceScanCount(" + days + ")");
        return getActivityCounter("DEVICE", days);
    }

    public static long getMalwareScanCount(int days) {
        logDebug("getMalwareScanCount(" + days + ")");
        return getActivityCounter("APP", days);
    }

    public static long getNetworkScanCount(int days) {
        logDebug("getNetworkScanCount(" + days + ")");
        return getActivityCounter("NETWORK", days);
    }

    public static long getPhishingScanCount(int days) {
        logDebug("getPhishingScanCount(" + days + ")");
        return getActivityCounter("PHISHING", days);
    }

    /**
     * Does not read this class's preferences. It adds three counters from Zips over a fixed 7-day
     * window, and no phishing count is included.
     */
    public static long getScanTotal() {
        logDebug("getScanTotal()");
        return Zips.getNetworkCounter(7) + Zips.getAppsCounter(7) + Zips.getDeviceCounter(7);
    }

    /**
     * Long.MIN_VALUE has no positive counterpart, so negating it would overflow back to itself. It
     * is first nudged up by one and then handled like any other negative value, which is formatted
     * as "-" followed by its magnitude.
     */
    public static String formatLong(long max) {
        if (max == Long.MIN_VALUE) {
            return formatLong(Long.MIN_VALUE + 1);
        }

        if (max < 0) {
            return "-" + formatLong(-max);
        }

        if (max < 1000) {
            return Long.toString(max); //deal with easy case
        }

        long scale = 1;
        String scaleText = "";
        // Picks the largest unit the value reaches. At 1000 or more the last branch always
        // matches, so scale is never left at 1.
        if (max >= 1_000_000_000_000_000_000L) {
            scaleText = "E";
            scale = 1_000_000_000_000_000_000L;
        }
        else if (max >= 1_000_000_000_000_000L) {
            scaleText = "P";
            scale = 1_000_000_000_000_000L;
        }
        else if (max >= 1_000_000_000_000L) {
            scaleText = "T";
            scale = 1_000_000_000_000L;
        }
        else if (max >= 1_000_000_000L) {
            scaleText = "G";
            scale = 1_000_000_000L;
        }
        else if (max >= 1_000_000L) {
            scaleText = "M";
            scale = 1_000_000L;
        }
        else if (max >= 1000L) {
            scaleText = "k";
            scale = 1_000L;
        }


        // Dividing by a tenth of the unit keeps one decimal digit. For 1,234 the unit is 1,000, so
        // max becomes 1,234 / 100 = 12. Integer division truncates, so 1,299 also gives 12 and
        // shows "1.2k", not "1.3k".
        max = max / (scale / 10); // this gives us one decimal of precision
        boolean fractionalValueDisplay = false;

        //check if a fractional value should be shown
        if (max < 100) {
            // max / 10 is long division and max / 10.0 is double division; they differ only when
            // the last digit is nonzero. For 12 that gives 1.2 versus 1, so "1.2k" is shown. For
            // 10 both equal 1, so the output is "1k". Values of 100 or more (10 units and above)
            // never show a fraction: 150,000 becomes 1,500 and is shown as "150k".
            if (max / 10.0 != max / 10) {
                fractionalValueDisplay = true;
            }
        }

        String result = "";
        if (fractionalValueDisplay) {
            result = (max / 10.0) + scaleText;
        } else {
            result = (max / 10) + scaleText;
        }
        return  result;
    }

    /**
     * Joins the device's medium date format and time format for the given epoch millis, for
     * example a date then a time separated by a space. Any exception during formatting yields "?"
     * instead of propagating.
     */
    public static String formatDate(Context context, long value) {
        try {
            Date date = new Date(value);
            return DateFormat.getMediumDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Treats the stored long as epoch millis. A missing key, 0 or a negative value gives an empty
     * string rather than a 1970 date.
     */
    public static String formatDateStatistic(Context context, String stat) {
        long nDate = getLStat(stat);
        if (nDate > 0) {
            return formatDate(context, nDate);
        }
        return "";
    }

    /**
     * Returns 0 both when the key is absent and when preferences are unavailable, so callers
     * cannot tell these cases apart. SharedPreferences.getLong throws ClassCastException if the
     * key holds a value of another type.
     */
    public static long getLStat(String stat) {
        long result = 0;

        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
            return 0;
        } else {
            result = statData.getLong(stat, 0);
        }
        return result;
    }

    /**
     * An absent key and an unavailable store both give "", not null.
     */
    public static String getStat(String stat) {
        String value = "";
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            value = statData.getString(stat, "");
        }

        return value;
    }

    /**
     * Returns null both when the key is absent and when preferences are unavailable, so callers
     * must null-check. SharedPreferences forbids modifying the set it returns.
     */
    public static Set<String> getSetStat(String stat) {
        Set<String> value = null;
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            value = statData.getStringSet(stat, null);
        }

        return value;
    }

    /**
     * Unlike the Context overload, this one logs the value it reads.
     */
    public static boolean getBooleanStat(String stat, boolean defaultValue) {
        boolean value = defaultValue;
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            value = statData.getBoolean(stat, defaultValue);
            logDebug("getBooleanStat: " + stat + "=" + value);
        }
        return value;
    }

    /**
     * If the singleton holds a null context, getInstance(context) replaces it. The following
     * getStatPreferences call then finds an instance with a non-null context and keeps it, so the
     * passed context is used for this read and for later static calls.
     */
    public static boolean getBooleanStat(Context context, String stat, boolean defaultValue) {
        //If for any reason the context was not updated
        if (getDefaultInstance().context == null) {
            getInstance(context);
        }
        boolean value = defaultValue;
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            value = statData.getBoolean(stat, defaultValue);
        }

        return value;
    }

    /**
     * Reads the current long (0 if absent), adds inc and writes the sum back, as two separate
     * steps. For example, stored 5 with inc 2 writes 7, and a negative inc decreases the value. If
     * preferences are unavailable the read yields 0 and the write is dropped.
     */
    public static void incStat(String stat, long inc) {
        logDebug("incStat: " + stat + " value:" + inc);
        long value = getLStat(stat);
        value += inc;
        setStat(stat, value);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background without
     * reporting failure.
     */
    public static void setStat(String statName, long value) {
        logDebug("setStat: " + statName + " value:" + value);
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            statData.edit().putLong(statName, value).apply();
        }
    }

    /**
     * Floats are stored with putFloat, so they must be read back with getFloatStat; getLStat on
     * the same key would hit a type mismatch.
     */
    public static void setStat(String statName, float value) {
        logDebug("setStat: " + statName + " value:" + value);
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            statData.edit().putFloat(statName, value).apply();
        }
    }

    /**
     * Returns defaultVal when the key is absent or preferences are unavailable.
     */
    public static float getFloatStat(String statName, float defaultVal) {
        float value = defaultVal;
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            value = statData.getFloat(statName, defaultVal);
        }
        return value;
    }

    /**
     * Writes with apply(); when the store is unavailable the value is logged but not saved.
     */
    public static void setBooleanStat(String stat, boolean boolValue) {
        logDebug("setBooleanStat: " + stat + " value:" + boolValue);
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            statData.edit().putBoolean(stat, boolValue).apply();
        }
    }

    /**
     * Strings are read back with getStat, which maps an absent key to "".
     */
    public static void setStat(String statName, String value) {
        logDebug("setStat: " + statName + " value:" + value);
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            statData.edit().putString(statName, value).apply();
        }
    }

    /**
     * Stored with putStringSet and read back with getSetStat.
     */
    public static void setStat(String statName, Set<String> value) {
        logDebug("setStat: " + statName + " value:" + value);
        final SharedPreferences statData = getStatPreferences();
        if (statData == null) {
            logDebug("\tContext is still null. Returning default.");
        } else {
            statData.edit().putStringSet(statName, value).apply();
        }
    }

    /**
     * Unlike the static helpers, this uses this object's own context. Removing an absent key has
     * no effect.
     */
    public void removeStat(String statName) {
        SharedPreferences preferences = getPreferences();

        if (preferences != null) {
            preferences.edit().remove(statName).apply();
        } else {
            logDebug("SharedPreference is null. Can't remove: " + statName);
        }
    }

    /**
     * Builds the key from THREAT_COLLECTION_ plus the threat type's value, for example "COLLECT_"
     * followed by that value. Defaults differ by case: an unavailable store gives true, but an
     * absent key in an available store gives false. The read goes through the static
     * getBooleanStat and so uses the singleton's preferences.
     */
    public boolean getCollectStat(ThreatType type) {
        SharedPreferences preferences = getPreferences();
        boolean result = true;
        String statName = THREAT_COLLECTION_ + type.getValue();

        if (preferences != null) {
            result = getBooleanStat(statName, false);
            logDebug("getCollectStat: " + statName + "=" + result);
        }
        else {
            logDebug("\tSharedPreference is null.");
        }

        return result;
    }
}
