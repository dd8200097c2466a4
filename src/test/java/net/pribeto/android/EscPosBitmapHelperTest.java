/*
 * Under Robolectric, checks that EscPosBitmapHelper.printBitmapWifi sends a local stub printer
 * exactly one job whose raster matches the bitmap, and that an all-white bitmap is refused.
 */
package net.pribeto.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EscPosBitmapHelperTest {
    @Test public void wifiPrintSendsRasterOfTheBitmapAndRefusesBlank() throws Exception {
        Bitmap bmp = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bmp).drawRect(20, 10, 36, 26, black);
        try (WifiPrinterStub printer = new WifiPrinterStub(0, null)) {
            EscPosBitmapHelper.printBitmapWifi("127.0.0.1", printer.port(), bmp, false, 2);
            TestSupport.await(() -> printer.jobs.size() == 1);
            boolean[][] dots = TestSupport.raster(printer.jobs.get(0));
            assertEquals(40, dots.length);
            // The 100-pixel width is padded to whole bytes: 13 bytes per row, or 104 dots.
            assertEquals(104, dots[0].length);
            for (int y = 0; y < 40; y++) for (int x = 0; x < 100; x++)
                assertEquals(x + "," + y, x >= 20 && x < 36 && y >= 10 && y < 26, dots[y][x]);

            bmp.eraseColor(Color.WHITE);
            // After erasing to white, printing must throw with the "Bitmap tidak punya tinta"
            // message.
            Exception e = assertThrows(Exception.class, () -> EscPosBitmapHelper.printBitmapWifi("127.0.0.1", printer.port(), bmp, false, 0));
            assertTrue(e.getMessage().startsWith("Bitmap tidak punya tinta"));
        }
    }
}
