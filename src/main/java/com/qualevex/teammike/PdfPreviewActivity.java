/*
 * Shows a local PDF file inside a WebView and deletes that file when the activity is destroyed.
 * onCreate checks the path from the intent extra, builds a full-screen layout with a close button,
 * configures the WebView and loads an inline HTML page whose base URL is a virtual https origin.
 * The page script fetches /current.pdf, which resolves to PDF_URL and is answered by
 * servePrivatePdf() from sourceFile, then renders pages with PDF.js and reports failures through
 * ViewerBridge. sourceFile is shared by onCreate, the request interceptor and onDestroy, so the
 * file must still exist when the viewer requests it.
 */
package com.qualevex.teammike;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * In-app PDF viewer.
 *
 * The caller passes a local file path; the viewer WebView requests the file
 * through a same-origin virtual URL handled by shouldInterceptRequest(). The
 * file is deleted when the activity is destroyed.
 */
public final class PdfPreviewActivity extends Activity {

    /**
     * Intent extra key for the file path string; onCreate treats a missing, blank, nonexistent,
     * non-regular or zero-length file as unavailable.
     */
    public static final String EXTRA_FILE_PATH = "teammike_pdf_file_path";

    /**
     * Virtual origin used as the page's base URL, so the script's relative '/current.pdf' becomes
     * PDF_URL and is same-origin with the page; shouldInterceptRequest answers that URL itself.
     */
    private static final String VIEWER_ORIGIN = "https://tmviewer.local";
    /**
     * The only URL served from sourceFile; matching is exact string equality, so the same path
     * with an added query string falls through to default loading.
     */
    private static final String PDF_URL = VIEWER_ORIGIN + "/current.pdf";

    /**
     * Created in buildUi, read by configurePdfWebView, then destroyed and set to null in
     * onDestroy.
     */
    private WebView pdfWebView;
    /**
     * Read by servePrivatePdf on the WebView's request thread and deleted in onDestroy.
     */
    private File sourceFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set to OK up front, so it stays OK even when the activity finishes early
        // with an error toast.
        setResult(RESULT_OK);

        final String rawPath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        // A null or whitespace-only extra finishes before any view is built, so pdfWebView and
        // sourceFile stay null and onDestroy skips both teardown and deletion.
        if (rawPath == null || rawPath.trim().isEmpty()) {
            finishWithError("Documento non disponibile");
            return;
        }
        sourceFile = new File(rawPath);
        // Together these reject missing paths, directories and empty files; sourceFile is already
        // assigned, so onDestroy still deletes an empty file that fails this check.
        if (!sourceFile.exists() || !sourceFile.isFile() || sourceFile.length() <= 0) {
            finishWithError("Documento non disponibile");
            return;
        }

        final FrameLayout root = buildUi();
        setContentView(root);
        // Window styling and a fresh inset pass are posted until after the view is attached, so
        // the decor view exists and requestApplyInsets re-dispatches insets once edge-to-edge
        // layout has been switched on.
        root.post(() -> {
            configureWindowSafely();
            root.requestApplyInsets();
        });

