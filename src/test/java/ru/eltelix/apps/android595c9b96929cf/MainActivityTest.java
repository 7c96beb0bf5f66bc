/*
 * Robolectric tests of the app's start: each one launches MainActivity and checks the install
 * report that reaches a MockWebServer through the static tracking URL. The install referrer
 * broadcast, when a test sends one, must come before the launch so that the stored source is in
 * place when the report is built. The Launch helper report waits both for the request and for the
 * first-run flag to clear, so a second launch in the same test sees the flag and sends nothing.
 * The server, URL and ANDROID_ID are reset for every test.
 */
package ru.eltelix.apps.android595c9b96929cf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.eltelix.apps.android595c9b96929cf.Launch.INSTALL_REFERRER;
import static ru.eltelix.apps.android595c9b96929cf.Launch.broadcast;
import static ru.eltelix.apps.android595c9b96929cf.Launch.report;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.sytatro.installsource.InstallSourceCache;
import com.sytatro.installsource.InstallTrackerReceiver;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own server.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer endpoint = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Only one response is queued, because each test expects at most one report to be
        // answered.
        endpoint.enqueue(new MockResponse());
        endpoint.start();
        // The URL is static, so it must be set before any launch, and each test overwrites the
        // previous test's value.
        InstallSourceCache.INSTALLSOURCE_TRACK_URL = endpoint.url("/track_install/").toString();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() throws Exception {
        endpoint.shutdown();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launchLoadsTheStartPage() throws Exception {
        WebView page = launch().findViewById(100);

        assertEquals("https://localhost/index.html", page.getUrl());
        assertNotNull(report(endpoint, app));
    }

    @Test
    public void everyLaunchLogsTheActivation() throws Exception {
        launch();
        report(endpoint, app);
        launch();

        // Activation is logged on both launches, whether or not a report is sent.
        assertEquals(2, ShadowLog.getLogsForTag("AppEventsLogger").stream()
                .filter(log -> log.msg.contains("fb_mobile_activate_app")).count());
    }

    @Test
    public void referrerIsReportedOnceOverTheDefaults() throws Exception {
        // The referrer arrives URL-encoded, and the asserts below expect four decoded pairs from
        // it.
        broadcast(app, new Intent(INSTALL_REFERRER)
                .putExtra("referrer", "utm_source%3Dads%26partner%3Dp1%26promo%3Dspring%26source%3Dbanner"));
        launch();
        RecordedRequest request = report(endpoint, app);
        // This launch follows the cleared flag, so the one-second wait below must find no second
        // request.
        launch();

        JSONObject sent = new JSONObject(request.getBody().readUtf8());
        assertEquals("POST /track_install/ HTTP/1.1", request.getRequestLine());
        assertEquals("ads", sent.get("utm_source"));
        assertEquals("p1", sent.get("partner"));
        assertEquals("spring", sent.get("promo"));
        assertEquals("banner", sent.get("source"));
        assertEquals(Locale.getDefault().getLanguage(), sent.get("lang"));
        assertEquals("device-1", sent.get("install_uuid"));
        assertNull(endpoint.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void referrerPiecesWithoutEqualsAreSkippedAndTheStoredReferrerGivesTheSamePairs() throws Exception {
        // "junk" has no '=' and is dropped, and "promo=spring=late" gives "spring", so only the
        // text between the first and second '=' is kept.
        String referrer = "partner=p1&junk&promo=spring=late";
        broadcast(app, new Intent(INSTALL_REFERRER).putExtra("referrer", referrer));
        InstallSourceCache cache = new InstallSourceCache(app);

        JSONObject pairs = cache.prepareInstallSource(new JSONObject().put("referrer", referrer));
        assertFalse(pairs.has("junk"));
        assertEquals("p1", pairs.get("partner"));
        assertEquals("spring", pairs.get("promo"));
        // Parsing the stored source again must give the same pairs as the raw referrer did.
        assertEquals(pairs.toString(), cache.prepareInstallSource(new JSONObject(cache.getInstallSource())).toString());
    }

    @Test
    public void broadcastWithoutExtrasStoresNothingAndTheDefaultsAreReported() throws Exception {
        broadcast(app, new Intent(INSTALL_REFERRER));
        assertNull(new InstallSourceCache(app).getInstallSource());

        launch();
        JSONObject sent = new JSONObject(report(endpoint, app).getBody().readUtf8());
        assertEquals(InstallTrackerReceiver.DEFAULT_PARTNER, sent.get("partner"));
        assertEquals(InstallTrackerReceiver.DEFAULT_PROMO, sent.get("promo"));
        assertEquals(InstallTrackerReceiver.DEFAULT_SOURCE, sent.get("source"));
    }

    @Test
    public void unreachableEndpointLeavesTheFlagUnsetSoTheNextLaunchReportsAgain() throws Exception {
        // Starting and then shutting down the server leaves a URL on a closed port, so the
        // report's connection fails.
        MockWebServer unreachable = new MockWebServer();
        unreachable.start();
        unreachable.shutdown();
        InstallSourceCache.INSTALLSOURCE_TRACK_URL = unreachable.url("/track_install/").toString();
        broadcast(app, new Intent(INSTALL_REFERRER).putExtra("referrer", "partner=p1"));
        launch();
        // This polls for up to ten seconds until something is logged under InstallTrackerCache,
        // which marks the failed attempt as finished.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("InstallTrackerCache").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new InstallSourceCache(app).isFirstRun());

        // With the live server back in place, the next launch reports again because the flag was
        // never set.
        InstallSourceCache.INSTALLSOURCE_TRACK_URL = endpoint.url("/track_install/").toString();
        launch();
        assertNotNull(report(endpoint, app));
    }
}
