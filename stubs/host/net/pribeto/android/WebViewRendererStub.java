package net.pribeto.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's renderer under Robolectric, whose WebView loads, calls back and draws
 * nothing: after loadDataWithBaseURL it calls the client's onPageFinished, answers the image check
 * (it loads no images), and paints the document's text in black, sized by the text zoom. Like the
 * real renderer it paints the whole document only when enableSlowWholeDocumentDraw came before the
 * process's first WebView (here a test's application stands for the process), else one screen.
 * Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewRendererStub extends ShadowWebView {
    @RealObject private WebView view;
    private String[] lines = new String[0];
    private boolean images;
    private static Object enabledIn, process;
    private static boolean wholeDocument;
    { Object app = RuntimeEnvironment.getApplication(); if (app != process) { process = app; wholeDocument = enabledIn == app; } }

    @Implementation protected static void enableSlowWholeDocumentDraw() { enabledIn = RuntimeEnvironment.getApplication(); }

    @Implementation @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        lines = PrinterManager.htmlToText(data).split("\n");
        images = data.toLowerCase().contains("<img");
        new Handler(Looper.getMainLooper()).post(() -> { if (getWebViewClient() != null) getWebViewClient().onPageFinished(view, baseUrl); });
    }

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // No image ever loads, so a document with images reports them incomplete.
        if (script.contains("document.images") && callback != null) callback.onReceiveValue(images ? "\"0\"" : "\"1\"");
    }

    @Implementation protected void onDraw(Canvas canvas) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(lineHeight() * 0.8f);
        if (!wholeDocument) canvas.clipRect(0, 0, canvas.getWidth(), view.getResources().getDisplayMetrics().heightPixels);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 8, lineHeight() * (i + 1), p);
    }

    @Implementation protected int getContentHeight() { return lineHeight() * lines.length + 16; }

    private int lineHeight() { return Math.round(40 * view.getSettings().getTextZoom() / 100f); }
}
