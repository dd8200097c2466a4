package net.pribeto.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dantsu.escposprinter.connection.tcp.TcpConnection;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Printer default tersimpan dan pekerjaan cetak ESC/POS (Bluetooth Classic / WiFi). */
public class PrinterManager {
    private static final String INIT = "\u001B@", CUT = "\u001DV\u0001";
    private final Context context;
    private final SharedPreferences prefs;

    public PrinterManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("pribeto_printer", Context.MODE_PRIVATE);
    }

    public String getPrinterProfile() { return prefs.getString("profile", "escpos"); }
    public void setPrinterProfile(String profile) { prefs.edit().putString("profile", profile).apply(); }
    public String getPaper() { return prefs.getString("paper", "58"); }
    public void setPaper(String paper) { prefs.edit().putString("paper", "80".equals(paper) ? "80" : "58").apply(); }
    public void setBluetooth(String profile, String name, String address) {
        prefs.edit().putString("profile", profile).putString("type", "bluetooth").putString("bt_name", name).putString("bt_address", address).apply();
    }
    public void setWifi(String profile, String host, int port) {
        prefs.edit().putString("profile", profile).putString("type", "wifi").putString("host", host).putInt("port", port).apply();
    }
    public void clear() { prefs.edit().remove("type").remove("bt_name").remove("bt_address").remove("host").remove("port").apply(); }

    public String status() {
        String type = prefs.getString("type", "");
        String conn = "bluetooth".equals(type) ? "Bluetooth " + prefs.getString("bt_name", "") + " (" + prefs.getString("bt_address", "") + ")"
            : "wifi".equals(type) ? "WiFi " + host() + ":" + port() : null;
        if (conn == null) return "Belum ada printer default";
        return "Printer: " + conn + " · Kertas " + getPaper() + "mm · Profil " + getPrinterProfile();
    }

    public List<String[]> pairedBluetoothPrinters() {
        List<String[]> list = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) for (BluetoothDevice d : adapter.getBondedDevices()) list.add(new String[]{String.valueOf(d.getName()), d.getAddress()});
        return list;
    }

    public void printTest() throws Exception {
        String profile = getPrinterProfile();
        if (isLabel(profile)) { printSampleLabel(profile); return; }
        send(escpos("\u001Ba\u0001PribeTo Test Print " + BuildConfig.VERSION_NAME + "\n\u001Ba\u0000Profil: " + profile + "\nKertas: " + getPaper()
            + "mm\nTanggal: " + now() + "\n" + "-".repeat("80".equals(getPaper()) ? 48 : 32) + "\n", 4, true));
    }

    public void resetPrinter() throws Exception { send(escpos("", 4, false)); }

    public void printSampleBitmap() throws Exception {
        String profile = getPrinterProfile();
        if (isLabel(profile)) { printSampleLabel(profile); return; }
        boolean roll80 = "80".equals(getPaper());
        Bitmap bmp = drawText("PribeTo " + BuildConfig.VERSION_NAME + "\nTest Bitmap " + (roll80 ? 80 : 58) + "mm\n" + now(), roll80 ? 576 : 384);
        new Canvas(bmp).drawRect(0, bmp.getHeight() - 12, bmp.getWidth(), bmp.getHeight(), black());
        printBitmap(profile, bmp, roll80, 3);
    }

    private void printBitmap(String mode, Bitmap bmp, boolean roll80, int feed) throws Exception {
        if ("rpp02n".equals(mode)) throw rawBtOnly();
        String type = prefs.getString("type", "");
        if ("bluetooth".equals(type)) EscPosBitmapHelper.printBitmapBluetooth(prefs.getString("bt_address", ""), bmp, roll80, feed);
        else if ("wifi".equals(type)) EscPosBitmapHelper.printBitmapWifi(host(), port(), bmp, roll80, feed);
        else throw noPrinter();
    }

    /** Kirim byte ESC/POS ke printer default. */
    private void send(byte[] data) throws Exception {
        String type = prefs.getString("type", "");
        if ("bluetooth".equals(type)) { BluetoothPrinterSocket.send(prefs.getString("bt_address", ""), data); return; }
        if (!"wifi".equals(type)) throw noPrinter();
        TcpConnection c = new TcpConnection(host(), port(), 5000);
        try { c.connect(); c.write(data); c.send(); } finally { c.disconnect(); }
    }

    private static byte[] escpos(String text, int feed, boolean cut) {
        StringBuilder sb = new StringBuilder(INIT).append(text);
        if (!text.isEmpty() && !text.endsWith("\n")) sb.append('\n');
        for (int i = 0; i < feed; i++) sb.append('\n');
        if (cut) sb.append(CUT);
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Bitmap drawText(String text, int width) {
        String[] lines = text.split("\n");
        Paint p = black();
        p.setTextSize(width >= 384 ? 28 : 16);
        int lh = Math.round(p.getTextSize() * 1.3f);
        Bitmap bmp = Bitmap.createBitmap(width, lh * lines.length + 16, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        Canvas c = new Canvas(bmp);
        for (int i = 0; i < lines.length; i++) c.drawText(lines[i], 4, lh * (i + 1), p);
        return bmp;
    }

    private static Paint black() { Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(Color.BLACK); return p; }
    private static boolean isLabel(String mode) { return "marklife_p50".equals(mode) || "niimbot_b21".equals(mode); }
    private static IllegalStateException rawBtOnly() { return new IllegalStateException("RPP02N: cetak gambar/voucher lewat RawBT"); }
    private static IllegalStateException noPrinter() { return new IllegalStateException("Printer default belum diatur"); }
    private static String now() { return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date()); }
    private String host() { return prefs.getString("host", ""); }
    private int port() { return prefs.getInt("port", 9100); }

    /** Label uji (mode dan tanggal) ke printer label BLE. */
    public void printSampleLabel(String mode) throws Exception { sendLabel(mode, drawText(mode + "\n" + now(), labelWidth(mode)), 0); }

    private void printLabel(String mode, JSONObject o) throws Exception {
        int width = labelWidth(mode);
        Bitmap bmp;
        if (!o.optString("html", "").trim().isEmpty()) {
            Bitmap r = renderHtml(o, width);
            bmp = Bitmap.createScaledBitmap(r, width, Math.max(1, r.getHeight() * width / r.getWidth()), true);
        } else if (!o.optString("text", "").trim().isEmpty()) bmp = drawText(o.optString("text"), width);
        else throw new IllegalStateException("Label tanpa html atau teks");
        sendLabel(mode, bmp, o.optInt("print_density", 0));
    }

    /** Marklife P50: 96 titik (pita 12 mm); NIIMBOT B21: 384 titik. */
    private static int labelWidth(String mode) { return "niimbot_b21".equals(mode) ? 384 : 96; }

    /** Marklife: raster ESC/POS (GS v 0) lalu feed; NIIMBOT: paket 55 55 cmd len data xor AA AA. */
    private void sendLabel(String mode, Bitmap bmp, int density) throws Exception {
        Bitmap mono = threshold(bmp, density);
        int w = mono.getWidth(), h = mono.getHeight(), rowBytes = (w + 7) / 8;
        boolean niimbot = "niimbot_b21".equals(mode);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (niimbot) { packet(out, 0x01, 1); packet(out, 0x03, 1); packet(out, 0x13, h >> 8, h, w >> 8, w); }
        else out.write(new byte[]{0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) h, (byte) (h >> 8)});
        for (int y = 0; y < h; y++) {
            int off = niimbot ? 6 : 0;
            int[] row = new int[off + rowBytes];
            if (niimbot) { row[0] = y >> 8; row[1] = y; row[5] = 1; }
            for (int x = 0; x < w; x++) if (mono.getPixel(x, y) == Color.BLACK) row[off + x / 8] |= 0x80 >> (x % 8);
            if (niimbot) packet(out, 0x85, row); else for (int b : row) out.write(b);
        }
        if (niimbot) { packet(out, 0xE3, 1); packet(out, 0xF3, 1); } else out.write(new byte[]{'\n', '\n', '\n'});
        writeBle(out.toByteArray());
    }

    private static void packet(ByteArrayOutputStream out, int cmd, int... data) {
        int check = cmd ^ data.length;
        out.write(0x55); out.write(0x55); out.write(cmd); out.write(data.length);
        for (int d : data) { out.write(d); check ^= d & 0xFF; }
        out.write(check); out.write(0xAA); out.write(0xAA);
    }

    /** Tulis ke printer label lewat BLE GATT, per 20 byte (MTU ATT bawaan), tiap potong menunggu onCharacteristicWrite. */
    private void writeBle(byte[] data) throws Exception {
        String address = prefs.getString("bt_address", "");
        if (!"bluetooth".equals(prefs.getString("type", "")) || address.isEmpty()) throw noPrinter();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new IllegalStateException("Bluetooth tidak tersedia");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(context, false, new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { events.add(state == BluetoothProfile.STATE_CONNECTED ? "connected" : "disconnected"); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { events.add("services"); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { events.add("written"); }
        });
        try {
            await(events, "connected");
            gatt.discoverServices();
            await(events, "services");
            BluetoothGattCharacteristic target = null;
            for (BluetoothGattService s : gatt.getServices()) for (BluetoothGattCharacteristic c : s.getCharacteristics())
                if (target == null && (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) target = c;
            if (target == null) throw new IllegalStateException("Printer label tidak bisa ditulisi");
            for (int i = 0; i < data.length; i += 20) {
                target.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + 20)));
                gatt.writeCharacteristic(target);
                await(events, "written");
            }
        } finally { gatt.disconnect(); gatt.close(); }
    }

    private static void await(BlockingQueue<String> events, String expected) throws InterruptedException {
        if (!expected.equals(events.poll(10, TimeUnit.SECONDS))) throw new IllegalStateException("Printer label tidak merespons");
    }

    /** Cetak payload JSON dari halaman web (PrintBridge). */
    public void printJson(String payload) throws Exception {
        JSONObject o = new JSONObject(payload);
        String mode = o.optString("printer_mode", "").isEmpty() ? getPrinterProfile() : o.optString("printer_mode");
        if (isLabel(mode)) { printLabel(mode, o); return; }
        boolean roll80 = "80".equals(o.optString("paper", getPaper()).replace("mm", "").trim());
        String render = o.optString("render_mode", o.optString("render", "")).trim().toLowerCase(Locale.US);
        String html = o.optString("html", ""), text = o.optString("text", "");
        int feed = o.optInt("feed_lines", 3);
        boolean cut = o.optBoolean("cut_after", o.optBoolean("cut", false));
        if (!render.matches("text|escpos|thermal_text") && !html.trim().isEmpty()) {
            if ("rpp02n".equals(mode)) throw rawBtOnly();
            Bitmap bmp = renderHtml(o, roll80 ? 576 : 384);
            boolean diffuse = o.optBoolean("logo_tone", false) || !o.optString("dither_mode", "threshold").matches("threshold|");
            // Error diffusion is left to the ESC/POS raster conversion, which diffuses grey.
            printBitmap(mode, diffuse ? bmp : threshold(bmp, o.optInt("print_density", 0)), roll80, feed);
            if (cut) send(CUT.getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        if (text.isEmpty()) text = htmlToText(html);
        if (text.trim().isEmpty()) throw new IllegalStateException("Tidak ada html atau teks untuk dicetak");
        send(escpos(text, feed, cut));
    }

    private Bitmap renderHtml(JSONObject o, int width) throws Exception {
        return HtmlBitmapRenderer.render(context, o.optString("html"), width, (float) o.optDouble("bitmap_scale", 2),
            o.optString("baseUrl", o.optString("base_url", "")), o.optString("template", "mini"));
    }

    /** Hitam-putih per ambang luminans; print_density + lebih gelap, - lebih terang. */
    private static Bitmap threshold(Bitmap src, int density) {
        int w = src.getWidth(), h = src.getHeight(), limit = Math.max(16, Math.min(240, 128 + density * 8));
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 < limit ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Teks dari HTML: tag dibuang, akhir blok jadi baris baru, entitas umum diurai. */
    static String htmlToText(String html) {
        return html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", "")
            .replaceAll("(?i)<br\\s*/?>|</(p|div|tr|li|h[1-6]|table)>", "\n").replaceAll("<[^>]*>", "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
            .replaceAll("[ \\t\\r]+", " ").replaceAll(" ?\n ?", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }
}
