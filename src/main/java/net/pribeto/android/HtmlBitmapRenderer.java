/*
 * Turns an HTML string into a white-backed bitmap by loading it in a hidden WebView and drawing
 * the whole page. render posts all WebView work to the main looper and blocks the calling thread
 * on a one-count latch, and the bitmap or failure comes back through atomic references. When the
 * page finishes, waitForAssetsThenCapture checks image loading through JavaScript and schedules
 * capture. capture measures, draws and optionally downscales the page, then cleanup destroys the
 * WebView and releases the latch. A load error on the page's own base URL also ends the wait
 * through cleanup.
 */
package net.pribeto.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Render HTML ke bitmap agar bisa dikirim ESC/POS gambar.
 */
public final class HtmlBitmapRenderer {

    /**
     * Extra wait before capture when the image check reports unfinished images; otherwise 120 ms
     * is used.
     */
    private static final int CAPTURE_DELAY_MS = 320;
    private static final int TIMEOUT_SEC = 30;

    private HtmlBitmapRenderer() {
    }

    public static Bitmap render(Context context, String html, int widthPx, float scaleMultiplier)
            throws Exception {
        // The shorter overloads pass an empty base URL, which normalizeBaseUrl replaces with its
        // default, and the "mini" template, which gives 100 percent text zoom.
        return render(context, html, widthPx, scaleMultiplier, "", "mini");
    }

    public static Bitmap render(Context context, String html, int widthPx, float scaleMultiplier, String baseUrl)
            throws Exception {
        return render(context, html, widthPx, scaleMultiplier, baseUrl, "mini");
    }

