/*
 * Builds the printer settings screen in code and stores the chosen driver profile, paper width and
 * connection through PrinterManager. A vertical LinearLayout inside a ScrollView holds profile and
 * paper spinners, a list of paired Bluetooth devices, WiFi host and port fields, and buttons that
 * save, test, reset or clear the printer. Save and test actions first push the on-screen paper and
 * profile into the manager. Test calls run on background threads and report results by toast. The
 * status line is re-read from PrinterManager after each change.
 */
package net.pribeto.android;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PrinterSettingsActivity extends Activity {
    private PrinterManager manager;
    private Spinner profileSpinner, paperSpinner, bluetoothSpinner;
    private EditText wifiHost, wifiPort;
    private TextView status;
    /**
     * Paired devices as string arrays, index-aligned with bluetoothSpinner only when it lists real
     * devices; placeholder labels have no entry here.
     */
    private final List<String[]> bluetoothDevices = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before the views are built, because the spinners and the status text are
        // initialised from its stored settings.
        manager = new PrinterManager(this);
        requestPerms();

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        root.setBackgroundColor(Color.WHITE);
        scroll.addView(root);

        TextView title = new TextView(this);
        title.setText("Printer Thermal PribeTo " + BuildConfig.VERSION_NAME);
        title.setTextSize(22);
        title.setTextColor(Color.rgb(15,23,42));
        title.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(title);

        status = new TextView(this);
        status.setText(manager.status());
        status.setPadding(0, 12, 0, 18);
        root.addView(status);

        root.addView(label("Jenis/Driver Printer"));
        profileSpinner = new Spinner(this);
        profileSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"ESC/POS Thermal (umum)", "RPP02N / Rongta 58mm", "Marklife P50/P50S BLE", "NIIMBOT B21 BLE"}));
        String profile = manager.getPrinterProfile();
        // Maps the stored profile to a spinner index, which must keep the adapter array's order
        // and match selectedProfile. Any unknown or empty profile selects 0, the generic ESC/POS
        // entry.
        int profileIndex = "rpp02n".equals(profile) ? 1 : "marklife_p50".equals(profile) ? 2 : "niimbot_b21".equals(profile) ? 3 : 0;
        profileSpinner.setSelection(profileIndex);
        root.addView(profileSpinner);

        root.addView(label("Ukuran Kertas"));
        paperSpinner = new Spinner(this);
        paperSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"58", "80"}));
        // Any stored paper other than "80" shows "58".
        paperSpinner.setSelection("80".equals(manager.getPaper()) ? 1 : 0);
        root.addView(paperSpinner);

        root.addView(label("Printer Bluetooth Terpairing"));
        bluetoothSpinner = new Spinner(this);
        root.addView(bluetoothSpinner);

        Button refreshBt = btn("Refresh Bluetooth");
        refreshBt.setOnClickListener(v -> loadBluetooth());
        root.addView(refreshBt);

        Button saveBt = btn("Pakai Bluetooth Ini");
        saveBt.setOnClickListener(v -> saveBluetooth());
        root.addView(saveBt);

        TextView btHint = new TextView(this);
        btHint.setText("RPP02N: voucher/gambar hanya lewat RawBT (V034+). Jangan cetak bitmap langsung — bisa rusak head.");
        btHint.setTextColor(Color.rgb(180, 83, 9));
        btHint.setTextSize(12);
        btHint.setPadding(0, 8, 0, 8);
        root.addView(btHint);

        root.addView(label("Printer WiFi / LAN"));
        wifiHost = input("IP Printer, contoh 192.168.1.50");
        wifiPort = input("Port, default 9100");
        // Prefilled with 9100 rather than read from the stored port.
        wifiPort.setText("9100");
        root.addView(wifiHost);
        root.addView(wifiPort);
        Button wifiBtn = btn("Pakai WiFi/IP Ini");
        wifiBtn.setOnClickListener(v -> saveWifi());
        root.addView(wifiBtn);

        Button print = btn("Test Print Teks");
        // The test, bitmap and reset buttons save the on-screen paper and profile first, so the
        // job uses them even if no save button was pressed. The blocking call then runs on a new
        // thread.
        print.setOnClickListener(v -> new Thread(() -> {
            try {
                manager.setPaper(paperSpinner.getSelectedItem().toString()); manager.setPrinterProfile(selectedProfile());
                manager.printTest(); toast("Test print berhasil");
            } catch (Exception e) { toast("Test print gagal: " + e.getMessage()); }
        }).start());
        root.addView(print);

        Button bitmapPrint = btn("Test Print Bitmap");
        bitmapPrint.setOnClickListener(v -> new Thread(() -> {
            try {
                manager.setPaper(paperSpinner.getSelectedItem().toString()); manager.setPrinterProfile(selectedProfile());
                manager.printSampleBitmap(); toast("Test bitmap berhasil");
            } catch (Exception e) { toast("Test bitmap gagal: " + e.getMessage()); }
        }).start());
        root.addView(bitmapPrint);

        Button resetPrinter = btn("Reset Printer (Pulihkan)");
        resetPrinter.setOnClickListener(v -> new Thread(() -> {
            try {
                manager.setPaper(paperSpinner.getSelectedItem().toString()); manager.setPrinterProfile(selectedProfile());
                manager.resetPrinter(); toast("Reset printer dikirim — cek kertas keluar");
            } catch (Exception e) { toast("Reset gagal: " + e.getMessage()); }
        }).start());
        root.addView(resetPrinter);

        Button clear = btn("Hapus Printer Default");
        // Runs on the UI thread, so the status line updates immediately.
        clear.setOnClickListener(v -> { manager.clear(); refreshStatus(); });
        root.addView(clear);

        Button back = btn("Kembali");
        back.setOnClickListener(v -> finish());
        root.addView(back);

        setContentView(scroll);
        // Runs last because it fills bluetoothSpinner and updates status, both created above.
        // requestPermissions returns before the user answers, so this first load can show the
        // permission placeholder until Refresh Bluetooth is tapped.
        loadBluetooth();
    }

    /**
     * setPadding takes pixels and setTextSize takes sp.
     */
    private TextView label(String s) { TextView t = new TextView(this); t.setText(s); t.setTextColor(Color.rgb(30,64,175)); t.setTextSize(15); t.setPadding(0,20,0,6); return t; }
    private EditText input(String hint) { EditText e = new EditText(this); e.setSingleLine(true); e.setHint(hint); return e; }
    private Button btn(String text) { Button b = new Button(this); b.setText(text); b.setAllCaps(false); return b; }

    /**
     * Rebuilds the list from scratch. With no adapter, or on API 31+ without a BLUETOOTH_CONNECT
     * grant, the spinner shows a single placeholder and bluetoothDevices stays empty. Otherwise
     * each paired printer appears as its first and second strings joined by " / ", in
     * bluetoothDevices order.
     */
    private void loadBluetooth() {
        bluetoothDevices.clear();
        List<String> labels = new ArrayList<>();
        if (BluetoothAdapter.getDefaultAdapter() == null) labels.add("Bluetooth tidak tersedia");
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) labels.add("Izin Bluetooth belum diberikan");
        else {
            bluetoothDevices.addAll(manager.pairedBluetoothPrinters());
            if (bluetoothDevices.isEmpty()) labels.add("Belum ada printer terpairing");
            for (String[] d : bluetoothDevices) labels.add(d[0] + " / " + d[1]);
        }
        bluetoothSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        refreshStatus();
    }

    private void saveBluetooth() {
        int pos = bluetoothSpinner.getSelectedItemPosition();
        // Checked against bluetoothDevices rather than the spinner, so a placeholder at position 0
        // with no devices is rejected, and so is no selection (-1).
        if (pos < 0 || pos >= bluetoothDevices.size()) { toast("Pilih printer Bluetooth dulu"); return; }
        String[] d = bluetoothDevices.get(pos);
        manager.setPaper(paperSpinner.getSelectedItem().toString()); manager.setBluetooth(selectedProfile(), d[0], d[1]);
        refreshStatus(); toast("Printer Bluetooth disimpan");
    }

    private void saveWifi() {
        String host = wifiHost.getText().toString().trim();
        if (host.isEmpty()) { toast("IP printer wajib diisi"); return; }
        // Empty or non-numeric port text keeps 9100: "abc" saves port 9100. A parsed number is
        // saved as typed.
        int port = 9100; try { port = Integer.parseInt(wifiPort.getText().toString().trim()); } catch (Exception ignored) {}
        manager.setPaper(paperSpinner.getSelectedItem().toString()); manager.setWifi(selectedProfile(), host, port);
        refreshStatus(); toast("Printer WiFi/IP disimpan");
    }

    private void refreshStatus() { status.setText(manager.status()); }
    /**
     * Inverse of the index mapping in onCreate; a null spinner or no selection (-1) falls back to
     * "escpos".
     */
    private String selectedProfile() {
        int pos = profileSpinner == null ? 0 : profileSpinner.getSelectedItemPosition();
        if (pos == 1) return "rpp02n";
        if (pos == 2) return "marklife_p50";
        if (pos == 3) return "niimbot_b21";
        return "escpos";
    }

    /**
     * Posted with runOnUiThread because the test buttons call it from worker threads.
     */
    private void toast(String m) { runOnUiThread(() -> Toast.makeText(this, m, Toast.LENGTH_LONG).show()); }

    /**
     * Asks only on API 31+ and only when BLUETOOTH_CONNECT is missing, and then requests both scan
     * and connect together. The answer arrives later, and loadBluetooth re-checks the grant each
     * time it runs.
     */
    private void requestPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 41);
    }
}
