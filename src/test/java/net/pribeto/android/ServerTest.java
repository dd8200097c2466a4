/*
 * Runs MainActivity against a local tenant server stub to check update offers, manual update
 * checks, device registration and notifications. start() launches the stub with the version it
 * should report and commits its URL, or a given domain, to the domain preference before the
 * activity is built. That way the activity uses the stub from its first request, and stop() closes
 * the stub after each test. The installed version reads V036, so a server version of 37 is newer
 * and 36 is current.
 */
package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private TenantServerStub server;
    private MainActivity activity;

    /**
     * A null domain means the stub's own URL. commit() writes synchronously, so the preference is
     * in place before the activity reads it.
     */
    private PrintBridge start(int serverVersion, String domain) throws Exception {
        server = new TenantServerStub(0, serverVersion);
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit().putString(MainActivity.DOMAIN, domain == null ? server.url() : domain).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return bridge(activity);
    }

    @After public void stop() { server.close(); }

    @Test public void newerVersionOffersDownload() throws Exception {
        start(37, null);
        // await keeps idling the main looper until a dialog shows, for up to 40 seconds.
        await(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Server version 37 appears as V037 in the offer.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("V037"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true);
        // Accepting opens the APK download path on the same server.
        assertEquals(server.url() + "download/pribeto.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void manualCheckSaysCurrentOrTellsTheError() throws Exception {
        // A server version equal to the installed one gives the up-to-date toast.
        assertEquals("Aplikasi sudah versi terbaru (V036)", toastAfter(start(36, null)::checkForUpdates));
        // Points the domain at port 9 on localhost, where the test expects the check to fail.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit().putString(MainActivity.DOMAIN, "http://127.0.0.1:9/").commit();
        // A new bridge with no PrinterManager is enough for an update check, and it reads the
        // domain just committed.
        assertTrue(toastAfter(new PrintBridge(activity, null)::checkForUpdates).startsWith("Cek update gagal: "));
        // Neither the current version nor the failure may raise the update dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test public void deviceRegistersAndNotificationsArriveOnceAndOpenTheirUrl() throws Exception {
        // Fixing ANDROID_ID makes the device_id sent at registration predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
        PrintBridge bridge = start(36, null);
        assertEquals("Perangkat terdaftar untuk notifikasi", toastAfter(bridge::registerNotificationDevice));
        assertEquals("dev-42", server.devices.get(0).getString("device_id"));

        server.addNotification("Voucher habis", "Stok voucher 5K tinggal 3", "https://30.printhub.example/voucher");
        assertEquals("1 notifikasi baru", toastAfter(bridge::refreshNotifications));
        // A second refresh finds nothing new, so one notification is never posted twice.
        assertEquals("0 notifikasi baru", toastAfter(bridge::refreshNotifications));
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Voucher habis", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stok voucher 5K tinggal 3", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // The notification's tap intent, when used to start MainActivity, must load the
        // notification URL instead of the saved domain.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://30.printhub.example/voucher", web(opened).getLastLoadedUrl());
    }
}
