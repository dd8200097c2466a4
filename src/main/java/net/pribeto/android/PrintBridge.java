/*
 * Exposes methods to JavaScript in a WebView and turns page calls into native printing, settings
 * screens, contact picking, voucher sharing and biometric actions. Calls that touch the UI are
 * posted to a main-looper Handler. Print jobs run on new Threads because the PrinterManager calls
 * block, and results reach the user only as long toasts, never as return values. Most print entry
 * points end in printJson, with printHtml, printVoucher and the label methods reshaping the JSON
 * payload first. Features beyond printing work only when the host Activity is a MainActivity;
 * otherwise they do nothing, return empty or false, or toast.
 */
package net.pribeto.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintBridge {
    /**
     * Host activity; an instanceof check on each call decides whether its MainActivity-backed
     * features are reachable.
     */
    private final Activity activity;
    private final PrinterManager printer;
    /**
     * JavascriptInterface methods are invoked on a WebView background thread rather than the UI
     * thread, so every activity call and toast is posted through this main-looper Handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public PrintBridge(Activity activity, PrinterManager printer) {
        this.activity = activity;
        this.printer = printer;
    }

    /**
     * Returns true unconditionally, so a page can tell whether this object has been injected.
     */
    @JavascriptInterface public boolean isAvailable() { return true; }
    @JavascriptInterface public String getVersion() { return BuildConfig.VERSION_NAME; }
    @JavascriptInterface public int getVersionCode() { return BuildConfig.VERSION_CODE; }
    /**
     * Answered synchronously on the calling bridge thread, unlike the posted actions that follow.
     */
    @JavascriptInterface public String getPrinterStatus() { return printer.status(); }
    @JavascriptInterface public void openPrinterSettings() { main.post(() -> activity.startActivity(new Intent(activity, PrinterSettingsActivity.class))); }
    /**
     * The MainActivity-only actions here do nothing at all when the host is another Activity type;
     * the cast runs inside the posted lambda, after the instanceof check has passed.
     */
    @JavascriptInterface public void openApkSettings() { if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).openApkSettings()); }
    @JavascriptInterface public void openDomainSettings() { if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).openDomainSettings()); }
    @JavascriptInterface public void requestAppPermissions() { if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).requestAppPermissions()); }
    @JavascriptInterface public void resetApk() { if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).confirmResetApk()); }
    @JavascriptInterface public void checkForUpdates() { if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).checkForUpdates(true)); }
    @JavascriptInterface public void registerNotificationDevice() { if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).registerNotificationDevice()); }
    @JavascriptInterface public void refreshNotifications() { if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).pollNotificationsNative(true)); }
    @JavascriptInterface public void showLocalNotification(String title, String message, String url) { if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).showLocalNotification(title, message, url)); }
    /**
     * Returns an empty string rather than null when the host is not a MainActivity.
     */
    @JavascriptInterface public String getBaseDomain() { return activity instanceof MainActivity ? ((MainActivity)activity).getBaseDomainForWeb() : ""; }

    @JavascriptInterface
    public void testPrint() {
        // The blocking PrinterManager call runs on its own thread so the bridge thread returns at
        // once; the exception message is appended to the failure toast.
        new Thread(() -> {
            try { printer.printTest(); toast("Test print berhasil"); }
            catch (Exception e) { toast("Test print gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void resetPrinter() {
        new Thread(() -> {
            try { printer.resetPrinter(); toast("Reset printer dikirim"); }
            catch (Exception e) { toast("Reset gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void openSystemPrint() {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity)activity).openSystemPrintDialog());
        } else {
            // Only the non-MainActivity case gets feedback here; the dialog itself opens later on
            // the main thread.
            toast("Cetak sistem tidak tersedia");
        }
    }

    @JavascriptInterface
    public boolean isRawBtInstalled() {
        return RawBtHelper.isInstalled(activity);
    }

    @JavascriptInterface
    public void openRawBtApp() {
        // The whole check is posted to the main thread because it starts activities. Any exception
        // while launching the installed app falls back to the store page, the same as the
        // not-installed branch.
        main.post(() -> {
            if (RawBtHelper.isInstalled(activity)) {
                try {
                    activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage("ru.a402d.rawbtprinter"));
                } catch (Exception e) {
                    RawBtHelper.openPlayStore(activity);
                }
            } else {
                RawBtHelper.openPlayStore(activity);
            }
        });
    }

    @JavascriptInterface
    public void printViaRawBt(String base64Png) {
        new Thread(() -> {
            try {
                // Accepts raw base64 or a data URL: everything up to and including the first comma
                // is dropped, so "data:image/png;base64,AAAA" becomes "AAAA". A null argument
                // becomes an empty string.
                String clean = base64Png == null ? "" : base64Png.trim();
                if (clean.contains(",")) clean = clean.substring(clean.indexOf(',') + 1);
                // Base64.decode throws IllegalArgumentException on malformed input, which ends in
                // the failure toast.
                byte[] png = Base64.decode(clean, Base64.DEFAULT);
                RawBtHelper.printPng(activity, png);
                toast("Dikirim ke RawBT — pilih printer jika diminta");
            } catch (Exception e) {
                toast("RawBT gagal: " + e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public void testBitmapPrint() {
        new Thread(() -> {
            try { printer.printSampleBitmap(); toast("Test bitmap berhasil"); }
            catch (Exception e) { toast("Test bitmap gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void testMarklifeLabel() {
        new Thread(() -> {
            try { printer.printSampleLabel("marklife_p50"); toast("Test Marklife dikirim"); }
            catch (Exception e) { toast("Test Marklife gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void testNiimbotLabel() {
        new Thread(() -> {
            try { printer.printSampleLabel("niimbot_b21"); toast("Test NIIMBOT dikirim"); }
            catch (Exception e) { toast("Test NIIMBOT gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void printJson(String payload) {
        new Thread(() -> {
            // Most other print methods end here, so each job sent through this method gets its own
            // thread and its own success or failure toast.
            try { printer.printJson(payload); toast("Cetak berhasil"); }
            catch (Exception e) { toast("Cetak gagal: " + e.getMessage()); }
        }).start();
    }

    /**
     * These aliases forward the payload unchanged.
     */
    @JavascriptInterface public void printThermal(String payload) { printJson(payload); }
    @JavascriptInterface public void printEscPos(String payload) { printJson(payload); }
    @JavascriptInterface public void print(String payload) { printJson(payload); }

    /**
     * Builds a document payload from the HTML plus options, filling defaults: type "document",
     * paper "58mm", title "PribeTo", bitmap rendering at scale 2.0 with "threshold" dithering.
     * render_mode falls back to the "render" key, so {"render":"text"} yields render_mode "text".
     * The JSON is built on the bridge thread; only the printing is threaded, through printJson.
     */
    @JavascriptInterface
    public void printHtml(String html, String optionsJson) {
        try {
            JSONObject o = new JSONObject((optionsJson == null || optionsJson.trim().isEmpty()) ? "{}" : optionsJson);
            JSONObject payload = new JSONObject();
            payload.put("type", o.optString("type", "document"));
            payload.put("paper", o.optString("paper", "58mm"));
            payload.put("title", o.optString("title", "PribeTo"));
            payload.put("render_mode", o.optString("render_mode", o.optString("render", "bitmap")));
            payload.put("bitmap_scale", o.optDouble("bitmap_scale", 2.0));
            payload.put("dither_mode", o.optString("dither_mode", "threshold"));
            // Both base URL spellings are copied as they are, and only when present; neither one
            // is derived from the other.
            if (o.has("baseUrl")) payload.put("baseUrl", o.optString("baseUrl", ""));
            if (o.has("base_url")) payload.put("base_url", o.optString("base_url", ""));
            payload.put("html", html == null ? "" : html);
            printJson(payload.toString());
        } catch (Exception e) {
            // If optionsJson is not valid JSON, prints with only type, bitmap mode and the HTML,
            // which JSONObject.quote escapes. All other options are dropped.
            printJson("{\"type\":\"document\",\"render_mode\":\"bitmap\",\"html\":" + JSONObject.quote(html == null ? "" : html) + "}");
        }
    }

    /**
     * Prints each entry of root.items in order on one background thread. It calls PrinterManager
     * directly rather than printJson, so items go out one after another and share a single summary
     * toast. Shared defaults come from root.options, and values already on an item win. Missing or
     * empty items throws the empty-batch exception and shows the failure toast.
     */
    @JavascriptInterface
    public void printVoucherBatch(String batchJson) {
        new Thread(() -> {
            try {
                JSONObject root = new JSONObject(batchJson == null ? "{}" : batchJson);
                JSONArray items = root.optJSONArray("items");
                if (items == null || items.length() == 0) throw new IllegalStateException("Batch voucher kosong");
                JSONObject options = root.optJSONObject("options");
                if (options == null) options = new JSONObject();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // Entries that are not objects are skipped without stopping the batch.
                    if (item == null) continue;
                    if (!item.has("render_mode")) item.put("render_mode", "bitmap");
                    if (!item.has("dither_mode")) item.put("dither_mode", options.optString("dither_mode", "threshold"));
                    if (!item.has("bitmap_scale")) item.put("bitmap_scale", options.optDouble("bitmap_scale", 2.0));
                    if (!item.has("print_density")) item.put("print_density", options.optInt("print_density", 0));
                    // feed_lines defaults to 1 and is never taken from options.
                    if (!item.has("feed_lines")) item.put("feed_lines", 1);
                    // Overwritten on every item, never defaulted: only the last item cuts. With 3
                    // items, indices 0 and 1 get false and index 2 gets true.
                    item.put("cut_after", i == items.length() - 1);
                    // paper and baseUrl are copied only when options has them; otherwise the item
                    // stays without the key.
                    if (!item.has("paper") && options.has("paper")) item.put("paper", options.optString("paper"));
                    if (!item.has("baseUrl") && options.has("baseUrl")) item.put("baseUrl", options.optString("baseUrl"));
                    // An exception from any item aborts the rest of the batch; earlier items have
                    // already been sent.
                    printer.printJson(item.toString());
                    // Pauses 180 ms between consecutive items, but not after the last one.
                    if (i < items.length() - 1) Thread.sleep(180);
                }
                toast("Cetak " + items.length() + " voucher berhasil");
            } catch (Exception e) {
                toast("Cetak batch gagal: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Voucher payloads are normalised to bitmap rendering before the shared print path; other
     * types pass through re-serialised.
     */
    @JavascriptInterface
    public void printVoucher(String payload) { printJson(ensureVoucherBitmapPayload(payload)); }
    @JavascriptInterface public void printDocument(String payload) { printJson(payload); }
    @JavascriptInterface public void printLabel(String payload) { printJson(payload); }
    @JavascriptInterface public void printModemLabel(String payload) { printJson(payload); }
    /**
     * These label variants force printer_mode and set type to "modem_label" through forceMode,
     * replacing any values already in the payload.
     */
    @JavascriptInterface public void printMarklifeLabel(String payload) { printJson(forceMode(payload, "marklife_p50")); }
    @JavascriptInterface public void printMarklifeP50Label(String payload) { printJson(forceMode(payload, "marklife_p50")); }
    @JavascriptInterface public void printNiimbotB21Label(String payload) { printJson(forceMode(payload, "niimbot_b21")); }

    @JavascriptInterface public boolean isContactPickerAvailable() { return activity instanceof MainActivity; }
    /**
     * The no-argument overloads in this block supply fixed default callback names. The name is
     * only handed to MainActivity; the bridge never invokes it.
     */
    @JavascriptInterface public void pickContact() { pickContact("window.PribeToAndroidContactSelected"); }
    @JavascriptInterface public void pickContact(String callbackName) {
        if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).pickPhoneContactFromWeb(callbackName));
        else toast("Contact picker tidak tersedia");
    }
    @JavascriptInterface public void chooseVoucherContact() { pickContact("window.PribeToVoucherContactPicked"); }
    @JavascriptInterface public void sendVoucherToNumber(String number, String message) {
        if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).shareVoucherToNumber(number, message));
        else toast("Share voucher tidak tersedia");
    }
    /**
     * Passes an empty number, leaving the choice of share target to MainActivity.
     */
    @JavascriptInterface public void shareVoucher(String message) { sendVoucherToNumber("", message); }

    /**
     * Evaluated on the bridge thread; returns false when the host is not a MainActivity.
     */
    @JavascriptInterface public boolean isBiometricSupported() { return activity instanceof MainActivity && ((MainActivity)activity).isBiometricSupported(); }
    @JavascriptInterface public boolean isBiometricLoginEnabled() { return activity instanceof MainActivity && ((MainActivity)activity).isBiometricLoginEnabled(); }
    @JavascriptInterface public void enableBiometricLogin(String payload) { enableBiometricLogin(payload, "window.PribeToBiometricSaved"); }
    @JavascriptInterface public void enableBiometricLogin(String payload, String callbackName) {
        if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).setBiometricPayloadFromWeb(payload, callbackName));
        else toast("Biometrik tidak tersedia");
    }
    @JavascriptInterface public void requestBiometricLogin() { requestBiometricLogin("window.PribeToBiometricLogin"); }
    @JavascriptInterface public void requestBiometricLogin(String callbackName) {
        if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).requestBiometricPayloadFromWeb(callbackName));
        else toast("Biometrik tidak tersedia");
    }
    @JavascriptInterface public void disableBiometricLogin() { disableBiometricLogin("window.PribeToBiometricDisabled"); }
    @JavascriptInterface public void disableBiometricLogin(String callbackName) {
        // Unlike the other biometric calls, this one gives no toast when the host is not a
        // MainActivity.
        if (activity instanceof MainActivity) main.post(() -> ((MainActivity)activity).disableBiometricLoginFromWeb(callbackName));
    }

    /**
     * Returns non-voucher payloads re-serialised but otherwise unchanged. A voucher gets bitmap
     * rendering unless it explicitly asks for "text", "escpos" or "thermal_text". Missing print
     * options are then defaulted: one feed line, no cut, no logo tone, density 0, scale 2 and
     * "threshold" dithering.
     */
    private String ensureVoucherBitmapPayload(String payload) {
        try {
            JSONObject o = new JSONObject(payload == null ? "{}" : payload);
            if (!"voucher".equalsIgnoreCase(o.optString("type", ""))) return o.toString();
            if (!o.has("render_mode") && !o.has("render")) o.put("render_mode", "bitmap");
            // Example: {"type":"voucher","render":"html"} reads "html" here, and the next line
            // sets render_mode to "bitmap". {"type":"Voucher","render":"text"} keeps "render" and
            // gets no render_mode key.
            String render = o.optString("render_mode", o.optString("render", "bitmap")).trim().toLowerCase();
            if (!"text".equals(render) && !"escpos".equals(render) && !"thermal_text".equals(render)) o.put("render_mode", "bitmap");
            if (!o.has("feed_lines")) o.put("feed_lines", 1);
            // The cut default applies only when neither cut_after nor cut is present.
            if (!o.has("cut_after") && !o.has("cut")) o.put("cut_after", false);
            if (!o.has("logo_tone")) o.put("logo_tone", false);
            if (!o.has("print_density")) o.put("print_density", 0);
            if (!o.has("bitmap_scale")) o.put("bitmap_scale", 2);
            if (!o.has("dither_mode")) o.put("dither_mode", "threshold");
            return o.toString();
        } catch (Exception e) { return payload == null ? "{}" : payload; }
    }

    /**
     * If the payload is not JSON, the fallback carries only type and printer_mode. mode always
     * comes from fixed literals in this class, so the string concatenation stays valid JSON.
     */
    private String forceMode(String payload, String mode) {
        try { JSONObject o = new JSONObject(payload == null ? "{}" : payload); o.put("printer_mode", mode); o.put("type", "modem_label"); return o.toString(); }
        catch (Exception e) { return "{\"type\":\"modem_label\",\"printer_mode\":\"" + mode + "\"}"; }
    }

    /**
     * Posted to the main looper because most callers are worker threads.
     */
    private void toast(String msg) { main.post(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()); }
}
