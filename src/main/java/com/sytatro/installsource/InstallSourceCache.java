/*
 * Stores the install referrer and a first-run flag in a private preferences file, and posts the
 * referrer's parameters as JSON to a tracking endpoint until one send succeeds. trackInstall logs
 * an activation event, then on a background thread polls the stored source for up to six seconds,
 * merges its referrer into default parameters with prepareInstallSource, and sends them with
 * sendInstallSource. The first-run flag is set only after the request returns without throwing, so
 * a failed send is tried again on a later call. InstallTrackerReceiver writes the stored source
 * that this thread reads.
 */
package com.sytatro.installsource;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallSourceCache {

    private static final String TAG = "InstallTrackerCache";

    public static String INSTALLSOURCE_CACHE_NAMESPACE = "installSource";
    public static String INSTALLSOURCE_FIELD_SOURCE = "source";
    public static String INSTALLSOURCE_FIELD_RUNED = "appRuned";
    public static String INSTALLSOURCE_TRACK_URL = "https://tracker.example/track_install/";

    // Set while a tracking thread runs, so that a recreated activity does not start a second one.
    private static final AtomicBoolean TRACKING = new AtomicBoolean(false);

    protected SharedPreferences sharedPref;
    protected Context ctx;

    public InstallSourceCache(Context context) {
        ctx = context;
    }

    /**
     * Loads the preferences on first use and keeps them in sharedPref for later calls.
     */
    protected SharedPreferences getSharedPreferences() {

        if (sharedPref == null) {
            sharedPref = ctx.getSharedPreferences(INSTALLSOURCE_CACHE_NAMESPACE, Context.MODE_PRIVATE);
        }

        return sharedPref;
    }

    public void setInstallSource(String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putString(INSTALLSOURCE_FIELD_SOURCE, value);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public String getInstallSource() {

        return getSharedPreferences().getString(INSTALLSOURCE_FIELD_SOURCE, null);
    }

    /**
     * Returns true until setFirstRun has stored the flag; a missing key counts as a first run.
     */
    public Boolean isFirstRun() {

        return !getSharedPreferences().getBoolean(INSTALLSOURCE_FIELD_RUNED, false);
    }

    public void setFirstRun()
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putBoolean(INSTALLSOURCE_FIELD_RUNED, true);
        editor.commit();
    }

    /**
     * Logs the app activation on every call. The install tracking does nothing once the first-run
     * flag is set or while it already runs; it runs on a new thread because it sleeps and makes a
     * blocking network call.
     */
    public void trackInstall() {

        logActivation.run();

        // compareAndSet lets only one caller start the thread; the finally block below clears the
        // flag again.
        if (isFirstRun() && TRACKING.compareAndSet(false, true)) {

            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    // Wait up to six seconds for the install receiver to store the referrer
                    JSONObject jsonObj = null;
                    for(int i = 0; i < 6; i++) {
                        try {
                            // If nothing is stored yet or parsing fails, the exception is caught
                            // and jsonObj stays null, so the loop sleeps and tries again.
                            jsonObj = new JSONObject(getInstallSource());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (jsonObj != null) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // After six failed attempts, only the defaults are sent.
                        JSONObject trackingParams = prepareInstallSource(jsonObj == null ? new JSONObject() : jsonObj);
                        sendInstallSource(trackingParams);
                    } catch (Exception e) {
                        Log.d(TAG, "receive Exception: " + e.toString());
                        e.printStackTrace();
                    } finally {
                        // Cleared even on failure, so a later trackInstall can retry while the
                        // first-run flag is still unset.
                        TRACKING.set(false);
                    }
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Starts from the device's ANDROID_ID, the language and the receiver's default partner, promo
     * and source, then overlays key=value pairs from the URL-decoded referrer. Example: referrer
     * "promo%3Dspring%26x%3D1" decodes to "promo=spring&x=1", replacing promo with "spring" and
     * adding x=1. A pair with no value, such as "a=", is skipped. For "a=b=c", only "b" is kept as
     * the value.
     */
    public JSONObject prepareInstallSource(JSONObject jsonObj) throws UnsupportedEncodingException, JSONException{
        JSONObject trackingParams = new JSONObject();

        final String uuid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        trackingParams.put("install_uuid", uuid);
        trackingParams.put("lang", Locale.getDefault().getLanguage());
        trackingParams.put("partner", InstallTrackerReceiver.DEFAULT_PARTNER);
        trackingParams.put("promo", InstallTrackerReceiver.DEFAULT_PROMO);
        trackingParams.put("source", InstallTrackerReceiver.DEFAULT_SOURCE);

        String referrer = jsonObj.optString("referrer", "");
        if (referrer.length() > 0) {

            String ref = URLDecoder.decode(referrer, "UTF-8");
            String[] refParams = ref.split("&");

            if (refParams.length > 0) {

                for (int i = 0; i < refParams.length; i++) {
                    String[] param = refParams[i].split("=");

                    if (param.length > 1) {
                        trackingParams.put(param[0], param[1]);
                    }
                }
            }
        }

        return trackingParams;
    }


    public void sendInstallSource(final JSONObject trackingParams) throws JSONException, IOException {

        Log.d(InstallTrackerReceiver.TAG, "startSend: " + trackingParams.toString());
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, trackingParams.toString());
        Request request = new Request.Builder()
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 6.0.1; SM-webview_android_dl Build/MMB29K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.91 Mobile Safari/537.36")
                .addHeader("Content-Type", "application/json")
                .url(INSTALLSOURCE_TRACK_URL)
                .post(body)
                .build();

        // execute blocks until the response arrives. The status code is not read: any call that
        // returns without an exception counts as sent and sets the first-run flag.
        client.newCall(request).execute().close();
        setFirstRun();
    }

    /**
     * Initializes the Facebook SDK and logs an app activation and a named event; trackInstall runs
     * it on the calling thread every time.
     */
    Runnable logActivation = new Runnable() {
        @Override
        public void run() {

            FacebookSdk.sdkInitialize(ctx);

            AppEventsLogger.activateApp(ctx);
            AppEventsLogger logger = AppEventsLogger.newLogger(ctx);
            logger.logEvent("fb_mobile_activate_app");
        }
    };


}