    /**
     * @param scaleMultiplier 2.0 = dokumen di-render 2× lebih lebar lalu di-scale ke widthPx
     *                        (dibatasi 1.0 - 4.0). 1.0 = sama dgn widthPx.
     * @param baseUrl         URL dasar agar gambar relatif ikut termuat.
     * @param template        ukuran teks template cetak (micro/mini/kecil/sedang/besar).
     */
    public static Bitmap render(
            final Context context,
            final String html,
            final int widthPx,
            float scaleMultiplier,
            String baseUrl,
            String template
    ) throws Exception {
        if (html == null || html.trim().isEmpty()) {
            throw new IllegalArgumentException("HTML kosong");
        }
        // Widths are clamped to 200..1200 and the multiplier to 1..4, so widthPx 384 with scale 2
        // renders at 768 px and is scaled back to 384; a multiplier below 1 acts as 1.
        final int targetWidth = Math.max(200, Math.min(1200, widthPx));
        final int renderWidth = Math.round(targetWidth * Math.max(1, Math.min(4f, scaleMultiplier)));
        // "sedang" gives 1.08, so the WebView text zoom is 108 percent.
        final int textZoomPct = Math.round(templateTextScale(template) * 100f);
        final String loadBase = normalizeBaseUrl(baseUrl);
        // Released by cleanup after capture or a load error. render must run off the main thread,
        // because the caller blocks on this latch while the posted work needs the main looper.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Bitmap> result = new AtomicReference<>();
        final AtomicReference<Exception> failure = new AtomicReference<>();
        final AtomicReference<WebView> webViewRef = new AtomicReference<>();

        // A failure while creating or configuring the WebView is stored and the latch released, so
        // the caller does not wait for the timeout.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Lets draw() paint the whole document, not just the visible part. It takes effect
            // only before the process's first WebView is created.
            WebView.enableSlowWholeDocumentDraw();
            final WebView webView = new WebView(context);
            webViewRef.set(webView);
            // Only an Activity context gets the view attached to its content; with any other
            // context the WebView stays detached and is sized only by capture.
            attachToWindow(context, webView, renderWidth);

            try {
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setTextZoom(textZoomPct);
                settings.setDefaultTextEncodingName("UTF-8");
                settings.setBlockNetworkImage(false);
                settings.setLoadsImagesAutomatically(true);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        waitForAssetsThenCapture(view, renderWidth, targetWidth, result, failure, latch);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Only errors whose URL starts with the base URL end the render; failures
                        // from other origins are ignored here.
                        if (failingUrl != null && failingUrl.startsWith(loadBase)) {
                            failure.set(new IllegalStateException("Gagal render HTML: " + description));
                            cleanup(view, latch);
                        }
                    }
                });

                webView.loadDataWithBaseURL(loadBase, html, "text/html", "UTF-8", null);
            } catch (Exception e) {
                failure.set(e);
                cleanup(webView, latch);
            }
        });

        // On timeout, the WebView is torn down on the main thread without touching the latch, and
        // the caller gets an exception.
        if (!latch.await(TIMEOUT_SEC, TimeUnit.SECONDS)) {
            WebView lingering = webViewRef.get();
            if (lingering != null) {
                // WebView calls belong on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> cleanup(lingering, null));
            }
            throw new IllegalStateException("Timeout render bitmap HTML");
        }
        // A stored failure wins over any bitmap; having neither a result nor a failure is reported
        // as an empty bitmap.
        if (failure.get() != null) {
            throw failure.get();
        }
        Bitmap bmp = result.get();
        if (bmp == null) {
            throw new IllegalStateException("Bitmap HTML kosong");
        }
        return bmp;
    }

    private static void waitForAssetsThenCapture(
            final WebView webView,
            final int renderWidth,
            final int targetWidth,
            final AtomicReference<Bitmap> result,
            final AtomicReference<Exception> failure,
            final CountDownLatch latch
    ) {
        // The script returns '1' when there are no images or all of them report complete, else
        // '0'; evaluateJavascript hands back a JSON-encoded value, hence the quoted comparison
        // below.
        webView.evaluateJavascript(
            "(function(){var imgs=Array.prototype.slice.call(document.images||[]);if(!imgs.length)return'1';"
                + "for(var i=0;i<imgs.length;i++){if(!imgs[i].complete)return'0';}return'1';})()",
            value -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // After 80 ms, unfinished images get 320 ms more and finished ones 120 ms; the
                // check is not repeated, so capture then runs either way.
                if ("\"0\"".equals(String.valueOf(value))) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                        () -> capture(webView, renderWidth, targetWidth, result, failure, latch),
                        CAPTURE_DELAY_MS
                    );
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(
                        () -> capture(webView, renderWidth, targetWidth, result, failure, latch),
                        120
                    );
                }
            }, 80)
        );
    }

    private static void capture(
            final WebView webView,
            final int renderWidth,
            final int targetWidth,
            final AtomicReference<Bitmap> result,
            final AtomicReference<Exception> failure,
            final CountDownLatch latch
    ) {
        try {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(renderWidth, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            webView.measure(widthSpec, heightSpec);
            // Height is clamped to 120..12000 px, then raised to the content height times the
            // WebView scale when that is larger, also capped at 12000; content 1500 at scale 2
            // gives 3000.
            int heightPx = Math.max(120, Math.min(12000, webView.getMeasuredHeight()));
            if (webView.getContentHeight() > 0) {
                float density = webView.getScale() > 0 ? webView.getScale() : 1f;
                heightPx = Math.max(heightPx, Math.min(12000, Math.round(webView.getContentHeight() * density)));
            }
            webView.layout(0, 0, renderWidth, heightPx);

            Bitmap bitmap = Bitmap.createBitmap(renderWidth, heightPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            webView.draw(canvas);

            if (renderWidth != targetWidth) {
                float ratio = (float) targetWidth / renderWidth;
                // A 768 by 3000 capture scaled to 384 wide gives a ratio of 0.5 and a result 1500
                // px tall, with filtering off.
                int scaledH = Math.max(1, Math.round(heightPx * ratio));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, scaledH, false);
                // The full-size bitmap is recycled only when scaling produced a new object, so the
                // returned bitmap is never a recycled one.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            result.set(bitmap);
        } catch (Exception e) {
            failure.set(e);
        } finally {
            // Runs on success and on failure alike, destroying the WebView and releasing the
            // waiting caller.
            cleanup(webView, latch);
        }
    }

    private static void attachToWindow(Context context, WebView webView, int renderWidth) {
        if (!(context instanceof Activity)) {
            return;
        }
        ViewGroup content = ((Activity) context).findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // The WebView is attached fully transparent and shifted far off-screen, at the render
        // width but at least 320 px, so it sits in a live window without being seen.
        webView.setAlpha(0f);
        webView.setTranslationX(-20000f);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
            Math.max(320, renderWidth),
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        content.addView(webView, lp);
    }

    /**
     * Each teardown step is guarded separately, so one failing step does not skip the rest; a null
     * latch, as passed after a timeout, skips only the countdown.
     */
    private static void cleanup(WebView webView, CountDownLatch latch) {
        if (webView != null) {
            try {
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
            } catch (Exception ignored) {
            }
            try {
                webView.stopLoading();
            } catch (Exception ignored) {
            }
            try {
                webView.destroy();
            } catch (Exception ignored) {
            }
        }
        if (latch != null) {
            latch.countDown();
        }
    }

    /** Faktor textZoom WebView mengikuti template struk. */
    private static float templateTextScale(String template) {
        // Case and surrounding spaces are ignored; null, empty, "mini" and any unknown name all
        // map to 1.0.
        String t = template == null ? "" : template.trim().toLowerCase();
        switch (t) {
            case "micro":
                return 0.92f;
            case "kecil":
                return 1.02f;
            case "sedang":
                return 1.08f;
            case "besar":
                return 1.15f;
            case "mini":
            default:
                return 1.0f;
        }
    }

    static String normalizeBaseUrl(String baseUrl) {
        String base = baseUrl == null ? "" : baseUrl.trim();
        if (base.length() == 0) {
            return "https://printhub.example/";
        }
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://" + base;
        }
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base;
    }
}
