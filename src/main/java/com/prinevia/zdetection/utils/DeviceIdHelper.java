package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

public class DeviceIdHelper {


    /**
     * Each call returns a new object that holds no state. All values live in the "zcloud"
     * preferences, opened in private mode (0).
     */
    public static DeviceIdHelper getInstance(){
        return new DeviceIdHelper();
    }

    private static void log(String msg){
        ZLog.i("DeviceIdHelper: " + msg );
    }

    public String getDeviceId(Context ctx){
        log("getDeviceId()");

        // If nothing is saved, or reading fails, "" is returned.
        String defaultValue = "";
        String savedDeviceId ;

        try {
            SharedPreferences ip = ctx.getSharedPreferences("zcloud", 0);
            savedDeviceId = ip.getString("deviceID", defaultValue );

        } catch (Exception e) {
            log("\tException: " + e);
            savedDeviceId = defaultValue;
        }

        return savedDeviceId;
    }

    public boolean saveDeviceId(Context ctx, String id){
        log("saveUniqueDeviceID(): " + id);

        SharedPreferences ipPreferences = ctx.getSharedPreferences("zcloud", 0);

        final String keyForSharedPreferences = "deviceID";
        String savedId = ipPreferences.getString(keyForSharedPreferences, "");

        // If the value is unchanged, nothing is written and false is returned. The return value
        // therefore tells whether the stored ID changed. TextUtils.equals treats two nulls as
        // equal.
        if(TextUtils.equals(savedId, id)){
            log("\tValue equal..");
            return false;
        }else{
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            ipPreferences.edit().putString(keyForSharedPreferences, id).apply();
            log("\tValue changed..");
            return true;
        }

    }


    public String getMdmId(Context ctx){
        String defaultValue = "";
        String savedMdmId ;

        try {
            SharedPreferences ip = ctx.getSharedPreferences("zcloud", 0);
            savedMdmId = ip.getString("mdmId", defaultValue );
        } catch (Exception e) {
            log("\tException: " + e);
            savedMdmId = defaultValue;
        }


        return savedMdmId;

    }


    public boolean saveMdmId(Context ctx, String mdmId) {
        log("saveUniqueMdmID(): " + mdmId);
        boolean bolRet = false;
        SharedPreferences ipPreferences = ctx.getSharedPreferences("zcloud", 0);
	
        final String keyForSharedPreferences = "mdmId";
        String savedId = ipPreferences.getString(keyForSharedPreferences, "");

        if(TextUtils.equals(savedId, mdmId)){
            log("\tValue equal..");
            bolRet = false;
        }else  {
            ipPreferences.edit().putString(keyForSharedPreferences, mdmId).apply();
            log("\tValue changed..");
            bolRet = true;
        }

        return bolRet;
    }



    public void resetAuthToken(Context ctx){
        log("resetAuthToken");

        SharedPreferences ipPreferences = ctx.getSharedPreferences("zcloud", 0);
        // The token is cleared by storing "", not by removing the key.
        ipPreferences.edit().putString("AUTH_TOKEN", "").apply();

    }


}
