/*
 * Stores a device ID and an MDM ID as strings in the private "zcloud" preferences, and can blank
 * the auth token kept there. Each getter returns an empty string when its key is absent or the
 * read throws. Each saver first reads the stored value, writes only when the new one differs, and
 * reports whether it wrote. The class has no fields, so all state lives in the preferences file
 * and every instance sees the same values.
 */
package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

public class DeviceIdHelper {


    /**
     * Each call returns a new object that holds no state. All values live in the "zcloud"
     * preferences, opened in private mode.
     */
    public static DeviceIdHelper getInstance(){
        return new DeviceIdHelper();
    }

    private static void log(String msg){
        ZLog.i("DeviceIdHelper: " + msg );
    }

    public String getDeviceId(Context ctx){
        log("getDeviceId()");

        String defaultValue = "";
        String savedDeviceId ;

        try {
            SharedPreferences prefs = ctx.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
            // An unset key yields the empty default, so callers cannot tell "never saved" apart
            // from "saved as empty".
            savedDeviceId = prefs.getString("deviceID", defaultValue );

        } catch (Exception e) {
            log("\tException: " + e);
            savedDeviceId = defaultValue;
        }

        return savedDeviceId;
    }

    public boolean saveDeviceId(Context ctx, String id){
        log("saveUniqueDeviceID(): " + id);

        SharedPreferences prefs = ctx.getSharedPreferences("zcloud", Context.MODE_PRIVATE);

        final String keyForSharedPreferences = "deviceID";
        String savedId = prefs.getString(keyForSharedPreferences, "");

        // TextUtils.equals treats two nulls as equal and null as unequal to "", so passing null
        // when nothing was stored still counts as a change and is written.
        if(TextUtils.equals(savedId, id)){
            log("\tValue equal..");
            return false;
        }else{
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following getDeviceId already sees the new value. Unlike the
            // getter, this method has no try/catch, so a preferences failure reaches the caller.
            prefs.edit().putString(keyForSharedPreferences, id).apply();
            log("\tValue changed..");
            return true;
        }

    }


    public String getMdmId(Context ctx){
        String defaultValue = "";
        String savedMdmId ;

        try {
            SharedPreferences prefs = ctx.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
            savedMdmId = prefs.getString("mdmId", defaultValue );
        } catch (Exception e) {
            log("\tException: " + e);
            savedMdmId = defaultValue;
        }


        return savedMdmId;

    }


    public boolean saveMdmId(Context ctx, String mdmId) {
        log("saveUniqueMdmID(): " + mdmId);
        boolean bolRet = false;
        SharedPreferences prefs = ctx.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
	
        final String keyForSharedPreferences = "mdmId";
        String savedId = prefs.getString(keyForSharedPreferences, "");

        if(TextUtils.equals(savedId, mdmId)){
            log("\tValue equal..");
            bolRet = false;
        }else  {
            prefs.edit().putString(keyForSharedPreferences, mdmId).apply();
            log("\tValue changed..");
            bolRet = true;
        }

        return bolRet;
    }



    public void resetAuthToken(Context ctx){
        log("resetAuthToken");

        SharedPreferences prefs = ctx.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
        // The token key is overwritten with an empty string rather than removed.
        prefs.edit().putString("AUTH_TOKEN", "").apply();

    }


}
