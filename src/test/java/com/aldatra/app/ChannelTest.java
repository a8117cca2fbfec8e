package com.aldatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 8, 9 and 10: the channel from the page and from links, and navigation in the page. */
public class ChannelTest extends ShellTest {
    private static final String APP = "https://localhost:8443/app/";

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private String channel() throws Exception {
        return ok("getInfo", "{}").getString("channel");
    }

    /** The WebView asking the bridge whether it may load this URL itself. */
    private boolean overridden(String url) {
        return shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    @Test
    public void pageSetsTheChannel() throws Exception {
        assertEquals("test", ok("setChannel", "{\"channel\":\"test\"}").getString("channel"));
        assertEquals("test", channel());
        assertEquals("main", ok("setChannel", "{\"channel\":\"main\",\"gone\":true}").getString("channel"));
        assertEquals("main", channel());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("bad_channel", code("setChannel", "{\"channel\":\"beta\"}"));
    }

    @Test
    public void goneAnswersOnlyARecentTestLink() throws Exception {
        controller.newIntent(link("shum://app-test"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        ok("setChannel", "{\"channel\":\"main\",\"gone\":true}");
        assertEquals(activity.getString(R.string.channel_gone), ShadowToast.getTextOfLatestToast());
        ok("setChannel", "{\"channel\":\"main\",\"gone\":true}");
        assertEquals(2, ShadowToast.shownToastCount());

        controller.newIntent(link("shum://app-test"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        ok("setChannel", "{\"channel\":\"main\",\"gone\":true}");
        assertEquals(activity.getString(R.string.channel_test_opening), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelLinksAtLaunchAsNewIntentAndInThePage() throws Exception {
        start(link("shum://app-test").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals("main", channel());
        assertNull(ShadowToast.getTextOfLatestToast());

        start(link("shum://app-test"));
        assertEquals("test", channel());
        assertEquals(activity.getString(R.string.channel_test_opening), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getIntent().getData());

        controller.newIntent(link("shum://app"));
        idle();
        assertEquals("main", channel());
        assertEquals(activity.getString(R.string.channel_main), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());

        webView().loadUrl("https://localhost:8443/app-test/");
        assertTrue(overridden("shum://app-test/"));
        idle();
        assertEquals("test", channel());
        assertEquals("https://localhost:8443/app-test/", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(overridden("shum://app"));
        idle();
        assertEquals(APP, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void navigationStaysInTheAppOrGoesToTheBrowser() throws Exception {
        assertFalse(overridden("https://localhost:8443/app/x"));
        assertFalse(overridden("https://localhost:8443/app-test/"));
        assertTrue(overridden("https://localhost:8443/blog"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://localhost:8443/blog", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(browser.getPackage());

        ResolveInfo firefox = new ResolveInfo();
        firefox.activityInfo = new ActivityInfo();
        firefox.activityInfo.packageName = "org.mozilla.firefox";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")).addCategory(Intent.CATEGORY_BROWSABLE), firefox);
        assertTrue(overridden("https://localhost:8443/"));
        assertEquals("org.mozilla.firefox", shadowOf(activity).getNextStartedActivity().getPackage());
        assertTrue(overridden("https://other.example/x"));
        assertEquals("https://other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());

        WebViewClient page = shadowOf(webView()).getWebViewClient();
        webView().loadUrl(activity.getBridge().getErrorUrl());
        assertTrue(overridden("shum://retry"));
        idle();
        assertEquals(APP, shadowOf(webView()).getLastLoadedUrl());
        assertFalse(shadowOf(webView()).wasClearHistoryCalled());
        page.onPageFinished(webView(), APP);
        assertTrue(shadowOf(webView()).wasClearHistoryCalled());

        MainActivity crashed = activity;
        assertTrue(page.onRenderProcessGone(webView(), new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        idle();
        assertNotSame(crashed, controller.get());
    }

    @Test
    public void shellRules() {
        assertEquals(443, ShellRules.port("HTTPS", -1));
        assertEquals(80, ShellRules.port("http", -1));
        assertEquals(-1, ShellRules.port("shum", -1));
        assertEquals(8443, ShellRules.port("https", 8443));

        for (String in : new String[] {"/app", "/app/", "/app/x/y", "/app-test", "/app-test/"}) {
            assertTrue(in, ShellRules.isAppPath(in));
        }
        for (String out : new String[] {"/apps", "/app-test2", "/App/", "/", "", "/x/app", null}) {
            assertFalse(out, ShellRules.isAppPath(out));
        }

        assertTrue(ShellRules.opensOutside("https", "shum.ru", -1, "/blog", "https", "shum.ru", 443));
        assertTrue(ShellRules.opensOutside("HTTPS", "SHUM.ru", 443, null, "https", "shum.ru", -1));
        assertFalse(ShellRules.opensOutside("https", "shum.ru", -1, "/app/x", "https", "shum.ru", -1));
        assertFalse(ShellRules.opensOutside("https", "other.ru", -1, "/blog", "https", "shum.ru", -1));
        assertFalse(ShellRules.opensOutside("http", "shum.ru", -1, "/blog", "https", "shum.ru", -1));
        assertFalse(ShellRules.opensOutside("https", "shum.ru", 8443, "/blog", "https", "shum.ru", -1));
        assertFalse(ShellRules.opensOutside("https", "localhost", -1, "/error.html", "https", "localhost", -1));
        assertTrue(ShellRules.opensOutside("https", "localhost", 8443, "/blog", "https", "localhost", 8443));
        assertFalse(ShellRules.opensOutside("mailto", "shum.ru", -1, "/", "mailto", "shum.ru", -1));
        assertFalse(ShellRules.opensOutside(null, "shum.ru", -1, "/", "https", "shum.ru", -1));

        assertEquals("test", ShellRules.channelLink("SHUM", "App-Test"));
        assertEquals("main", ShellRules.channelLink("shum", "app"));
        assertNull(ShellRules.channelLink("shum", "retry"));
        assertNull(ShellRules.channelLink("https", "app"));
        assertNull(ShellRules.channelLink("shum", null));

        assertTrue(ShellRules.channelJs(true).startsWith("(function(){var mark='test';"));
        assertTrue(ShellRules.channelJs(false).startsWith("(function(){var mark='main';"));
        assertFalse(ShellRules.channelJs(true).contains("%MARK%"));
    }
}
