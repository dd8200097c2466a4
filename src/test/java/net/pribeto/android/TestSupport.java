package net.pribeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers for the tests: waiting while the main looper runs, and reading ESC/POS jobs. */
final class TestSupport {
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 40000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action and returns the text of the toast that it shows next. */
    static String toastAfter(Runnable action) throws InterruptedException {
        int before = ShadowToast.shownToastCount();
        action.run();
        await(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    static List<View> views(View v) {
        List<View> all = new ArrayList<>(List.of(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(views(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    /** The first view of that type whose text or hint starts with the given words. */
    static <T extends TextView> T view(Activity a, Class<T> type, String text) {
        for (View v : views(a.getWindow().getDecorView())) {
            if (type.isInstance(v) && (String.valueOf(((TextView) v).getText()).startsWith(text) || String.valueOf(((TextView) v).getHint()).startsWith(text))) return type.cast(v);
        }
        throw new AssertionError("no view " + text);
    }

    /** The WebView that MainActivity shows, as Robolectric records it. */
    static ShadowWebView web(Activity a) { return shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)); }

    static PrintBridge bridge(Activity a) { return (PrintBridge) web(a).getJavascriptInterface("PribeToAndroid"); }

    static String text(byte[] job) { return new String(job, StandardCharsets.ISO_8859_1); }

    static int indexOf(byte[] data, int from, int... pattern) {
        outer: for (int i = from; i + pattern.length <= data.length; i++) {
            for (int k = 0; k < pattern.length; k++) if ((data[i + k] & 0xFF) != pattern[k]) continue outer;
            return i;
        }
        return -1;
    }

    /** The first GS v 0 raster of a job as [row][column] dots, ink true. */
    static boolean[][] raster(byte[] job) {
        int i = indexOf(job, 0, 0x1D, 0x76, 0x30, 0x00);
        if (i < 0) throw new AssertionError("no raster");
        int rowBytes = (job[i + 4] & 0xFF) | (job[i + 5] & 0xFF) << 8, h = (job[i + 6] & 0xFF) | (job[i + 7] & 0xFF) << 8;
        boolean[][] dots = new boolean[h][rowBytes * 8];
        for (int y = 0; y < h; y++) for (int x = 0; x < rowBytes * 8; x++) dots[y][x] = (job[i + 8 + y * rowBytes + x / 8] & (0x80 >> x % 8)) != 0;
        return dots;
    }

    static int ink(boolean[][] dots) {
        int n = 0;
        for (boolean[] row : dots) for (boolean d : row) if (d) n++;
        return n;
    }
}
