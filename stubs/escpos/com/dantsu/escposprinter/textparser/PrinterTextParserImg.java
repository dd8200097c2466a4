/*
 * Turns a BitmapDrawable into a hex GS v 0 raster: it scales the image down to the printer's dot
 * width, takes each pixel's alpha-weighted luminance, and marks dots darker than 128, with
 * Floyd-Steinberg dithering when gradient is set.
 */
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dantsu.escposprinter.EscPosPrinter;

/** Stand-in (stubs/escpos): a bitmap as an ESC/POS raster image (GS v 0, 1 bit a dot), hex-encoded. */
public class PrinterTextParserImg {
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Drawable drawable, boolean gradient) {
        Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
        int max = printer.getPrinterWidthPx();
        if (bmp.getWidth() > max) bmp = Bitmap.createScaledBitmap(bmp, max, Math.max(1, Math.round(bmp.getHeight() * (float) max / bmp.getWidth())), true);
        int w = bmp.getWidth(), h = bmp.getHeight(), rowBytes = (w + 7) / 8;
        float[] lum = new float[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int c = bmp.getPixel(x, y), a = Color.alpha(c);
            // Transparent pixels are paper (white).
            lum[y * w + x] = 255 - a * (255 - (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000f) / 255f;
        }
        StringBuilder hex = new StringBuilder(String.format("1D763000%02X%02X%02X%02X", rowBytes & 0xFF, rowBytes >> 8, h & 0xFF, h >> 8));
        for (int y = 0; y < h; y++) {
            int[] row = new int[rowBytes];
            for (int x = 0; x < w; x++) {
                float v = lum[y * w + x];
                boolean ink = v < 128;
                if (ink) row[x / 8] |= 0x80 >> (x % 8);
                if (!gradient) continue;
                // Floyd-Steinberg: the pixel's error goes on to its unvisited neighbours.
                float err = v - (ink ? 0 : 255);
                if (x + 1 < w) lum[y * w + x + 1] += err * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) lum[(y + 1) * w + x - 1] += err * 3 / 16;
                    lum[(y + 1) * w + x] += err * 5 / 16;
                    if (x + 1 < w) lum[(y + 1) * w + x + 1] += err / 16;
                }
            }
            for (int b : row) hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
