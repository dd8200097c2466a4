/*
 * Checks how PrintBridge hands a PNG to the RawBT app, identified by its package name, and its
 * fallback to a store page. The first test registers a launcher activity for that package in the
 * shadow package manager so the app looks installed. It sends an 8x8 PNG as a data URL and reads
 * back the shared stream. The second test leaves the package absent.
 */
package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RawBtTest {
    private static final String RAWBT = "ru.a402d.rawbtprinter";
    private Activity activity;
    private PrintBridge bridge;

    @Before public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new PrintBridge(activity, new PrinterManager(activity));
    }

    @Test public void installedRawBtGetsThePngAndIsLaunched() throws Exception {
        // A MAIN/LAUNCHER filter on this activity lets a lookup of RawBT's launcher activity find
        // it.
        ComponentName main = new ComponentName(RAWBT, RAWBT + ".MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        // NO_WRAP keeps the Base64 payload on one line inside the data URL.
        assertEquals("Dikirim ke RawBT — pilih printer jika diminta",
            toastAfter(() -> bridge.printViaRawBt("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(RAWBT, send.getPackage());
        assertEquals("image/png", send.getType());
        // The read grant lets RawBT open the content URI it is handed.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // The shared stream must hold exactly the original PNG bytes, so the decode and file
            // hand-off lose nothing.
            assertArrayEquals(png.toByteArray(), in.readAllBytes());
        }

        bridge.openRawBtApp();
        // The condition is already true, so await only idles the main looper once, letting the
        // launch run.
        await(() -> true);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test public void withoutRawBtPrintFailsAndStoreOpens() throws Exception {
        // A bare Base64 string with no data: prefix, sent while RawBT is absent, must end in a
        // failure toast.
        assertTrue(toastAfter(() -> bridge.printViaRawBt("iVBORw0KGgo=")).startsWith("RawBT gagal: "));
        bridge.openRawBtApp();
        await(() -> true);
        // Without RawBT, the bridge opens the market page for its package.
        assertEquals(Uri.parse("market://details?id=" + RAWBT), shadowOf(activity).getNextStartedActivity().getData());
    }
}
