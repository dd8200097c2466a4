/*
 * Prints PNG images through the RawBT app, found by its package name. isInstalled checks for it,
 * and openPlayStore sends the user to its store page.
 */
package net.pribeto.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/** Cetak gambar lewat aplikasi RawBT (ru.a402d.rawbtprinter). */
public final class RawBtHelper {
    private static final String PACKAGE = "ru.a402d.rawbtprinter";

    private RawBtHelper() {}

    public static boolean isInstalled(Activity activity) {
        // getPackageInfo throws NameNotFoundException when the package is absent, which is
        // reported as false.
        try { activity.getPackageManager().getPackageInfo(PACKAGE, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    public static void openPlayStore(Activity activity) {
        // Tries the market: scheme first. If no app handles it, it opens the same page over https.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE))); }
        catch (ActivityNotFoundException e) { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE))); }
    }

    /** Simpan PNG ke cache lalu kirim ke RawBT sebagai content:// (FileProvider). */
    public static void printPng(Activity activity, byte[] png) throws Exception {
        if (png == null || png.length == 0) throw new IllegalArgumentException("Gambar kosong");
        if (!isInstalled(activity)) throw new IllegalStateException("RawBT belum terpasang");
        // Uses a fixed file name, so each print overwrites the previous image in the cache
        // directory.
        File file = new File(activity.getCacheDir(), "rawbt-print.png");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(png); }
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the cache directory.
        Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".fileprovider", file);
        // setPackage sends the intent only to RawBT. The read flag lets RawBT open the content
        // URI.
        activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage(PACKAGE).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
