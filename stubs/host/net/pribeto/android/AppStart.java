package net.pribeto.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test; plain `mvn test` leaves it out): `mvn -q test -Dtest=AppStart [-Dpribeto.domain=HOST:PORT]`.
 * Does the host's part under Robolectric: saves the domain as the domain dialog does, runs MainActivity
 * through its lifecycle and prints the URL that the WebView loaded and the bridge it carries.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() {
        String domain = System.getProperty("pribeto.domain", "");
        if (!domain.isEmpty()) RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit().putString(MainActivity.DOMAIN, domain).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrintBridge bridge = TestSupport.bridge(activity);
        System.out.println("WebView URL: " + TestSupport.web(activity).getLastLoadedUrl() + "\nBridge PribeToAndroid: getVersion()=" + bridge.getVersion() + ", getBaseDomain()=" + bridge.getBaseDomain());
    }
}
