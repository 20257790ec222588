/*
 * Stores named URL strings in a private preferences file, one value per key.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

public class UrlStore {

    private static SharedPreferences getPrefs() {
        return ZDetectionInternal.getAppContext().getSharedPreferences("zdetection_urls", Context.MODE_PRIVATE);
    }


    /**
     * Log info for this class.
     */
    private static void logInfo(final String message) {
        ZLog.i("ZDetectionUrls: " + message);
    }


    public static void setUrl(String key, String value){
        logInfo("setUrl: "+key+" value:"+value);
        // commit writes synchronously and its boolean result is discarded, so a failed write goes
        // unnoticed.
        getPrefs().edit().putString(key , value).commit();
    }

    public static String getUrl(String key){
        // A key never set yields an empty string, not null.
        return getPrefs().getString(key ,"");
    }
}
