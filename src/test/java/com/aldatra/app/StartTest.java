/*
 * Starts the app as the launcher does and checks two things: that the bridge registered ShumNative
 * and loaded the page's URL, and that getInfo reports the shell's version, platform, WebView,
 * server and install permission.
 */
package com.aldatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1 and 2: the launcher starts the bridge, the page asks getInfo. */
public class StartTest extends ShellTest {

    @Test
    public void launcherStartsTheBridgeOnTheServerUrl() {
        assertNotNull(activity.getBridge().getPlugin("ShumNative"));
        assertNotNull(activity.getBridge().getPlugin("ShumNative").getInstance());
        String url = shadowOf(webView()).getLastLoadedUrl();
        System.out.println("bridge loaded " + url);
        // The bridge loads the app path on the configured server.
        assertEquals("https://localhost:8443/app/", url);
    }

    @Test
    public void getInfoDescribesTheShell() throws Exception {
        JSONObject info = ok("getInfo", "{}");
        System.out.println("getInfo " + info);
        assertEquals(2, info.getInt("api"));
        assertEquals("1.0.0", info.getString("versionName"));
        // Per UpdateInstaller.versionCode, version 1.0.0 maps to 1000000.
        assertEquals(1000000, info.getLong("versionCode"));
        assertEquals(35, info.getInt("sdkInt"));
        // Matches the WebView package version that ShellTest sets before each test.
        assertEquals("126.0.6478.134", info.getString("webView"));
        assertEquals("com.aldatra.app", info.getString("appId"));
        assertFalse(info.getBoolean("dev"));
        assertEquals("https://localhost:8443", info.getString("server"));
        // False because each test starts with installs from the app not allowed.
        assertFalse(info.getBoolean("canInstall"));
        assertEquals("main", info.getString("channel"));
        assertEquals("[\"share\"]", info.getJSONArray("features").toString());
    }
}
