/*
 * Hosts a WebView with JavaScript and DOM storage turned on, and loads a start page chosen by
 * PushRouter from the launch intent or from any later intent. Page-finished events and the resume,
 * pause, stop and destroy callbacks are all passed to SessionHardeningManager. Downloads that look
 * like PDFs are fetched on a background thread with the WebView's cookies and user agent into the
 * cache directory. The file is then handed by absolute path to PdfPreviewActivity, or a toast is
 * shown if the fetch fails. The notification permission is requested at most once, as recorded in
 * PushRegistrationStore.
 */
package com.qualevex.teammike;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.qualevex.teammike.push.PushRegistrationStore;
import com.qualevex.teammike.push.PushRouter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Hosts the coach web app. Push extras pick the first page, PDF downloads open in
 * PdfPreviewActivity, and the lifecycle is handed to SessionHardeningManager.
 */
public final class MainActivity extends Activity {

    private WebView webView;
    /**
     * Created in onCreate and used by every lifecycle override below, so those overrides rely on
     * onCreate having run first.
     */
    private SessionHardeningManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Built before the client is installed and before the first load, because the client's
        // onPageFinished reads this field when each page completes.
        sessionManager = new SessionHardeningManager(this, webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                sessionManager.onPageFinished(url);
            }
        });
        // Receives every download the page starts; openPdf ignores anything that does not look
        // like a PDF.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                openPdf(url, userAgent, mimeType));
        askNotificationPermissionOnce();
        loadDestination(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent call sees the newest push extras
        // rather than the launch ones.
        setIntent(intent);
        loadDestination(intent);
    }

    private void loadDestination(Intent intent) {
        final String destination = PushRouter.destinationFromIntent(intent);
        webView.loadUrl(destination != null ? destination : PushRouter.destinationForScreen("home"));
    }

    private void askNotificationPermissionOnce() {
        // Returns early below API 33, where the runtime permission does not exist, when it was
        // already asked, or when it is already granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || PushRegistrationStore.wasNotificationPermissionAsked(this)
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Recorded before the request, so a denial or a dismissed dialog does not lead to a second
        // prompt on the next start.
        PushRegistrationStore.markNotificationPermissionAsked(this);
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    private void openPdf(String url, String userAgent, String mimeType) {
        final String path = Uri.parse(url).getPath();
        // Passes if either the MIME type is application/pdf in any case, or the URL path ends in
        // .pdf; "/missing.pdf" sent as application/octet-stream still passes. Locale.ROOT keeps
        // the lowercasing free of locale-specific letter rules.
        if (!"application/pdf".equalsIgnoreCase(mimeType)
                && (path == null || !path.toLowerCase(Locale.ROOT).endsWith(".pdf"))) {
            return;
        }
        // Cookies for the download URL are read on the UI thread before the worker starts, so the
        // request carries the page's session.
        final String cookies = CookieManager.getInstance().getCookie(url);
        new Thread(() -> {
            final File file = fetch(url, userAgent, cookies);
            // Toast and startActivity are posted back to the main thread; the worker only does the
            // network and file work.
            runOnUiThread(() -> {
                if (file == null) {
                    Toast.makeText(this, "Documento non disponibile", Toast.LENGTH_LONG).show();
                } else {
                    startActivity(new Intent(this, PdfPreviewActivity.class)
                            .putExtra(PdfPreviewActivity.EXTRA_FILE_PATH, file.getAbsolutePath()));
                }
            });
        }).start();
    }

    /**
     * Returns the downloaded file in the cache directory, or null when the fetch fails.
     */
    private File fetch(String url, String userAgent, String cookies) {
        File file = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            // A non-200 status returns before any file exists, so there is nothing to delete.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            // Gives each download a unique name in the cache directory, so a second download does
            // not overwrite one still being viewed.
            file = File.createTempFile("teammike-", ".pdf", getCacheDir());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException e) {
            // Removes a partly written file when the copy fails midway.
            if (file != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            return null;
        } finally {
            // Runs on every exit, including the early return for a bad status and the IOException
            // path.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is told after super on the way up, but before super on the way down in
        // onPause, onStop and onDestroy.
        sessionManager.onForeground();
    }

    @Override
    protected void onPause() {
        sessionManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        sessionManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        sessionManager.onDestroy();
        super.onDestroy();
    }
}
