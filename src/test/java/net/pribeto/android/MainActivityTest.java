/*
 * Drives MainActivity through the PrintBridge that its WebView exposes to pages, covering page
 * printing, the domain dialog, reset and the settings screens it launches. Each test builds the
 * activity with Robolectric and takes the shadow WebView and the bridge from it through
 * TestSupport. Dialogs, loaded URLs and started intents are read only after the main looper has
 * been idled.
 */
package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView web;
    private PrintBridge bridge;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = web(activity);
        bridge = bridge(activity);
    }

    /**
     * Runs the opener, lets the main looper run, then returns the latest dialog Robolectric saw;
     * if the opener showed none, this may be an earlier dialog or null.
     */
    private AlertDialog dialog(Runnable open) {
        open.run();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Types into the first EditText found in a depth-first walk of the dialog's views, confirms,
     * and idles so the reload is done before the caller asserts.
     */
    private void saveDomain(String domain) {
        AlertDialog d = dialog(bridge::openDomainSettings);
        views(d.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).map(v -> (EditText) v).findFirst().get().setText(domain);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void pagePrintDrawsTheWholeReceipt() throws Exception {
        try (WifiPrinterStub wifi = new WifiPrinterStub(0, null)) {
            // The printer is saved through a separate PrinterManager, yet the bridge prints to it,
            // so the test relies on the saved setting reaching the bridge.
            new PrinterManager(activity).setWifi("escpos", "127.0.0.1", wifi.port());
            assertEquals("Cetak berhasil", toastAfter(() -> bridge.printHtml("<p>Teh 1 x 5.000</p>".repeat(20), "{}")));
            boolean[][] dots = raster(wifi.jobs.get(0));
            // The twenty lines must be drawn down to the bottom: with 400 raster rows, rows 300 to
            // 399 must hold more than 100 ink dots.
            assertTrue(ink(Arrays.copyOfRange(dots, dots.length * 3 / 4, dots.length)) > 100);
        }
    }

    @Test public void startsOnDefaultUrlAndDomainDialogAndResetChangeIt() throws Exception {
        assertEquals("https://30.printhub.example/", web.getLastLoadedUrl());
        assertEquals("V036", bridge.getVersion());
        assertEquals("30.printhub.example", bridge.getBaseDomain());

        // A domain of one space counts as empty, so it is refused with a toast and the page stays
        // on the default URL.
        assertEquals("Domain wajib diisi", toastAfter(() -> saveDomain(" ")));
        assertEquals("https://30.printhub.example/", web.getLastLoadedUrl());
        saveDomain("toko.printhub.example");
        assertEquals("https://toko.printhub.example/", web.getLastLoadedUrl());
        assertEquals("toko.printhub.example", bridge.getBaseDomain());

        // Confirming reset brings back the default domain and reloads it.
        dialog(bridge::resetApk).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://30.printhub.example/", web.getLastLoadedUrl());
        assertEquals("30.printhub.example", bridge.getBaseDomain());
    }

    @Test public void opensPrinterSettingsAndAppDetails() {
        bridge.openPrinterSettings();
        bridge.openApkSettings();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity consumes the most recent intent, so the app-details intent from
        // the later call is read before the printer settings one.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + activity.getPackageName(), details.getDataString());
        assertEquals(PrinterSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
