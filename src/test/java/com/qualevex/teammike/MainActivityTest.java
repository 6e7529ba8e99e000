/*
 * Runs MainActivity under Robolectric and checks four things: which page it loads first and after
 * a new intent, the one-time permission request, the session probe, and the PDF download.
 * Robolectric's WebView does not fire client callbacks itself, so finishPage calls onPageFinished
 * directly and then advances the main looper. The probe is observed through the last JavaScript
 * evaluated on the WebView and through the bridge object registered under "TeamMikeNativeSession".
 * The download test serves real HTTP from a local server and polls with await, because the fetch
 * runs on its own thread.
 */
package com.qualevex.teammike;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "https://coachapp.example/mobile-app-view/?section=home";
    /**
     * The path the tests look for in the evaluated probe script to tell that a probe ran.
     */
    private static final String PROBE_PATH = "/api/training/push/status/";

    private static WebView webViewOf(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /**
     * Loads the URL, reports it as finished to the installed client, then runs main-looper work
     * due within two seconds, so delayed work posted by the session manager runs.
     */
    private static void finishPage(WebView webView, String url) {
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void plainStartLoadsHomeAndAsksForNotificationsOnce() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HOME, shadowOf(webViewOf(first)).getLastLoadedUrl());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(first).getLastRequestedPermission().requestedPermissions);

        // Both activities share the app's SharedPreferences within this test, so the first
        // activity's asked flag stops the second one from requesting again.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void pushExtrasAndALaterIntentLoadTheirDestinations() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(
                MainActivity.class, new Intent().putExtra("screen", "training")).setup();
        WebView webView = webViewOf(controller.get());
        assertEquals("https://coachapp.example/mobile-app-view/?section=fitness",
                shadowOf(webView).getLastLoadedUrl());

        // Goes through onNewIntent; the type and thread_id extras route to the chat thread on the
        // same WebView.
        controller.newIntent(new Intent().putExtra("type", "chat_message").putExtra("thread_id", "42"));
        assertEquals("https://coachapp.example/mobile-app-view/?section=chat&thread_id=42",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sessionProbeRunsOnlyForPagesOnTheAppHost() {
        WebView webView = webViewOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The host only begins with the app host, so no probe script is evaluated for it.
        finishPage(webView, "https://coachapp.example.other.test/mobile-app-view/");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        finishPage(webView, HOME);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(PROBE_PATH));
    }

    @Test
    public void unforcedProbeWithinAMinuteIsSkippedAndOnlyAuthenticatedIsRecorded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        // Advancing two seconds lets the probe queued at startup run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(PROBE_PATH));

        // A marker script is evaluated so that any later probe would replace it as the last
        // evaluated script; it still being last shows the second, unforced probe was skipped.
        webView.evaluateJavascript("marker", null);
        finishPage(webView, HOME);
        assertEquals("marker", shadowOf(webView).getLastEvaluatedJavascript());

        SessionHardeningManager.Bridge bridge = (SessionHardeningManager.Bridge)
                shadowOf(webView).getJavascriptInterface("TeamMikeNativeSession");
        SharedPreferences prefs = activity.getSharedPreferences("teammike_session_diagnostics", Context.MODE_PRIVATE);
        // An unauthenticated result leaves last_auth_ok_ms unset; only the authenticated result on
        // the next call writes it.
        bridge.sessionResult("1", "unauthenticated");
        // Runs any work the bridge posted to the main thread before the preferences are read.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("last_auth_ok_ms"));
        bridge.sessionResult("2", "authenticated");
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.contains("last_auth_ok_ms"));
    }

    @Test
    public void pdfDownloadOpensTheViewerAndAFailedOneShowsAToast() throws Exception {
        byte[] pdf = "%PDF-1.4 plan".getBytes(UTF_8);
        AtomicReference<String> cookie = new AtomicReference<>();
        // Port 0 makes the server pick a free port, which base reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            boolean found = exchange.getRequestURI().getPath().equals("/docs/plan");
            // Only /docs/plan returns 200 with the PDF bytes; every other path gets 404, and a
            // length of -1 means no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? pdf.length : -1);
            if (found) exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // With the permission granted, askNotificationPermissionOnce returns early, so no
            // permission request is pending on the activity.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Set before the download starts, because openPdf reads cookies at the moment the
            // download starts.
            CookieManager.getInstance().setCookie(base, "sessionid=abc");
            DownloadListener listener = shadowOf(webViewOf(activity)).getDownloadListener();

            listener.onDownloadStart(base + "/docs/plan", "ua", "", "application/pdf", pdf.length);
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(PdfPreviewActivity.class.getName(), started.getComponent().getClassName());
            String path = started.getStringExtra(PdfPreviewActivity.EXTRA_FILE_PATH);
            assertArrayEquals(pdf, Files.readAllBytes(Paths.get(path)));
            // Proves the cookie read on the UI thread reached the server's request.
            assertTrue(cookie.get().contains("sessionid=abc"));

            // The .pdf path passes openPdf's filter despite the octet-stream type; the server's
            // 404 then makes fetch return null and a toast is shown.
            listener.onDownloadStart(base + "/missing.pdf", "ua", "", "application/octet-stream", 0);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Documento non disponibile", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Polls up to 500 times with 10 ms pauses, about five seconds, advancing the main looper each
     * round so runOnUiThread posts run; on timeout it returns quietly and the next assertion fails
     * instead.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
