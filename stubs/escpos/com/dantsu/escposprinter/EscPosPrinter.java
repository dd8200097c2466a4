package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Stand-in (stubs/escpos): turns [L]/[C]/[R] lines with text or &lt;img&gt;hex&lt;/img&gt; into ESC/POS bytes on the connection. */
public class EscPosPrinter {
    private final DeviceConnection connection;
    private final int widthPx;

    /**
     * charsPerLine is ignored in this stub, unlike the library's EscPosPrinter, which uses it to
     * wrap and lay out text.
     */
    public EscPosPrinter(DeviceConnection connection, int dpi, float widthMm, int charsPerLine) {
        this.connection = connection;
        this.widthPx = (int) Math.ceil(dpi * widthMm / 25.4f);
    }

    public int getPrinterWidthPx() { return widthPx; }

    public EscPosPrinter printFormattedText(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i == lines.length - 1 && line.isEmpty()) break;
            int align = line.length() >= 3 && line.charAt(0) == '[' && line.charAt(2) == ']' ? "LCR".indexOf(line.charAt(1)) : -1;
            if (align >= 0) line = line.substring(3);
            out.write(new byte[]{0x1B, 0x61, (byte) Math.max(0, align)});
            int a = line.indexOf("<img>"), b = line.indexOf("</img>");
            if (a >= 0 && b > a) {
                String hex = line.substring(a + 5, b);
                for (int k = 0; k + 1 < hex.length(); k += 2) out.write(Integer.parseInt(hex.substring(k, k + 2), 16));
                continue;
            }
            out.write(line.getBytes(StandardCharsets.ISO_8859_1));
            out.write('\n');
        }
        connection.write(out.toByteArray());
        connection.send();
        return this;
    }
}
