package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintJsonTest {
    private static final String MAC = "00:11:22:33:44:66", CUT = "\u001DV\u0001";
    private PrintBridge bridge;
    private PrinterManager printer;

    @Before public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        printer = new PrinterManager(activity);
        bridge = new PrintBridge(activity, printer);
    }

    @Test public void htmlPrintsAsRasterOnWifiPrinter() throws Exception {
        try (WifiPrinterStub wifi = new WifiPrinterStub(0, null)) {
            printer.setWifi("escpos", "127.0.0.1", wifi.port());
            assertEquals("Cetak berhasil", toastAfter(() -> bridge.printHtml("<h3>Toko Maju</h3>" + "<p>Teh 1 x 5.000</p>".repeat(14) + "<p>Total Rp 70.000</p>", "{\"paper\":\"80mm\"}")));
            boolean[][] dots = raster(wifi.jobs.get(0));
            assertEquals(576, dots[0].length);
            // The whole receipt is drawn, beyond one screen.
            assertTrue(ink(Arrays.copyOfRange(dots, dots.length * 3 / 4, dots.length)) > 100);
        }
    }

    @Test public void textModePrintsTextOnBluetoothAndCutsWhenAsked() throws Exception {
        BluetoothPrinterStub.pair("P58", MAC);
        printer.setBluetooth("escpos", "P58", MAC);
        assertEquals("Cetak berhasil", toastAfter(() -> bridge.printJson("{\"render_mode\":\"text\",\"text\":\"Halo\\nTotal 5000\",\"feed_lines\":1,\"cut\":true}")));
        assertEquals("Cetak berhasil", toastAfter(() -> bridge.printThermal("{\"render\":\"escpos\",\"html\":\"<p>A &amp; B</p><div>C</div>\"}")));
        assertEquals("\u001B@Halo\nTotal 5000\n\n" + CUT, text(BluetoothPrinterStub.jobs(MAC).get(0)));
        assertEquals("\u001B@A & B\nC\n\n\n\n", text(BluetoothPrinterStub.jobs(MAC).get(1)));
    }

    @Test public void voucherBatchPrintsEachItemAndCutsAfterTheLast() throws Exception {
        try (WifiPrinterStub wifi = new WifiPrinterStub(0, null)) {
            printer.setWifi("escpos", "127.0.0.1", wifi.port());
            assertEquals("Cetak 2 voucher berhasil", toastAfter(() -> bridge.printVoucherBatch("{\"items\":[{\"html\":\"<p>KODE A1</p>\"},{\"html\":\"<p>KODE B2</p>\"}]}")));
            assertEquals(3, wifi.jobs.size());
            assertTrue(ink(raster(wifi.jobs.get(0))) > 0 && ink(raster(wifi.jobs.get(1))) > 0);
            assertFalse(text(wifi.jobs.get(0)).contains(CUT) || text(wifi.jobs.get(1)).contains(CUT));
            assertEquals(CUT, text(wifi.jobs.get(2)));
        }
    }

    @Test public void rpp02nRefusesBitmapVoucherAndMalformedJsonFails() throws Exception {
        printer.setWifi("rpp02n", "127.0.0.1", 9);
        assertEquals("Cetak gagal: RPP02N: cetak gambar/voucher lewat RawBT", toastAfter(() -> bridge.printVoucher("{\"type\":\"voucher\",\"html\":\"<p>V</p>\"}")));
        assertTrue(toastAfter(() -> bridge.printJson("{bad")).startsWith("Cetak gagal: "));
    }
}
