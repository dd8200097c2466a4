package net.pribeto.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PrinterManager {
    public PrinterManager(Context context) {}
    public String getPrinterProfile() { return "escpos"; }
    public void setPrinterProfile(String profile) {}
    public String getPaper() { return "58"; }
    public void setPaper(String paper) {}
    public void setBluetooth(String profile, String name, String address) {}
    public void setWifi(String profile, String host, int port) {}
    public void clear() {}
    public String status() { return ""; }
    public List<String[]> pairedBluetoothPrinters() { return new ArrayList<>(); }
    public void printTest() throws Exception { throw new UnsupportedOperationException(); }
    public void printSampleBitmap() throws Exception { throw new UnsupportedOperationException(); }
    public void resetPrinter() throws Exception { throw new UnsupportedOperationException(); }
    public void printSampleLabel(String mode) throws Exception { throw new UnsupportedOperationException(); }
    public void printJson(String payload) throws Exception { throw new UnsupportedOperationException(); }
}
