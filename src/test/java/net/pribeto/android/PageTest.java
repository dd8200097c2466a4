/*
 * Checks the page-facing services of PrintBridge in MainActivity: picking contacts, sending
 * vouchers and biometric login. Results reach the page as JavaScript that the bridge evaluates in
 * the WebView. js() idles the main looper and returns the last evaluated script, so each assertion
 * sees only the newest callback. Contacts come from a stub provider registered under the contacts
 * authority, and biometric outcomes are simulated with Robolectric's biometric shadows.
 */
package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private MainActivity activity;
    private ShadowWebView web;
    private PrintBridge bridge;

    @Before public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = web(activity);
        bridge = bridge(activity);
    }

    /**
     * Idles first so that any script queued on the main looper has been evaluated; only the last
     * script is kept, and earlier ones are lost.
     */
    private String js() { ShadowLooper.idleMainLooper(); return web.getLastEvaluatedJavascript(); }

    @Test public void pickedContactReachesTheCallbackAndCancelCallsBackNull() {
        // Registering the stub under ContactsContract.AUTHORITY makes it answer queries on the URI
        // that add() returns for the new row.
        ContactsProviderStub contacts = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Uri budi = contacts.add("Budi", "0812-3456-789");
        bridge.chooseVoucherContact();
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The pick targets phone data rows, so the returned URI carries both a display name and a
        // number.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(budi));
        // The JSON result is wrapped in a typeof guard, so a page that does not define
        // PribeToVoucherContactPicked gets no error.
        assertEquals("if(typeof window.PribeToVoucherContactPicked==='function')window.PribeToVoucherContactPicked({\"name\":\"Budi\",\"phone\":\"0812-3456-789\"});", js());

        bridge.pickContact("window.cb");
        ShadowLooper.idleMainLooper();
        // A cancelled pick with no data intent must still call the page back, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(js().endsWith("window.cb(null);"));
    }

    @Test public void voucherGoesToWhatsAppOrTheShareSheet() {
        bridge.sendVoucherToNumber("0812-3456-789", "Kode: ABC");
        bridge.shareVoucher("Kode: XYZ");
        ShadowLooper.idleMainLooper();
        // Intents come out most recent first, so the share chooser from the second call is read
        // before the chat link.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, and the voucher text is on
        // that inner intent.
        assertEquals("Kode: XYZ", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Uri chat = shadowOf(activity).getNextStartedActivity().getData();
        // The number is reduced to digits with the leading 0 replaced by 62: 0812-3456-789 becomes
        // 08123456789 and then 628123456789. The voucher text travels in the text query parameter.
        assertEquals("https://wa.me/628123456789", chat.buildUpon().clearQuery().toString());
        assertEquals("Kode: ABC", chat.getQueryParameter("text"));
    }

    @Test public void biometricLoginSavesReturnsAndForgetsThePayload() {
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertTrue(bridge.isBiometricSupported());
        // The payload is stored only once the prompt succeeds, and the page callback then receives
        // true.
        bridge.enableBiometricLogin("{\"user\":\"kasir1\"}", "window.saved");
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(js().endsWith("window.saved(true);"));
        assertTrue(bridge.isBiometricLoginEnabled());

        bridge.requestBiometricLogin("window.login");
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The stored JSON comes back as a JavaScript string literal with its quotes escaped, not
        // as an object.
        assertTrue(js().endsWith("window.login(\"{\\\"user\\\":\\\"kasir1\\\"}\");"));
        bridge.requestBiometricLogin("window.login");
        ShadowLooper.idleMainLooper();
        // A lockout error gives the page null instead of the payload.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Terkunci");
        assertTrue(js().endsWith("window.login(null);"));

        // Disabling needs no prompt: the callback gets true at once, and the saved login is gone.
        bridge.disableBiometricLogin("window.off");
        assertTrue(js().endsWith("window.off(true);"));
        assertFalse(bridge.isBiometricLoginEnabled());
    }

}