        // Must run before loading so that JavaScript, the bridge and the request interceptor are
        // already in place when the page script fetches /current.pdf.
        configurePdfWebView();
        // Loading the HTML as data with a base URL makes relative URLs in the page resolve against
        // VIEWER_ORIGIN; the trailing slash places the page at the origin root.
        pdfWebView.loadDataWithBaseURL(
                VIEWER_ORIGIN + "/",
                viewerHtml(),
                "text/html",
                "UTF-8",
                null
        );
    }

    /**
     * Builds a dark FrameLayout with the WebView filling it and a close button overlaid at the top
     * end; it also assigns pdfWebView, which configurePdfWebView reads next.
     */
    private FrameLayout buildUi() {
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(17, 18, 20));

        pdfWebView = new WebView(this);
        pdfWebView.setBackgroundColor(Color.rgb(28, 29, 32));
        root.addView(pdfWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        final TextView close = new TextView(this);
        close.setText("Chiudi");
        close.setTextColor(Color.WHITE);
        close.setTextSize(16);
        close.setGravity(Gravity.CENTER);
        close.setPadding(dp(18), dp(11), dp(18), dp(11));
        close.setBackgroundResource(R.drawable.pdf_close_button);
        close.setElevation(dp(8));
        // Closing only finishes the activity; deletion of the file happens later in onDestroy.
        close.setOnClickListener(v -> finish());
        final FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END
        );
        closeLp.setMargins(dp(16), dp(16), dp(16), dp(16));
        root.addView(close, closeLp);

        // Pads the root by the system bar and display cutout insets so the WebView and close
        // button are not drawn under them, then returns the insets with those types zeroed so
        // children do not apply them a second time.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // API 30 and above use typed insets that include the cutout; older levels fall back to
            // the system-window inset getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                );
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                // Example: a 24 px status bar and 48 px navigation bar give top padding 24 and
                // bottom padding 48, and children then receive 0 for both.
                return new WindowInsets.Builder(insets)
                        .setInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout(), Insets.NONE)
                        .build();
            }
            v.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
            return insets.replaceSystemWindowInsets(0, 0, 0, 0);
        });
        return root;
    }

    /**
     * JavaScript is enabled because PDF.js renders the pages; file and content access are off
     * because the PDF arrives over the intercepted virtual URL, not a file or content URI.
     */
    private void configurePdfWebView() {
        final WebSettings settings = pdfWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Built-in zoom with hidden on-screen controls leaves pinch zoom, whose scale changes the
        // page script watches to re-render pages at higher density.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setMediaPlaybackRequiresUserGesture(true);

        // Exposed to the page as the global TeamMikeViewer that its fail() function calls;
        // onDestroy removes it again.
        pdfWebView.addJavascriptInterface(new ViewerBridge(), "TeamMikeViewer");
        pdfWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only the exact PDF_URL is answered locally; every other request, including the
                // PDF.js scripts, gets default loading because super returns null.
                if (request != null && PDF_URL.equals(request.getUrl().toString())) {
                    return servePrivatePdf();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation: a request with no URL or any URL outside
                // VIEWER_ORIGIN is blocked, while URLs under the virtual origin load in this
                // WebView.
                return request == null
                        || request.getUrl() == null
                        || !request.getUrl().toString().startsWith(VIEWER_ORIGIN + "/");
            }
        });
    }

    /**
     * Called on the WebView's request thread each time PDF_URL is requested; a missing file yields
     * an empty text/plain response with no body instead of falling back to default loading.
     */
    private WebResourceResponse servePrivatePdf() {
        if (sourceFile == null || !sourceFile.exists()) {
            return new WebResourceResponse("text/plain", "UTF-8", null);
        }
        try {
            final Map<String, String> headers = new HashMap<>();
            // These headers ask the WebView not to keep a cached copy of the PDF bytes.
            headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
            headers.put("Pragma", "no-cache");
            // Content-Length is the file size at the moment of the request; the page also disables
            // range and streaming requests, so the whole body is fetched in one response.
            headers.put("Content-Length", String.valueOf(sourceFile.length()));
            // The open stream is handed to the WebView to read; the encoding is null because the
            // body is binary.
            return new WebResourceResponse(
                    "application/pdf",
                    null,
                    200,
                    "OK",
                    headers,
                    new FileInputStream(sourceFile)
            );
        } catch (FileNotFoundException ignored) {
            // The file can disappear between the exists() check and opening it; that case gets the
            // same empty response as a missing file.
            return new WebResourceResponse("text/plain", "UTF-8", null);
        }
    }

    /**
     * Returns the viewer page. On window load, start() checks for pdfjsLib, opens /current.pdf
     * with range, streaming and eval disabled, builds one placeholder shell per page whose aspect
     * ratio comes from its scale-1 viewport, and observes each shell so pages within 900 px of the
     * viewport render. Viewport and window resize events are debounced by 180 ms, after which
     * every shell still in the nearby set is force re-rendered. Any load failure, uncaught error
     * or unhandled rejection calls fail(), which hides the pages, shows the error text and calls
     * the native bridge.
     */
    private String viewerHtml() {
        // renderPage sizes the bitmap at CSS width (clientWidth-4 clamped to 260..960) times
        // outputScale(), which is devicePixelRatio times pinch scale capped at 5. Example: a 400
        // px wide 612x792 page at ratio 3 with pinch 2 gives density 5, scale 3.27 and about
        // 2000x2588 pixels, under the 6.5M cap; above it both are multiplied by
        // sqrt(6500000/pixels). A rendered page is skipped unless forced or density moved by 0.12
        // or width by 1 px. Drawing goes to a fresh canvas that replaces the old one only if its
        // task is still the page's active one; cancelled renders are ignored.
        return "<!doctype html>\n" +
                "<html lang=\"it\">\n" +
                "<head>\n" +
                "<meta charset=\"utf-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=4,user-scalable=yes\">\n" +
                "<title>Team Mike PDF</title>\n" +
                "<style>\n" +
                "html,body{margin:0;padding:0;background:#1c1d20;color:#fff;font-family:system-ui,-apple-system,sans-serif;min-height:100%;}\n" +
                "#status{position:fixed;inset:0;display:flex;align-items:center;justify-content:center;background:#1c1d20;z-index:20;font-size:15px;color:#c7c7c7;}\n" +
                "#status.hidden{display:none;}\n" +
                "#pages{padding:72px 10px 18px;box-sizing:border-box;max-width:980px;margin:0 auto;}\n" +
                ".page{position:relative;margin:0 auto 12px;background:#fff;box-shadow:0 3px 18px rgba(0,0,0,.30);overflow:hidden;min-height:160px;}\n" +
                ".page canvas{display:block;width:100%;height:auto;background:#fff;}\n" +
                ".page .placeholder{position:absolute;inset:0;display:flex;align-items:center;justify-content:center;color:#888;background:#f4f4f4;font-size:13px;}\n" +
                "#error{display:none;padding:110px 26px 30px;text-align:center;color:#ddd;line-height:1.5;}\n" +
                "</style>\n" +
                "<script src=\"https://cdnjs.cloudflare.com/ajax/libs/pdf.js/3.11.174/pdf.min.js\"></script>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div id=\"status\">Caricamento documento\u2026</div>\n" +
                "<div id=\"error\">Documento non disponibile.</div>\n" +
                "<div id=\"pages\"></div>\n" +
                "<script>\n" +
                "(function(){\n" +
                "  const status=document.getElementById('status');\n" +
                "  const pages=document.getElementById('pages');\n" +
                "  const errorBox=document.getElementById('error');\n" +
                "  let pdfDoc=null;\n" +
                "  const active=new Map();\n" +
                "  const nearby=new Set();\n" +
                "  let rerenderTimer=null;\n" +
                "\n" +
                "  // Native WebView CSS pixels are much larger than physical display pixels on\n" +
                "  // modern Android devices. Render at the real output density instead of\n" +
                "  // stretching a low-resolution canvas. During pinch zoom we raise the backing\n" +
                "  // resolution of nearby pages, but cap it to protect memory on very large PDFs.\n" +
                "  const MAX_OUTPUT_SCALE=5.0;\n" +
                "  const MAX_CANVAS_PIXELS=6500000;\n" +
                "\n" +
                "  function outputScale(){\n" +
                "    const dpr=Math.max(1,window.devicePixelRatio||1);\n" +
                "    const pinch=(window.visualViewport && window.visualViewport.scale)\n" +
                "      ? Math.max(1,window.visualViewport.scale)\n" +
                "      : 1;\n" +
                "    return Math.min(MAX_OUTPUT_SCALE,dpr*pinch);\n" +
                "  }\n" +
                "\n" +
                "  function fail(err){\n" +
                "    status.classList.add('hidden');\n" +
                "    pages.style.display='none';\n" +
                "    errorBox.style.display='block';\n" +
                "    try{ TeamMikeViewer.reportError(String(err||'viewer error')); }catch(e){}\n" +
                "  }\n" +
                "\n" +
                "  async function renderPage(num,shell,force){\n" +
                "    if(!pdfDoc || (!force && shell.dataset.rendering==='1')) return;\n" +
                "\n" +
                "    const page=await pdfDoc.getPage(num);\n" +
                "    const base=page.getViewport({scale:1});\n" +
                "    const cssWidth=Math.max(260,Math.min(pages.clientWidth-4,960));\n" +
                "    let density=outputScale();\n" +
                "    let scale=(cssWidth/base.width)*density;\n" +
                "    let vp=page.getViewport({scale});\n" +
                "\n" +
                "    // Atypical extra-tall pages can otherwise allocate very large bitmaps.\n" +
                "    const pixels=vp.width*vp.height;\n" +
                "    if(pixels>MAX_CANVAS_PIXELS){\n" +
                "      const correction=Math.sqrt(MAX_CANVAS_PIXELS/pixels);\n" +
                "      density*=correction;\n" +
                "      scale*=correction;\n" +
                "      vp=page.getViewport({scale});\n" +
                "    }\n" +
                "\n" +
                "    const previousDensity=parseFloat(shell.dataset.density||'0');\n" +
                "    const previousWidth=parseFloat(shell.dataset.cssWidth||'0');\n" +
                "    if(!force && shell.dataset.rendered==='1'\n" +
                "        && Math.abs(previousDensity-density)<0.12\n" +
                "        && Math.abs(previousWidth-cssWidth)<1){\n" +
                "      page.cleanup();\n" +
                "      return;\n" +
                "    }\n" +
                "\n" +
                "    shell.dataset.rendering='1';\n" +
                "    let task=null;\n" +
                "    try{\n" +
                "      const oldTask=active.get(num);\n" +
                "      if(oldTask){ try{ oldTask.cancel(); }catch(e){} }\n" +
                "\n" +
                "      // Render into a fresh backing canvas, then swap it in atomically. This\n" +
                "      // avoids showing partially painted text during a HiDPI rerender.\n" +
                "      const canvas=document.createElement('canvas');\n" +
                "      const ctx=canvas.getContext('2d',{alpha:false});\n" +
                "      canvas.width=Math.max(1,Math.floor(vp.width));\n" +
                "      canvas.height=Math.max(1,Math.floor(vp.height));\n" +
                "      canvas.style.width=cssWidth+'px';\n" +
                "      canvas.style.height='auto';\n" +
                "      canvas.style.maxWidth='100%';\n" +
                "      canvas.setAttribute('aria-label','Pagina '+num);\n" +
                "\n" +
                "      task=page.render({canvasContext:ctx,viewport:vp});\n" +
                "      active.set(num,task);\n" +
                "      await task.promise;\n" +
                "      if(active.get(num)!==task) return;\n" +
                "      active.delete(num);\n" +
                "\n" +
                "      const oldCanvas=shell.querySelector('canvas');\n" +
                "      if(oldCanvas) oldCanvas.replaceWith(canvas); else shell.prepend(canvas);\n" +
                "      const ph=shell.querySelector('.placeholder'); if(ph) ph.remove();\n" +
                "      shell.dataset.rendered='1';\n" +
                "      shell.dataset.density=String(density);\n" +
                "      shell.dataset.cssWidth=String(cssWidth);\n" +
                "      shell.dataset.error='0';\n" +
                "    }catch(e){\n" +
                "      if(active.get(num)===task) active.delete(num);\n" +
                "      // Cancellation is expected when the user changes zoom while a page is\n" +
                "      // still rendering. It is not a document error.\n" +
                "      if(e && (e.name==='RenderingCancelledException' || String(e).includes('RenderingCancelledException'))){\n" +
                "        return;\n" +
                "      }\n" +
                "      shell.dataset.error='1';\n" +
                "      const ph=shell.querySelector('.placeholder');\n" +
                "      if(ph) ph.textContent='Pagina non disponibile';\n" +
                "    }finally{\n" +
                "      shell.dataset.rendering='0';\n" +
                "      page.cleanup();\n" +
                "    }\n" +
                "  }\n" +
                "\n" +
                "  function buildShell(num,ratio){\n" +
                "    const shell=document.createElement('div');\n" +
                "    shell.className='page'; shell.dataset.page=String(num);\n" +
                "    shell.style.aspectRatio=ratio;\n" +
                "    const canvas=document.createElement('canvas');\n" +
                "    const ph=document.createElement('div'); ph.className='placeholder'; ph.textContent='Pagina '+num;\n" +
                "    shell.appendChild(canvas); shell.appendChild(ph); pages.appendChild(shell);\n" +
                "    return shell;\n" +
                "  }\n" +
                "\n" +
                "  function scheduleQualityRefresh(){\n" +
                "    clearTimeout(rerenderTimer);\n" +
                "    rerenderTimer=setTimeout(()=>{\n" +
                "      nearby.forEach(shell=>renderPage(Number(shell.dataset.page),shell,true));\n" +
                "    },180);\n" +
                "  }\n" +
                "\n" +
                "  async function start(){\n" +
                "    if(!window.pdfjsLib) throw new Error('PDF.js non disponibile');\n" +
                "    pdfjsLib.GlobalWorkerOptions.workerSrc='https://cdnjs.cloudflare.com/ajax/libs/pdf.js/3.11.174/pdf.worker.min.js';\n" +
                "    const task=pdfjsLib.getDocument({url:'/current.pdf',disableRange:true,disableStream:true,isEvalSupported:false});\n" +
                "    pdfDoc=await task.promise;\n" +
                "    const observer=new IntersectionObserver(entries=>{\n" +
                "      entries.forEach(entry=>{\n" +
                "        const shell=entry.target;\n" +
                "        if(entry.isIntersecting){\n" +
                "          nearby.add(shell);\n" +
                "          renderPage(Number(shell.dataset.page),shell,false);\n" +
                "        }else{\n" +
                "          nearby.delete(shell);\n" +
                "        }\n" +
                "      });\n" +
                "    },{root:null,rootMargin:'900px 0px',threshold:0.01});\n" +
                "\n" +
                "    for(let i=1;i<=pdfDoc.numPages;i++){\n" +
                "      const p=await pdfDoc.getPage(i);\n" +
                "      const v=p.getViewport({scale:1});\n" +
                "      const shell=buildShell(i,(v.width+'/'+v.height));\n" +
                "      p.cleanup();\n" +
                "      observer.observe(shell);\n" +
                "    }\n" +
                "\n" +
                "    // WebView pinch zoom changes visualViewport.scale. Re-render only nearby\n" +
                "    // pages after the gesture settles, so vector text stays sharp when zoomed.\n" +
                "    if(window.visualViewport){\n" +
                "      window.visualViewport.addEventListener('resize',scheduleQualityRefresh,{passive:true});\n" +
                "    }\n" +
                "    window.addEventListener('resize',scheduleQualityRefresh,{passive:true});\n" +
                "    status.classList.add('hidden');\n" +
                "  }\n" +
                "\n" +
                "  window.addEventListener('load',()=>start().catch(fail));\n" +
                "  window.addEventListener('error',e=>fail(e.message));\n" +
                "  window.addEventListener('unhandledrejection',e=>fail(e.reason));\n" +
                "})();\n" +
                "</script>\n" +
                "</body>\n" +
                "</html>\n";
    }

    /**
     * Paints near-black system bars and lets the content extend behind them, which the root's
     * insets listener then pads back out; the whole body is wrapped in a catch of Throwable, so a
     * failure only leaves the default window styling.
     */
    private void configureWindowSafely() {
        try {
            final Window window = getWindow();
            if (window == null) return;
            final View decor = window.getDecorView();
            if (decor == null) return;
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(5, 5, 5));
            window.setNavigationBarColor(Color.rgb(5, 5, 5));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 this stops the system from adding a contrast scrim behind the
                // navigation bar.
                window.setNavigationBarContrastEnforced(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From API 30 this, and the LAYOUT flags below API 30, make the window draw edge
                // to edge, which is why buildUi pads the root by insets.
                window.setDecorFitsSystemWindows(false);
                final WindowInsetsController controller = decor.getWindowInsetsController();
                if (controller != null) {
                    // A value of 0 under the light-bar mask clears both light appearances, giving
                    // light icons on the dark bars.
                    controller.setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    );
                }
            } else {
                decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                );
            }
        } catch (Throwable ignored) {
            // Cosmetic only.
        }
    }

    private void finishWithError(String message) {
        // The isFinishing check keeps a second call from showing a second toast.
        if (isFinishing()) return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    private int dp(int value) {
        // Converts density-independent units to pixels with rounding, e.g. 18 at density 2.75
        // gives round(49.5) = 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        // Back finishes the same way as the close button, so onDestroy still deletes the file.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Navigating to about:blank and stopping loading leaves the viewer page before destroy,
        // and removing the bridge means reportError can no longer reach this activity.
        if (pdfWebView != null) {
            try {
                pdfWebView.loadUrl("about:blank");
                pdfWebView.stopLoading();
                pdfWebView.removeJavascriptInterface("TeamMikeViewer");
                pdfWebView.destroy();
            } catch (Throwable ignored) {
            }
            pdfWebView = null;
        }
        // The file passed by the caller is deleted however the activity ends, and the result of
        // delete() is not checked.
        if (sourceFile != null && sourceFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            sourceFile.delete();
        }
        super.onDestroy();
    }

    /**
     * Its method is called from the page on a WebView background thread, so the toast is posted
     * with runOnUiThread; the error text from the page is discarded and a fixed message is shown.
     */
    private final class ViewerBridge {
        @JavascriptInterface
        public void reportError(String ignored) {
            runOnUiThread(() -> Toast.makeText(
                    PdfPreviewActivity.this,
                    "Impossibile visualizzare il PDF",
                    Toast.LENGTH_LONG
            ).show());
        }
    }

}
