package net.pribeto.android;

import android.app.Activity;

public final class RawBtHelper {
    public static boolean isInstalled(Activity a) { return false; }
    public static void openPlayStore(Activity a) {}
    public static void printPng(Activity a, byte[] png) throws Exception { throw new UnsupportedOperationException(); }
}
