package net.pribeto.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    static final String PREFS = "pribeto_app", DOMAIN = "domain";
    private SharedPreferences prefs;
    private WebView webView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PrintBridge(this, new PrinterManager(this)), "PribeToAndroid");
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null && !url.isEmpty() ? url : homeUrl());
        checkForUpdates(false);
    }

    private String homeUrl() {
        String domain = prefs.getString(DOMAIN, "");
        return domain.isEmpty() ? getString(R.string.default_pribeto_url) : HtmlBitmapRenderer.normalizeBaseUrl(domain);
    }

    String getBaseDomainForWeb() { return prefs.getString(DOMAIN, BuildConfig.BASE_DOMAIN); }

    void openDomainSettings() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("contoh: toko.printhub.example");
        new AlertDialog.Builder(this).setTitle("Domain PribeTo").setMessage("Domain sekarang: " + getBaseDomainForWeb()).setView(input)
            .setPositiveButton("Simpan", (d, w) -> {
                String domain = input.getText().toString().trim();
                if (domain.isEmpty()) { toast("Domain wajib diisi"); return; }
                prefs.edit().putString(DOMAIN, domain).apply();
                webView.loadUrl(homeUrl());
            }).setNegativeButton("Batal", null).show();
    }

    void openApkSettings() { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))); }

    void requestAppPermissions() {
        List<String> perms = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { perms.add(Manifest.permission.BLUETOOTH_CONNECT); perms.add(Manifest.permission.BLUETOOTH_SCAN); }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!perms.isEmpty()) requestPermissions(perms.toArray(new String[0]), 42);
    }

    void confirmResetApk() {
        new AlertDialog.Builder(this).setTitle("Reset aplikasi?").setMessage("Pengaturan, cookie, penyimpanan web dan cache akan dihapus.")
            .setPositiveButton("Reset", (d, w) -> {
                prefs.edit().clear().apply();
                getSharedPreferences("pribeto_printer", MODE_PRIVATE).edit().clear().apply();
                CookieManager.getInstance().removeAllCookies(null);
                WebStorage.getInstance().deleteAllData();
                webView.clearCache(true);
                webView.loadUrl(homeUrl());
            }).setNegativeButton("Batal", null).show();
    }

    void openSystemPrintDialog() {
        String name = getString(R.string.app_name);
        ((PrintManager) getSystemService(PRINT_SERVICE)).print(name, webView.createPrintDocumentAdapter(name), null);
    }

    private void toast(String message) { runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()); }

    void checkForUpdates(boolean manual) {}
    void registerNotificationDevice() {}
    void pollNotificationsNative(boolean manual) {}
    void showLocalNotification(String title, String message, String url) {}
    void pickPhoneContactFromWeb(String callback) {}
    void shareVoucherToNumber(String number, String message) {}
    boolean isBiometricSupported() { return false; }
    boolean isBiometricLoginEnabled() { return false; }
    void setBiometricPayloadFromWeb(String payload, String callback) {}
    void requestBiometricPayloadFromWeb(String callback) {}
    void disableBiometricLoginFromWeb(String callback) {}
}
