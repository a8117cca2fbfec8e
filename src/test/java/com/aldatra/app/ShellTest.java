package com.aldatra.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShumServer;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as the launcher does, playing only the phone's part (a WebView package, the
 * service-worker controller), and calls ShumNative as the page's Capacitor JS does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShellTest.ServiceWorkers.class, ShellTest.PageWebView.class})
public abstract class ShellTest {

    /** The phone's service-worker controller, which Robolectric has no WebView provider for. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public android.webkit.ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }
                @Override public void setServiceWorkerClient(android.webkit.ServiceWorkerClient client) {
                }
            };
        }
    }

    /** The page: keeps every script the bridge runs in it. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }

        /** Each page asked about has loaded whole. */
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** The folder that the stand-in for Shum's server serves at server.url's origin. */
    protected static Path site() throws Exception {
        Path folder = Paths.get("target", "site");
        Files.createDirectories(folder);
        try {
            ShumServer.start(folder, 8443, Paths.get("target", "localhost.p12"));
        } catch (BindException alreadyServing) {
            // started by an earlier test class of this run
        }
        return folder;
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int nextId;

    /** On a phone the process starts anew; here per-process caches would keep the last test's app. */
    private static void forgetProcess() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(MediaHub.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaService.class, "current", null);
    }

    @Before
    public void startApp() {
        forgetProcess();
        PageWebView.scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "126.0.6478.134";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // a new phone: installs from this app not yet allowed
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts MainActivity with this intent, as Android does for the launcher or a link. */
    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a call as the page does; returns its callback id. */
    protected String post(String method, String options) throws Exception {
        String id = "cb" + (++nextId);
        JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "ShumNative")
                .put("methodName", method).put("options", new JSONObject(options));
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return id;
    }

    /** Waits until the bridge's plugin thread has run the calls posted so far. */
    protected void pluginThreadDone() {
        Handler plugins = ReflectionHelpers.getField(activity.getBridge(), "taskHandler");
        shadowOf(plugins.getLooper()).idle();
    }

    /** Runs the main thread until this holds, for at most about five seconds. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(5);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    /** The answers that reached the page for this callback id, oldest first. */
    protected static List<JSONObject> answers(String id) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (PageWebView.scripts) {
            for (String s : PageWebView.scripts) {
                if (!s.startsWith("window.Capacitor.fromNative(")) continue;
                try {
                    JSONObject m = new JSONObject(s.substring(28, s.length() - 1));
                    if (id.equals(m.getString("callbackId"))) out.add(m);
                } catch (JSONException e) {
                    throw new AssertionError(s, e);
                }
            }
        }
        return out;
    }

    /** Waits for the answer to this callback id, running the main thread meanwhile. */
    protected static JSONObject answer(String id) throws Exception {
        waitFor("the answer to " + id, () -> !answers(id).isEmpty());
        return answers(id).get(0);
    }

    /** A page call and its answer: {success, data} or {success:false, error:{code, message}}. */
    protected JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** The data of a call that must succeed. */
    protected JSONObject ok(String method, String options) throws Exception {
        JSONObject a = call(method, options);
        if (!a.getBoolean("success")) throw new AssertionError(method + ": " + a);
        return a.optJSONObject("data") != null ? a.getJSONObject("data") : new JSONObject();
    }

    /** The error code of a call that must fail. */
    protected String code(String method, String options) throws Exception {
        JSONObject a = call(method, options);
        if (a.getBoolean("success")) throw new AssertionError(method + " succeeded: " + a);
        return a.getJSONObject("error").getString("code");
    }

    /** Waits for the next activity the app starts (a picker, a chooser, a screen). */
    protected Intent started() throws Exception {
        pluginThreadDone();
        Intent[] next = new Intent[1];
        waitFor("an activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Subscribes as the page's addListener does; returns the id its events come back under. */
    protected String listen(String event) throws Exception {
        String id = post("addListener", "{\"eventName\":\"" + event + "\"}");
        pluginThreadDone();
        return id;
    }

    /** The event data that reached the page under this listener id. */
    protected static List<JSONObject> events(String id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : answers(id)) out.add(m.optJSONObject("data"));
        return out;
    }
}
