/*
 * Exercises PrinterSettingsActivity through its buttons and fields, the way a user picks, saves
 * and tests a printer. Before each test the Bluetooth permissions are granted and a device named
 * RPP02N is paired under MAC before the activity is built. Buttons and fields are found by the
 * start of their text or hint, and each click returns the toast it causes. Jobs are read back from
 * the Bluetooth stub by MAC, or from a Wi-Fi stub's jobs list.
 */
package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
    private static final String MAC = "00:11:22:33:44:55";
    private PrinterSettingsActivity activity;

    @Before public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothPrinterStub.pair("RPP02N", MAC);
        activity = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
    }

    /**
     * Finds the first Button whose text starts with the given words, clicks it and waits up to 40
     * seconds for a new toast, failing with a timeout if none appears.
     */
    private String click(String button) throws InterruptedException { return toastAfter(() -> view(activity, Button.class, button).performClick()); }

    @Test public void bluetoothPrinterPickedFromBondedListPrintsTestPage() throws Exception {
        assertEquals("Printer Bluetooth disimpan", click("Pakai Bluetooth Ini"));
        // The status label names the saved device and its MAC.
        assertTrue(view(activity, TextView.class, "Printer: ").getText().toString().contains("RPP02N (" + MAC + ")"));
        assertEquals("Test print berhasil", click("Test Print Teks"));
        String page = text(BluetoothPrinterStub.jobs(MAC).get(0));
        // The test page must start with ESC @ and carry the version title and a rule of 32 dashes.
        assertTrue(page, page.startsWith("\u001B@") && page.contains("PribeTo Test Print V036") && page.contains("-".repeat(32) + "\n"));
    }

    @Test public void wifiPrinterIsSavedAndTakesTextBitmapAndReset() throws Exception {
        try (WifiPrinterStub printer = new WifiPrinterStub(0, null)) {
            // An empty IP is refused before anything is saved.
            assertEquals("IP printer wajib diisi", click("Pakai WiFi/IP Ini"));
            view(activity, EditText.class, "IP Printer").setText("127.0.0.1");
            // The port field is found by its 9100 text or hint and pointed at the stub's port.
            view(activity, EditText.class, "9100").setText(String.valueOf(printer.port()));
            assertEquals("Printer WiFi/IP disimpan", click("Pakai WiFi/IP Ini"));
            assertTrue(view(activity, TextView.class, "Printer: ").getText().toString().contains("WiFi 127.0.0.1:" + printer.port()));

            assertEquals("Test print berhasil", click("Test Print Teks"));
            assertEquals("Test bitmap berhasil", click("Test Print Bitmap"));
            assertEquals("Reset printer dikirim — cek kertas keluar", click("Reset Printer"));
            // Three jobs, in click order: text page, bitmap and reset.
            List<byte[]> jobs = printer.jobs;
            assertTrue(text(jobs.get(0)).contains("PribeTo Test Print V036"));
            boolean[][] dots = raster(jobs.get(1));
            // The bitmap raster is 384 dots wide, 48 bytes per row.
            assertEquals(384, dots[0].length);
            assertTrue(ink(dots) > 500);
            // The reset job is ESC @ followed by four line feeds.
            assertEquals("\u001B@\n\n\n\n", text(jobs.get(2)));

            ((Spinner) views(activity.getWindow().getDecorView()).stream().filter(v -> v instanceof Spinner).findFirst().get()).setSelection(1);
            // After the second printer type is chosen, the bitmap test is refused with an RPP02N
            // message.
            assertTrue(click("Test Print Bitmap").startsWith("Test bitmap gagal: RPP02N"));
            // The refused bitmap test sent nothing to the printer.
            assertEquals(3, printer.jobs.size());
        }
    }

    @Test public void printingWithoutSavedPrinterFails() throws Exception {
        // A device is paired, but nothing has been saved as the printer, so printing fails.
        assertEquals("Test print gagal: Printer default belum diatur", click("Test Print Teks"));
    }
}
