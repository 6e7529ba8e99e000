/*
 * Drives PdfPreviewActivity through its intent extra and checks two things. A readable file is
 * loaded into a viewer page under a fixed base URL and served back to that page only at one
 * intercepted URL. The close button and back both finish the activity, and destroying it deletes
 * the file. A blank path and a zero-length file each finish at once with one toast. The layout is
 * reached by child index, so these tests depend on the WebView being the first child and the close
 * button the second.
 */
package com.qualevex.teammike;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfPreviewActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts the activity through create, start and resume with the given path as its only extra.
     */
    private static ActivityController<PdfPreviewActivity> open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfPreviewActivity.class)
                .putExtra(PdfPreviewActivity.EXTRA_FILE_PATH, path);
        return Robolectric.buildActivity(PdfPreviewActivity.class, intent).setup();
    }

    @Test
    public void servesTheFileToItsViewerClosesAndDeletesIt() throws Exception {
        byte[] pdf = "%PDF-1.4 plan".getBytes(UTF_8);
        File file = folder.newFile("plan.pdf");
        Files.write(file.toPath(), pdf);
        ActivityController<PdfPreviewActivity> controller = open(file.getPath());
        // The activity's own root is the first child of the content frame; inside it, index 0 is
        // taken as the WebView and index 1 as the close button.
        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        TextView close = (TextView) root.getChildAt(1);

        assertEquals("https://tmviewer.local/", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // Checks the viewer page's script options as loaded, not its behaviour.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("isEvalSupported:false"));
        assertEquals(R.drawable.pdf_close_button, shadowOf(close.getBackground()).getCreatedFromResId());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Only the exact current.pdf URL under the viewer base gets the file, with type
        // application/pdf; another name on the same host gets null, which leaves the request to
        // the WebView.
        WebResourceResponse response = client.shouldInterceptRequest(webView, get("https://tmviewer.local/current.pdf"));
        assertEquals("application/pdf", response.getMimeType());
        assertArrayEquals(pdf, response.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(webView, get("https://tmviewer.local/other.pdf")));

        close.performClick();
        assertTrue(controller.get().isFinishing());
        // The file is still checked only after the full teardown, so the deletion is expected no
        // later than destroy.
        controller.pause().stop().destroy();
        assertFalse(file.exists());

        File second = folder.newFile("second.pdf");
        Files.write(second.toPath(), pdf);
        PdfPreviewActivity backed = open(second.getPath()).get();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
    }

    @Test
    public void blankPathOrEmptyFileFinishesWithAToast() throws Exception {
        for (String path : new String[]{" ", folder.newFile("empty.pdf").getPath()}) {
            // Counting toasts before each open makes each round check that exactly one new toast
            // appeared.
            int shown = ShadowToast.shownToastCount();
            PdfPreviewActivity activity = open(path).get();
            assertTrue(activity.isFinishing());
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals("Documento non disponibile", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * A minimal GET request; only getUrl carries information, which is all the interceptor is
     * shown to need.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
