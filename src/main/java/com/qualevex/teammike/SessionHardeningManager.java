/*
 * Keeps the WebView's cookies persisted and periodically checks from inside the loaded page
 * whether the session is still authenticated. The host activity drives it through onForeground,
 * onPause, onStop, onDestroy and onPageFinished; the foreground flag gates every probe, and
 * keepAliveRunnable reposts itself every 15 minutes while it stays true. pingSession injects a
 * fetch of the probe path only when the current page is https on TRUSTED_HOST or a subdomain of
 * it, and the page reports back through Bridge, whose authenticated result stores a timestamp in
 * private preferences.
 */
package com.qualevex.teammike;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Session lifecycle diagnostics for the WebView-hosted session: cookie flushing
 * and periodic authentication probes. Cookie values are never logged.
 */
public final class SessionHardeningManager {
    private static final String TAG = "TeamMikeSession";
    private static final String PREFS = "teammike_session_diagnostics";
    private static final String KEY_LAST_AUTH_OK = "last_auth_ok_ms";
    private static final String TRUSTED_HOST = "coachapp.example";
    private static final String SESSION_PROBE_PATH = "/api/training/push/status/";
    /**
     * Non-forced probes within 60 s of the previous one are dropped; the forced probe from
     * onForeground always runs and restarts the gap.
     */
    private static final long MIN_PROBE_GAP_MS = 60_000L;
    private static final long KEEP_ALIVE_INTERVAL_MS = 15 * 60_000L;

    private final Activity activity;
    private final WebView webView;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Bridge bridge = new Bridge();
    private boolean foreground = false;
    private long lastProbeAt = 0L;
    /**
     * Incremented before each probe and embedded in the injected script as its request id.
     */
    private long requestSequence = 0L;

    /**
     * Reposts itself only while foreground is true; after onPause clears the flag, removeCallbacks
     * cancels the pending run, and a run that still fires returns without reposting.
     */
    private final Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (!foreground) return;
            pingSession(false);
            mainHandler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS);
        }
    };

    public SessionHardeningManager(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Registered at construction, so the TeamMikeNativeSession global exists for pages loaded
        // after this point.
        this.webView.addJavascriptInterface(bridge, "TeamMikeNativeSession");
    }

    public void onPageFinished(String url) {
        flushCookies("page-finished");
        if (!isTrustedUrl(url)) return;
        // Delayed 1.2 s after the page finishes; the probe is non-forced, so it is skipped within
        // 60 s of the previous one.
        mainHandler.postDelayed(() -> {
            if (foreground) pingSession(false);
        }, 1_200L);
    }

    public void onForeground() {
        foreground = true;
        flushCookies("foreground");
        // Removing first keeps repeated onForeground calls from starting several keep-alive
        // chains.
        mainHandler.removeCallbacks(keepAliveRunnable);
        mainHandler.postDelayed(() -> {
            if (foreground) pingSession(true);
        }, 1_000L);
        mainHandler.postDelayed(keepAliveRunnable, KEEP_ALIVE_INTERVAL_MS);
    }

    public void onPause() {
        foreground = false;
        mainHandler.removeCallbacks(keepAliveRunnable);
        flushCookies("pause");
    }

    public void onStop() {
        flushCookies("stop");
    }

    public void onDestroy() {
        foreground = false;
        // Drops the keep-alive chain and any pending delayed probes, including those from
        // onPageFinished and onForeground.
        mainHandler.removeCallbacksAndMessages(null);
        flushCookies("destroy");
        try {
            webView.removeJavascriptInterface("TeamMikeNativeSession");
        } catch (Exception ignored) {
        }
    }

    public void flushCookies(String reason) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.flush();
            Log.d(TAG, "SESSION cookies flushed: " + reason);
        } catch (Exception e) {
            Log.w(TAG, "SESSION cookie flush skipped", e);
        }
    }

    private void pingSession(boolean force) {
        // WebView methods must be called on the main thread, so a call from another thread
        // re-posts itself to the main handler.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> pingSession(force));
            return;
        }
        if (!foreground || webView == null) return;
        String currentUrl = webView.getUrl();
        if (!isTrustedUrl(currentUrl)) return;

        long now = System.currentTimeMillis();
        // Example: a non-forced probe at 45 s after one at 0 s is skipped because 45000 < 60000.
        if (!force && now - lastProbeAt < MIN_PROBE_GAP_MS) return;
        lastProbeAt = now;
        long requestId = ++requestSequence;
        logCookiePresence();

        // The relative path is fetched with the page's credentials; any 2xx status maps to
        // authenticated, 401 or 403 to unauthenticated, other statuses to http-<code>, and a
        // thrown error to network-error.
        String js = "(async function(){" +
                "const rid='" + requestId + "';" +
                "const done=(s)=>{try{TeamMikeNativeSession.sessionResult(rid,s);}catch(e){}};" +
                "try{" +
                "const r=await fetch('" + SESSION_PROBE_PATH + "',{method:'GET',credentials:'include',cache:'no-store',headers:{'Accept':'application/json'}});" +
                "if(r.ok){done('authenticated');}" +
                "else if(r.status===401||r.status===403){done('unauthenticated');}" +
                "else{done('http-'+r.status);}" +
                "}catch(e){done('network-error');}" +
                "})();";
        try {
            webView.evaluateJavascript(js, null);
        } catch (Exception e) {
            Log.w(TAG, "SESSION keep-alive injection failed", e);
        }
    }

    private void logCookiePresence() {
        try {
            String cookie = CookieManager.getInstance().getCookie("https://" + TRUSTED_HOST + "/");
            boolean present = cookie != null && !cookie.trim().isEmpty();
            Log.d(TAG, "SESSION cookies present=" + present);
        } catch (Exception ignored) {
            Log.d(TAG, "SESSION cookie presence unavailable");
        }
    }

    private boolean isTrustedUrl(String url) {
        // Null, blank, non-https or hostless URLs return false, as does any parse exception.
        if (url == null || url.trim().isEmpty()) return false;
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(scheme) || host == null) return false;
            String normalized = host.toLowerCase();
            // The leading dot rejects lookalikes: "xcoachapp.example" fails, while
            // "a.coachapp.example" passes.
            return TRUSTED_HOST.equals(normalized) || normalized.endsWith("." + TRUSTED_HOST);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Called by the injected script on a WebView background thread; the work is posted to the main
     * handler, the state is trimmed and lowercased, and null becomes unknown.
     */
    public final class Bridge {
        @JavascriptInterface
        public void sessionResult(String requestId, String state) {
            mainHandler.post(() -> {
                String s = state == null ? "unknown" : state.trim().toLowerCase();
                if ("authenticated".equals(s)) {
                    prefs.edit().putLong(KEY_LAST_AUTH_OK, System.currentTimeMillis()).apply();
                    flushCookies("authenticated-probe");
                    Log.d(TAG, "SESSION authenticated endpoint -> 200");
                } else if ("unauthenticated".equals(s)) {
                    Log.w(TAG, "SESSION authenticated endpoint -> 401/403");
                } else if ("network-error".equals(s)) {
                    Log.d(TAG, "SESSION probe deferred: network error");
                } else {
                    Log.d(TAG, "SESSION probe result=" + s);
                }
            });
        }
    }
}
