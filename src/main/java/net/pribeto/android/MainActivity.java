package net.pribeto.android;

import android.app.Activity;

public class MainActivity extends Activity {
    void openApkSettings() {}
    void openDomainSettings() {}
    void requestAppPermissions() {}
    void confirmResetApk() {}
    void checkForUpdates(boolean manual) {}
    void registerNotificationDevice() {}
    void pollNotificationsNative(boolean manual) {}
    void showLocalNotification(String title, String message, String url) {}
    String getBaseDomainForWeb() { return ""; }
    void openSystemPrintDialog() {}
    void pickPhoneContactFromWeb(String callback) {}
    void shareVoucherToNumber(String number, String message) {}
    boolean isBiometricSupported() { return false; }
    boolean isBiometricLoginEnabled() { return false; }
    void setBiometricPayloadFromWeb(String payload, String callback) {}
    void requestBiometricPayloadFromWeb(String callback) {}
    void disableBiometricLoginFromWeb(String callback) {}
}
