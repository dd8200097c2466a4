/*
 * Hosts the tenant's web app in one WebView with JavaScript and DOM storage on, and gives pages a
 * PrintBridge object named PribeToAndroid. The page to open comes from a "url" intent extra, then
 * the saved domain, then a bundled default. One SharedPreferences file holds the domain, the last
 * notification id and the biometric payload. Update checks, device registration and notification
 * polling run on plain threads through http(), and their results return to the UI thread by
 * runOnUiThread. Answers for the page, such as a picked contact or a biometric outcome, go through
 * callback(), which calls a named JavaScript function with a JSON value.
 */
package net.pribeto.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MainActivity extends Activity {
    /**
     * PREFS names the preferences file and the other three are keys in it. They are
     * package-private, so other classes in the package can use the same names.
     */
    static final String PREFS = "pribeto_app", DOMAIN = "domain", LAST_NOTIFICATION = "last_notification", BIOMETRIC_PAYLOAD = "biometric_payload";
    /**
     * Request code that onActivityResult checks, so results from any other activity are ignored.
     */
    private static final int PICK_CONTACT = 51;
    /**
     * Name of the page function that gets the next picked contact. Each pick overwrites it, so
     * only the latest request is answered.
     */
    private String contactCallback;
    private SharedPreferences prefs;
    private WebView webView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        WebView.enableSlowWholeDocumentDraw(); // before the first WebView, so HtmlBitmapRenderer draws whole receipts
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Page scripts reach the bridge as window.PribeToAndroid. The bridge is given this
        // activity and a new PrinterManager.
        webView.addJavascriptInterface(new PrintBridge(this, new PrinterManager(this)), "PribeToAndroid");
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        // A non-empty "url" extra, such as the one a notification tap from showLocalNotification
        // carries, wins over the home page.
        webView.loadUrl(url != null && !url.isEmpty() ? url : homeUrl());
        // Silent check: failures are dropped and "up to date" is not shown.
        checkForUpdates(false);
    }

    private String homeUrl() {
        String domain = prefs.getString(DOMAIN, "");
        // With no saved domain it opens the bundled default URL. Otherwise it loads the saved
        // domain after HtmlBitmapRenderer.normalizeBaseUrl.
        return domain.isEmpty() ? getString(R.string.default_pribeto_url) : HtmlBitmapRenderer.normalizeBaseUrl(domain);
    }

    /**
     * Unlike homeUrl, this falls back to BuildConfig.BASE_DOMAIN when nothing is saved. http()
     * builds every request URL from this value.
     */
    String getBaseDomainForWeb() { return prefs.getString(DOMAIN, BuildConfig.BASE_DOMAIN); }

    void openDomainSettings() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("contoh: toko.printhub.example");
        new AlertDialog.Builder(this).setTitle("Domain PribeTo").setMessage("Domain sekarang: " + getBaseDomainForWeb()).setView(input)
            .setPositiveButton("Simpan", (d, w) -> {
                String domain = input.getText().toString().trim();
                // Input that is blank after trimming is refused, and the stored domain stays as it
                // was.
                if (domain.isEmpty()) { toast("Domain wajib diisi"); return; }
                prefs.edit().putString(DOMAIN, domain).apply();
                // Reloading home at once makes the page and later http() calls both use the new
                // domain.
                webView.loadUrl(homeUrl());
            }).setNegativeButton("Batal", null).show();
    }

    void openApkSettings() { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))); }

    void requestAppPermissions() {
        List<String> perms = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { perms.add(Manifest.permission.BLUETOOTH_CONNECT); perms.add(Manifest.permission.BLUETOOTH_SCAN); }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.POST_NOTIFICATIONS);
        // Before Android 12 and 13 the list stays empty, so no request is made.
        if (!perms.isEmpty()) requestPermissions(perms.toArray(new String[0]), 42);
    }

    void confirmResetApk() {
        new AlertDialog.Builder(this).setTitle("Reset aplikasi?").setMessage("Pengaturan, cookie, penyimpanan web dan cache akan dihapus.")
            .setPositiveButton("Reset", (d, w) -> {
                prefs.edit().clear().apply();
                // Also clears the "pribeto_printer" file that PrinterManager uses, so the saved
                // printer is forgotten along with the domain, notification id and biometric
                // payload.
                getSharedPreferences("pribeto_printer", MODE_PRIVATE).edit().clear().apply();
                CookieManager.getInstance().removeAllCookies(null);
                WebStorage.getInstance().deleteAllData();
                webView.clearCache(true);
                // After the clear there is no saved domain, so this loads the bundled default URL.
                webView.loadUrl(homeUrl());
            }).setNegativeButton("Batal", null).show();
    }

    void openSystemPrintDialog() {
        String name = getString(R.string.app_name);
        ((PrintManager) getSystemService(PRINT_SERVICE)).print(name, webView.createPrintDocumentAdapter(name), null);
    }

    /**
     * Posts to the UI thread, so background jobs can call it.
     */
    private void toast(String message) { runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()); }

    /**
     * Also runs at first start, since onResume follows onCreate. Errors are not shown.
     */
    @Override protected void onResume() { super.onResume(); pollNotificationsNative(false); }

    /**
     * Like Runnable but may throw checked exceptions, so jobs can call http() directly.
     */
    private interface Job { void run() throws Exception; }

    /** Jalankan di luar main thread; galat hanya ditampilkan kalau report. */
    private void background(boolean report, String failure, Job job) {
        // Each job gets its own thread. With report false an exception is swallowed. Otherwise the
        // toast reads the failure prefix followed by the exception message.
        new Thread(() -> { try { job.run(); } catch (Exception e) { if (report) toast(failure + e.getMessage()); } }).start();
    }

    /** JSON lewat HTTP ke base URL tenant. */
    private JSONObject http(String method, String path, JSONObject body) throws Exception {
        // The path is appended as given, with no separator added here, to the normalized base
        // domain.
        HttpURLConnection c = (HttpURLConnection) new URL(HtmlBitmapRenderer.normalizeBaseUrl(getBaseDomainForWeb()) + path).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        // Any status of 300 or above, redirects included, becomes an IOException such as "HTTP
        // 404".
        if (c.getResponseCode() >= 300) throw new IOException("HTTP " + c.getResponseCode());
        // The "\A" delimiter returns the whole body as one token. An empty body parses as "{}".
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) { return new JSONObject(in.hasNext() ? in.next() : "{}"); }
    }

    private String deviceId() { return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); }

    void checkForUpdates(boolean manual) {
        background(manual, "Cek update gagal: ", () -> {
            // Reads version_code, version_name and apk_url. If version_code is missing, optInt
            // gives 0, so no dialog is shown.
            JSONObject v = http("GET", "api/android/version?tenant=" + BuildConfig.TENANT_ID, null);
            runOnUiThread(() -> {
                // Offers the download only when the server's code is higher than this build's.
                // Otherwise only a manual check says the app is current.
                if (v.optInt("version_code") > BuildConfig.VERSION_CODE) new AlertDialog.Builder(this).setTitle("Update tersedia")
                    .setMessage("Versi baru " + v.optString("version_name") + " tersedia (sekarang " + BuildConfig.VERSION_NAME + ").")
                    .setPositiveButton("Download", (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(v.optString("apk_url")))))
                    .setNegativeButton("Nanti", null).show();
                else if (manual) toast("Aplikasi sudah versi terbaru (" + BuildConfig.VERSION_NAME + ")");
            });
        });
    }

    void registerNotificationDevice() {
        background(true, "Registrasi notifikasi gagal: ", () -> {
            // Sends the ANDROID_ID, tenant id and build version code. Failures are always
            // reported.
            http("POST", "api/android/devices", new JSONObject().put("device_id", deviceId()).put("tenant_id", BuildConfig.TENANT_ID).put("version_code", BuildConfig.VERSION_CODE));
            toast("Perangkat terdaftar untuk notifikasi");
        });
    }

    void pollNotificationsNative(boolean manual) {
        background(manual, "Cek notifikasi gagal: ", () -> {
            int fresh = 0;
            // Locking the interned constant makes overlapping polls, from onResume and a manual
            // check, run one at a time. Without it, both could show the same notification.
            synchronized (LAST_NOTIFICATION) {
                // Asks only for ids after the stored one, or 0 when none is stored. A missing
                // "notifications" array gives null, and the loop does nothing.
                JSONArray list = http("GET", "api/android/notifications?device_id=" + Uri.encode(deviceId()) + "&after=" + prefs.getLong(LAST_NOTIFICATION, 0), null).optJSONArray("notifications");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject n = list.getJSONObject(i);
                    // Re-reads the stored id for each item. For example, with stored 5 and ids 6,
                    // 4, 7, it shows 6, skips 4 because 4 ≤ 6, shows 7 and stores 7.
                    if (n.optLong("id") <= prefs.getLong(LAST_NOTIFICATION, 0)) continue;
                    showLocalNotification(n.optString("title"), n.optString("message"), n.optString("url"));
                    // apply writes in the background but updates the in-memory value at once, so
                    // the next check sees the new id.
                    prefs.edit().putLong(LAST_NOTIFICATION, n.optLong("id")).apply();
                    fresh++;
                }
            }
            // Only manual polls report the count.
            if (manual) toast(fresh + " notifikasi baru");
        });
    }

    void showLocalNotification(String title, String message, String url) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Runs on every call. Re-creating a channel with an existing id does not reset an
        // importance the user has changed.
        nm.createNotificationChannel(new NotificationChannel("pribeto", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // Uses the low 28 bits of the current milliseconds as both notification id and request
        // code. Each notification keeps its own url extra, but two created in the same millisecond
        // share an id.
        int id = (int) (System.currentTimeMillis() & 0xFFFFFFF);
        PendingIntent tap = PendingIntent.getActivity(this, id, new Intent(this, MainActivity.class).putExtra("url", url), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(id, new Notification.Builder(this, "pribeto").setSmallIcon(R.drawable.pribeto_logo).setColor(getColor(R.color.pribeto_primary))
            .setContentTitle(title).setContentText(message).setContentIntent(tap).setAutoCancel(true).build());
    }
    /** Panggil fungsi JavaScript halaman (kalau ada) dengan nilai ber-JSON. */
    private void callback(String name, Object value) {
        // A null or blank name means the page asked for no answer.
        if (name == null || name.trim().isEmpty()) return;
        // Strings are JSON-quoted and null becomes null. Other values use toString, so true
        // becomes true and a JSONObject becomes its JSON text.
        String json = value == null ? "null" : value instanceof String ? JSONObject.quote((String) value) : value.toString();
        // The name is inserted into the script as is. The function is called only if the page
        // defines it, for example if(typeof onPick==='function')onPick({...});
        runOnUiThread(() -> webView.evaluateJavascript("if(typeof " + name + "==='function')" + name + "(" + json + ");", null));
    }

    void pickPhoneContactFromWeb(String callback) {
        contactCallback = callback;
        // Picks from phone-number rows, so the result URI points at a single number row.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_CONTACT) return;
        JSONObject picked = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (Cursor c = getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                // Column 0 is the display name and column 1 the number, in projection order.
                if (c != null && c.moveToFirst()) picked = new JSONObject().put("name", c.getString(0)).put("phone", c.getString(1));
            } catch (Exception ignored) {}
        }
        // Always answers, with null when the pick is cancelled, returns no data, matches no row or
        // the query fails.
        callback(contactCallback, picked);
    }

    /** Nomor ada: chat WhatsApp (0 di depan jadi 62); kosong: lembar bagikan sistem. */
    void shareVoucherToNumber(String number, String message) {
        // Strips every non-digit. A null number becomes empty, and so does a null message.
        String digits = number == null ? "" : number.replaceAll("\\D", ""), text = message == null ? "" : message;
        // For example, "0812-3456" becomes "08123456" and then "628123456". "+62 812" becomes
        // "62812" and is left as it is.
        if (digits.startsWith("0")) digits = "62" + digits.substring(1);
        // With no digits left, it opens the system share sheet with the text instead of WhatsApp.
        if (digits.isEmpty()) startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Bagikan voucher"));
        else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + digits + "?text=" + Uri.encode(text))));
    }

    boolean isBiometricSupported() {
        // BiometricManager.Authenticators needs Android 11, so older devices always report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && getSystemService(BiometricManager.class).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private interface Done { void accept(boolean ok); }

    private void authenticate(String title, Done done) {
        // Unsupported devices answer false at once, with no prompt.
        if (!isBiometricSupported()) { done.accept(false); return; }
        // The negative button and onAuthenticationError (which includes cancelling) both give
        // false. A rejected attempt is not handled, so the prompt stays open. Callbacks run on the
        // main thread.
        new BiometricPrompt.Builder(this).setTitle(title).setNegativeButton("Batal", getMainExecutor(), (d, w) -> done.accept(false)).build()
            .authenticate(new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { done.accept(true); }
                @Override public void onAuthenticationError(int code, CharSequence message) { done.accept(false); }
            });
    }

    /**
     * Counts as enabled when the key exists, even if the stored payload is empty.
     */
    boolean isBiometricLoginEnabled() { return prefs.contains(BIOMETRIC_PAYLOAD); }

    void setBiometricPayloadFromWeb(String payload, String callback) {
        authenticate("Aktifkan login biometrik", ok -> {
            // Stores only after a successful prompt, with a null payload stored as "". The page
            // gets true or false.
            if (ok) prefs.edit().putString(BIOMETRIC_PAYLOAD, payload == null ? "" : payload).apply();
            callback(callback, ok);
        });
    }

    void requestBiometricPayloadFromWeb(String callback) {
        // With nothing stored it answers null without prompting.
        if (!isBiometricLoginEnabled()) { callback(callback, null); return; }
        authenticate("Login biometrik", ok -> callback(callback, ok ? prefs.getString(BIOMETRIC_PAYLOAD, null) : null));
    }

    void disableBiometricLoginFromWeb(String callback) {
        // Removal needs no biometric check, and the page always gets true.
        prefs.edit().remove(BIOMETRIC_PAYLOAD).apply();
        callback(callback, true);
    }
}
