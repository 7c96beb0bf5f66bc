package ru.eltelix.apps.android595c9b96929cf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.sytatro.installsource.InstallSourceCache;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, run by `mvn -B test -Dtest=Launch`: Robolectric is the Android host and a MockWebServer
 * is the tracking endpoint. With -Dreferrer=... the store's install broadcast comes first.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    /** Delivers the broadcast to the receivers that the manifest registers, as the store's install does. */
    static void broadcast(Context app, Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only posts delivery to the main looper. Idling it runs the receivers
        // before this returns, so the stored install source can be read right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to ten seconds for the report, then for the first-run flag that is set once the call
     * has returned, so that a launch after this sees it.
     */
    static RecordedRequest report(MockWebServer endpoint, Context app) throws InterruptedException {
        RecordedRequest request = endpoint.takeRequest(10, TimeUnit.SECONDS);
        // Polls at most 100 × 10 ms = 1 s after the request arrives, and not at all when none
        // came. Without this, the next launch could still see a first run and report twice.
        for (int i = 0; request != null && i < 100 && new InstallSourceCache(app).isFirstRun(); i++) {
            Thread.sleep(10);
        }
        return request;
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MockWebServer endpoint = new MockWebServer();
        // One empty response is queued, enough for the single report expected across both
        // launches.
        endpoint.enqueue(new MockResponse());
        endpoint.start();
        // This is a static field, so it must point at the mock endpoint before the first launch.
        InstallSourceCache.INSTALLSOURCE_TRACK_URL = endpoint.url("/track_install/").toString();
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the reported install_uuid predictable.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "launch-device");

        String referrer = System.getProperty("referrer");
        if (referrer != null) {
            broadcast(app, new Intent(INSTALL_REFERRER).putExtra("referrer", referrer));
            System.out.println("stored install source: " + new InstallSourceCache(app).getInstallSource());
        }
        // The first launch should send the report. The second should find the flag set, so its
        // wait ends after 10 s with nothing.
        for (int launch = 1; launch <= 2; launch++) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("launch " + launch + " loaded: " + ((WebView) activity.findViewById(100)).getUrl());
            RecordedRequest request = report(endpoint, app);
            System.out.println("launch " + launch + " endpoint received: "
                    + (request == null ? "nothing" : request.getRequestLine() + " " + request.getBody().readUtf8()));
        }
        endpoint.shutdown();
    }
}
