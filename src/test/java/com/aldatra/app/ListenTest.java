package com.aldatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 13 and 14: speech recognition for the page, and the app's settings screen. */
public class ListenTest extends ShellTest {

    /** A phone with a speech service. */
    private void speechService() {
        ComponentName google = new ComponentName("com.google.android.tts", "Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(google);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(google,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** Android's permission dialog, answered. */
    private void answerMic(boolean granted, boolean askAgain) {
        pluginThreadDone();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        if (granted) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.RECORD_AUDIO, askAgain);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
    }

    private SpeechRecognizer lastRecognizer;

    /** The recognizer that the app's latest listen created. */
    private ShadowSpeechRecognizer recognizer() throws Exception {
        waitFor("a new recognizer", () -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != lastRecognizer);
        lastRecognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        return shadowOf(lastRecognizer);
    }

    private static Bundle heard(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    private String listenCall(String id) throws Exception {
        return post("listen", "{\"id\":\"" + id + "\",\"level\":true,\"lang\":\"en-US\",\"maxMs\":5000}");
    }

    private static String errorCode(String callbackId) throws Exception {
        return answer(callbackId).getJSONObject("error").getString("code");
    }

    @Test
    public void pageListensThroughTheSpeechService() throws Exception {
        assertEquals("unsupported", code("listen", "{\"id\":\"q0\"}"));
        speechService();
        assertEquals("[\"share\",\"listen\"]", ok("getInfo", "{}").getJSONArray("features").toString());
        assertEquals("bad_id", code("listen", "{\"id\":\"no spaces\"}"));
        String updates = listen("listenUpdate");

        String q1 = listenCall("q1");
        answerMic(true, false);
        ShadowSpeechRecognizer rec = recognizer();
        Intent asked = rec.getLastRecognizerIntent();
        assertEquals("en-US", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        rec.triggerOnReadyForSpeech(new Bundle());
        rec.triggerOnRmsChanged(4f);
        rec.triggerOnPartialResults(heard("при"));
        rec.triggerOnEndOfSpeech();
        rec.triggerOnResults(heard("привет ", "привет", "превед", " "));
        JSONObject said = answer(q1).getJSONObject("data");
        assertEquals("привет", said.getString("text"));
        assertEquals("[\"превед\"]", said.getJSONArray("alts").toString());
        assertEquals("[{\"id\":\"q1\",\"state\":\"ready\"}, {\"id\":\"q1\",\"level\":0.5}, "
                + "{\"id\":\"q1\",\"partial\":\"при\"}, {\"id\":\"q1\",\"state\":\"end\"}]",
                events(updates).toString());

        String q2 = listenCall("q2");
        rec = recognizer();
        ok("stopListening", "{\"id\":\"q2\"}");
        rec.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals("no_speech", errorCode(q2));

        String q3 = listenCall("q3");
        rec = recognizer();
        ok("cancelListening", "{\"id\":\"q3\"}");
        assertEquals("aborted", errorCode(q3));
        assertTrue(rec.isDestroyed());

        String q4 = listenCall("q4");
        String again = listenCall("q4");
        assertEquals("aborted", errorCode(q4));
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("network", errorCode(again));

        String q5 = listenCall("q5");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals("failed", errorCode(q5));
    }

    @Test
    public void microphoneDeniedAndTheSettingsThatCureIt() throws Exception {
        speechService();
        String once = listenCall("q1");
        answerMic(false, true);
        JSONObject denied = answer(once).getJSONObject("error");
        assertEquals("mic_denied", denied.getString("code"));
        assertFalse(denied.getJSONObject("data").getBoolean("permanent"));

        String forGood = listenCall("q2");
        answerMic(false, false);
        denied = answer(forGood).getJSONObject("error");
        assertTrue(denied.getJSONObject("data").getBoolean("permanent"));

        ok("openAppSettings", "{}");
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.aldatra.app", settings.getDataString());
    }

    @Test
    public void newPageEndsPlaybackAndListening() throws Exception {
        speechService();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ok("setMetadata", "{\"title\":\"Song\"}");
        ok("setPlaybackState", "{\"state\":\"playing\"}");
        String q1 = listenCall("q1");
        recognizer();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), "https://localhost:8443/app/", null);
        idle();
        assertEquals("aborted", errorCode(q1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void speechRules() {
        assertEquals("en", SpeechListener.safeLang("en"));
        assertEquals("rus", SpeechListener.safeLang("rus"));
        assertEquals("en-US", SpeechListener.safeLang("en-US"));
        for (String bad : new String[] {"en_US", "EN", "en-us", "", null, "english"}) {
            assertEquals(bad, "ru-RU", SpeechListener.safeLang(bad));
        }
        assertEquals(20_000, SpeechListener.safeMs(null));
        assertEquals(20_000, SpeechListener.safeMs(Double.NaN));
        assertEquals(3_000, SpeechListener.safeMs(1500.7));
        assertEquals(7_000, SpeechListener.safeMs(7000.9));
        assertEquals(60_000, SpeechListener.safeMs(90_000.0));
        assertEquals(60_000, SpeechListener.safeMs(Double.POSITIVE_INFINITY));
        assertEquals(3_000, SpeechListener.safeMs(Double.NEGATIVE_INFINITY));

        assertEquals(Arrays.asList("a", "b", "c", "d", "e"),
                SpeechListener.texts(heard(" a", "a ", "", null, "b", "c", "d", "e", "f")));
        assertEquals(500, SpeechListener.texts(heard("x".repeat(600))).get(0).length());
        assertEquals(Collections.emptyList(), SpeechListener.texts(new Bundle()));
        assertEquals(Collections.emptyList(), SpeechListener.texts(null));

        assertEquals("network", SpeechListener.codeOf(SpeechRecognizer.ERROR_SERVER_DISCONNECTED));
        assertEquals("mic_busy", SpeechListener.codeOf(SpeechRecognizer.ERROR_RECOGNIZER_BUSY));
        assertEquals("mic_denied", SpeechListener.codeOf(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS));
        assertEquals("lang_unavailable", SpeechListener.codeOf(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE));
        assertEquals("no_speech", SpeechListener.codeOf(SpeechRecognizer.ERROR_SPEECH_TIMEOUT));
        assertEquals("client", SpeechListener.codeOf(SpeechRecognizer.ERROR_CLIENT));
        assertEquals("failed", SpeechListener.codeOf(999));
    }

    @Test
    public void oneSessionAtATime() throws Exception {
        List<String> ends = new ArrayList<>();
        SpeechListener speech = new SpeechListener(activity, new SpeechListener.Callback() {
            @Override public void done(String id, List<String> texts) { ends.add(id + " " + texts); }
            @Override public void fail(String id, String code, String message) { ends.add(id + " " + code); }
            @Override public void update(String id, String text, Double level, String event) { }
        });
        speech.start("a", "ru-RU", true, true, false, "line", 5000);
        speech.start("b", "ru-RU", true, true, false, "command", 5000);
        ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH,
                rec.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        speech.stop("a");
        assertTrue(speech.active());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000 + SpeechListener.GRACE_MS));
        assertEquals(Arrays.asList("a aborted", "b no_speech"), ends);
        assertFalse(speech.active());
    }
}
