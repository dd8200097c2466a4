/*
 * Checks that label jobs sent through PrintBridge reach a paired Bluetooth label printer in the
 * expected wire format. Each test builds a bare Robolectric activity, a PrinterManager that holds
 * the saved printer, and a PrintBridge that prints through it. The NIIMBOT test parses the
 * received bytes packet by packet. The Marklife test reads them as an ESC/POS raster, and the last
 * test runs with no printer saved.
 */
package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LabelPrinterTest {
    private static final String MAC = "00:11:22:33:44:77";
    private PrintBridge bridge;
    private PrinterManager printer;
    private BleLabelPrinterStub label;

    @Before public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        printer = new PrinterManager(activity);
        bridge = new PrintBridge(activity, printer);
        // Pairing registers a device under MAC, and the label stub wraps it to record what the
        // bridge writes, whichever printer name is later saved with that MAC.
        label = new BleLabelPrinterStub(BluetoothPrinterStub.pair("B21", MAC));
    }

    @Test public void niimbotTestLabelArrivesAsCheckedPackets() throws Exception {
        printer.setBluetooth("niimbot_b21", "B21", MAC);
        assertEquals("Test NIIMBOT dikirim", toastAfter(bridge::testNiimbotLabel));
        // No single write may exceed 20 bytes, the payload of a default BLE write, so longer
        // packets must arrive split across writes.
        for (byte[] w : label.writes) assertTrue(w.length <= 20);
        byte[] d = label.received();
        List<Integer> commands = new ArrayList<>();
        int rows = 0, inkRows = 0;
        // Each packet is 0x55 0x55, a command, a length, that many payload bytes, a checksum byte
        // and 0xAA 0xAA, so it spans 7 + len bytes. The checksum is the XOR of command, length and
        // payload: command 0x01 with length 1 and payload 0x01 gives 0x01 ^ 0x01 ^ 0x01 = 0x01.
        for (int i = 0; i < d.length; ) {
            assertEquals(0x55, d[i] & 0xFF);
            assertEquals(0x55, d[i + 1] & 0xFF);
            int cmd = d[i + 2] & 0xFF, len = d[i + 3] & 0xFF, check = cmd ^ len;
            for (int k = 0; k < len; k++) check ^= d[i + 4 + k] & 0xFF;
            assertEquals(check, d[i + 4 + len] & 0xFF);
            assertEquals(0xAAAA, (d[i + 5 + len] & 0xFF) << 8 | d[i + 6 + len] & 0xFF);
            // For command 0x13, payload bytes 2 and 3, read big-endian, must give 384.
            if (cmd == 0x13) assertEquals(384, (d[i + 6] & 0xFF) << 8 | d[i + 7] & 0xFF);
            // Command 0x85 carries one row: 54 payload bytes whose first two give the row number,
            // counting up from 0 without gaps. The 48 bytes from payload offset 6 (384 dots) are
            // scanned for any nonzero byte to count rows with ink.
            if (cmd == 0x85) {
                assertEquals(54, len);
                assertEquals(rows++, (d[i + 4] & 0xFF) << 8 | d[i + 5] & 0xFF);
                for (int k = i + 10; k < i + 4 + len; k++) if (d[k] != 0) { inkRows++; break; }
            } else commands.add(cmd);
            i += 7 + len;
        }
        // Every other command, in order of arrival.
        assertEquals(List.of(0x01, 0x03, 0x13, 0xE3, 0xF3), commands);
        assertTrue(rows > 20 && inkRows > 5);
    }

    @Test public void marklifeHtmlLabelArrivesAsRasterOfTapeWidth() throws Exception {
        printer.setBluetooth("escpos", "P50", MAC);
        assertEquals("Cetak berhasil", toastAfter(() -> bridge.printMarklifeLabel("{\"html\":\"<p>MODEM 01</p>\"}")));
        byte[] d = label.received();
        // The Marklife job is an ESC/POS GS v 0 raster, and a width of 96 dots means 12 bytes per
        // row.
        boolean[][] dots = raster(d);
        assertEquals(96, dots[0].length);
        assertTrue(ink(dots) > 20);
        // The job must end with exactly three line feeds after the raster.
        assertEquals("\n\n\n", text(d).substring(d.length - 3));
    }

    @Test public void labelWithoutSavedBluetoothPrinterFails() throws Exception {
        assertEquals("Test Marklife gagal: Printer default belum diatur", toastAfter(bridge::testMarklifeLabel));
    }
}
