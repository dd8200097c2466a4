/*
 * Prints a bitmap on an ESC/POS thermal printer over Bluetooth or TCP. Both entry points open a
 * connection, pass it to printBitmap, pause so the printer can take the data, and disconnect in a
 * finally block. printBitmap tags the bitmap at 203 dpi and rejects blank images. It then turns
 * the image into the library's hex <img> markup for the chosen paper width and feeds blank lines.
 */
package net.pribeto.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

/**
 * Cetak bitmap utuh ke printer thermal ESC/POS (Bluetooth Classic / Wi-Fi TCP).
 */
public final class EscPosBitmapHelper {

  /** DPI printer thermal. */
  private static final int PRINTER_DPI = 203;

  /** Jeda setelah cetak gambar sebelum tutup koneksi. */
  private static final int POST_PRINT_SLEEP_MS = 1500;

  private EscPosBitmapHelper() {
  }

  public static void printBitmapBluetooth(String macAddress, Bitmap bitmap, boolean roll80, int feedLines) throws Exception {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      throw new IllegalStateException("Bluetooth tidak tersedia");
    }

    BluetoothDevice device = adapter.getRemoteDevice(macAddress.trim());
    // The socket comes back already connected from BluetoothPrinterSocket.open and is wrapped for
    // the printer library.
    BluetoothSocket socket = BluetoothPrinterSocket.open(device);

    PribetoSocketConnection connection = new PribetoSocketConnection(socket);
    try {
      connection.connect();
      printBitmap(connection, bitmap, roll80, feedLines);
      /* Tunggu sebelum koneksi ditutup. */
      Thread.sleep(POST_PRINT_SLEEP_MS);
    } finally {
      connection.disconnect();
    }
  }

  public static void printBitmapWifi(
      String host,
      int port,
      Bitmap bitmap,
      boolean roll80,
      int feedLines
  ) throws Exception {
    if (host == null || host.trim().isEmpty()) {
      throw new IllegalStateException("IP printer kosong");
    }
    // Zero or negative ports fall back to 9100; 5000 is passed as the connection timeout argument.
    int p = port > 0 ? port : 9100;
    TcpConnection connection = new TcpConnection(host.trim(), p, 5000);
    try {
      connection.connect();
      printBitmap(connection, bitmap, roll80, feedLines);
      Thread.sleep(POST_PRINT_SLEEP_MS);
    } finally {
      try {
        // Disconnect errors are ignored, so they cannot replace an exception thrown while
        // printing.
        connection.disconnect();
      } catch (Exception ignored) {
      }
    }
  }

  /** Tetap pakai ukuran piksel asli bitmap; hanya set metadata density untuk parser ESC/POS. */
  public static Bitmap ensurePrinterDpi(Bitmap bitmap) {
    // Sets the density tag on the given bitmap in place and returns that same object, so the
    // caller's bitmap is changed.
    if (bitmap == null) return null;
    if (bitmap.getDensity() != PRINTER_DPI) {
      bitmap.setDensity(PRINTER_DPI);
    }
    return bitmap;
  }

  /** Cegah cetak bitmap yang semuanya putih. */
  public static void assertHasInk(Bitmap bitmap) throws Exception {
    if (bitmap == null) {
      throw new IllegalStateException("Bitmap kosong");
    }
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    // Samples roughly a 64 by 64 grid: a 384 by 2000 bitmap is read every 6 columns and every 31
    // rows.
    int stepX = Math.max(1, w / 64);
    int stepY = Math.max(1, h / 64);
    int dark = 0;
    for (int y = 0; y < h; y += stepY) {
      for (int x = 0; x < w; x += stepX) {
        int argb = bitmap.getPixel(x, y);
        // Nearly transparent samples are skipped, so a fully transparent image counts as blank.
        if (Color.alpha(argb) < 24) continue;
        // Weighted luminance from 0 to 255: gray (128,128,128) gives 128 and counts as dark, while
        // (200,200,200) gives 200 and does not.
        int lum = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
        if (lum < 200) dark++;
      }
    }
    // Fewer than three dark samples counts as blank, so one or two stray specks still fail the
    // check.
    if (dark < 3) {
      throw new IllegalStateException("Bitmap tidak punya tinta (semua putih)");
    }
  }

  private static void printBitmap(
      DeviceConnection connection,
      Bitmap bitmap,
      boolean roll80,
      int feedLines
  ) throws Exception {
    Bitmap prepared = ensurePrinterDpi(bitmap);
    assertHasInk(prepared);
    EscPosPrinter printer = createPrinter(connection, roll80);
    // With the bitmap and the target density both at 203, the drawable keeps the bitmap's pixel
    // size, which matches the bounds set next.
    BitmapDrawable drawable = new BitmapDrawable(prepared);
    drawable.setTargetDensity(PRINTER_DPI);
    drawable.setBounds(0, 0, prepared.getWidth(), prepared.getHeight());

    /* Konversi bitmap ke string hex untuk tag <img>. */
    String hex = PrinterTextParserImg.bitmapToHexadecimalString(printer, drawable, true);
    if (hex == null || hex.isEmpty()) {
      throw new IllegalStateException("Konversi bitmap ke ESC/POS gagal");
    }

    printer.printFormattedText("[C]<img>" + hex + "</img>\n");

    feed(printer, feedLines);
  }

  private static EscPosPrinter createPrinter(
      DeviceConnection connection,
      boolean roll80
  ) throws Exception {
    // An 80 mm roll gets a 72 mm printable width and 48 characters per line; otherwise 48 mm and
    // 32 characters.
    float widthMm = roll80 ? 72f : 48f;
    int chars = roll80 ? 48 : 32;
    return new EscPosPrinter(connection, PRINTER_DPI, widthMm, chars);
  }

  private static void feed(EscPosPrinter printer, int feedLines) throws Exception {
    // Capped at 8, and zero or negative feeds nothing; asking for 10 sends 8 newlines plus one
    // more, 9 in total.
    int n = Math.min(8, feedLines);
    if (n <= 0) return;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) sb.append('\n');
    printer.printFormattedText(sb.toString());
    printer.printFormattedText("\n");
  }
}
