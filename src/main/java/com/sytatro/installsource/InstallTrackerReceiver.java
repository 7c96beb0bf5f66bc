/*
 * Takes a received broadcast's extras and copies each of them as a string into JSON. It merges
 * them through prepareInstallSource, then stores the merged parameters as a URL-encoded "referrer"
 * that replaces the original one. setInstallSource saves the result, and InstallSourceCache's
 * tracking thread reads it from there. Since the stored referrer already holds the device id and
 * defaults, decoding it later yields the same parameters. Any exception, including one caused by a
 * missing extras bundle, is only logged.
 */
package com.sytatro.installsource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class InstallTrackerReceiver extends BroadcastReceiver {

    public static String TAG = "InstallTracker";
    public static String DEFAULT_PARTNER = "p16570p67129pcac1";
    public static String DEFAULT_PROMO = "organic";
    public static String DEFAULT_SOURCE = "none";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            InstallSourceCache installSourceCache = new InstallSourceCache(context);
            Bundle extras = intent.getExtras();
            Object[] keys = extras.keySet().toArray();

            JSONObject jsonObj = new JSONObject();

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i].toString();
                jsonObj.put(key, String.valueOf(extras.get(key)));
            }

            JSONObject preparedInstallSource = installSourceCache.prepareInstallSource(jsonObj);
            StringBuilder strBuilder = new StringBuilder();

            Iterator<String> jsonkeys = preparedInstallSource.keys();
            while (jsonkeys.hasNext()) {
                String jsonKey = jsonkeys.next();
                // Values are not encoded one by one, so a value containing "&" or "=" splits
                // differently when it is decoded again. The trailing "&" does no harm, because
                // split drops the empty last piece.
                strBuilder.append(jsonKey).append("=").append(String.valueOf(preparedInstallSource.get(jsonKey))).append("&");
            }
            jsonObj.put("referrer", URLEncoder.encode(strBuilder.toString(), "UTF-8"));

            installSourceCache.setInstallSource(jsonObj.toString());

            Log.d(TAG, "receive: " + jsonObj.toString());

        } catch (Exception e) {
            Log.d(TAG, "receive Exception: " + e.toString());
        }
    }
}
