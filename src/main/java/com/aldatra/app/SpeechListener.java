/*
 * Runs one speech recognition session at a time on the platform SpeechRecognizer and reports its
 * progress and outcome to a Callback. start() creates the recognizer, sends the recognize intent
 * and posts a timeout. stop() asks the recognizer to finish and posts a grace timer. The
 * RecognitionListener methods stream events and end the session through finishOk or finishError.
 * Both clear id before releasing and notifying, so each session gets at most one done or fail, and
 * later listener calls for it are ignored.
 */
package com.aldatra.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Нативный распознаватель речи на SpeechRecognizer.
 * Одна сессия за раз: новый start() прерывает прошлую.
 */
final class SpeechListener implements RecognitionListener {

    /**
     * In the shown update calls, exactly one of text, level and event is non-null.
     */
    interface Callback {
        /** Финал: кандидаты распознавания. */
        void done(String id, List<String> texts);
        /** Ошибка/отмена. code — стабильный ключ, см. codeOf(). */
        void fail(String id, String code, String message);
        /** Частичный хвост / уровень 0..1 (round(v*100)/100) / событие:
         *  ready | speech | end. */
        void update(String id, String text, Double level, String event);
    }

    // ─── длительность слушания ───
    static final long DEFAULT_MS = 20_000;
    /**
     * safeMs applies MIN_MS and MAX_MS; start() uses its timeoutMs exactly as passed.
     */
    static final long MIN_MS = 3_000;
    static final long MAX_MS = 60_000;
    /** Сколько ждём финальный результат после остановки, затем give-up. */
    static final long GRACE_MS = 4_000;
    /** Шаг отправки уровня: батч в onRmsChanged, не поток событий. */
    private static final long LEVEL_EVERY_MS = 66; // ~15 Гц
    /**
     * Used both as the EXTRA_MAX_RESULTS request and as the cap in texts(), so the recognizer is
     * never asked for more candidates than texts() keeps.
     */
    static final int MAX_RESULTS = 5;

    /**
     * Accepts two or three lowercase letters, optionally followed by a hyphen and two uppercase
     * letters: "ru-RU" and "de" match, "ru_RU" and "RU" do not.
     */
    private static final Pattern LANG =
            Pattern.compile("^[a-z]{2,3}(-[A-Z]{2})?$");

    static boolean available(Context ctx) {
        // A RuntimeException from the availability check is reported as not available.
        try { return SpeechRecognizer.isRecognitionAvailable(ctx); }
        catch (RuntimeException e) { return false; } // cross-process binder
    }

    /** «xx», «xxx», «xx-YY». Иначе — дефолт. */
    static String safeLang(String l) {
        return (l != null && LANG.matcher(l).matches()) ? l : "ru-RU";
    }

    /** Кап длительности слушания 3–60с (null/NaN → дефолт). */
    static long safeMs(Double ms) {
        if (ms == null || ms.isNaN()) return DEFAULT_MS;
        // longValue truncates, and the result is clamped: 1500.0 gives 3000, 12345.9 gives 12345,
        // 90000.0 gives 60000, and positive infinity becomes Long.MAX_VALUE and then 60000.
        return Math.max(MIN_MS, Math.min(MAX_MS, ms.longValue()));
    }

    private final Context ctx;
    private final Callback cb;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both runnables are kept in fields so removeCallbacks gets the same instances that were
     * posted; a new lambda would not match and would not be removed.
     */
    private final Runnable timeUp = this::timeUp;
    private final Runnable giveUp = () -> finishError("no_speech",
            "Ничего не услышали — скажите ещё раз");

    // состояние сессии — только на main-потоке
    private String id;
    private SpeechRecognizer rec;
    private boolean wantLevel;
    private long lastLevel;
    /**
     * Set in onBeginningOfSpeech; together with stopping it decides how onError treats
     * ERROR_CLIENT.
     */
    private boolean heard; // было начало речи — иначе client = ложный
    private boolean stopping;

    SpeechListener(Context ctx, Callback cb) {
        this.ctx = ctx.getApplicationContext();
        this.cb = cb;
    }

    boolean active() { return id != null; }

    /** Стартует сессию. */
    void start(String sessionId, String lang, boolean offline, boolean partial,
               boolean wantLevel, String mode, long timeoutMs) {
        // An earlier session ends with fail "aborted", and its recognizer is released before the
        // new id replaces it.
        if (id != null) {
            // Не глотаем тихо — уступаем новому старту.
            finishError("aborted", "Остановлено: началось новое прослушивание");
        }
        id = sessionId;
        this.wantLevel = wantLevel;
        heard = false;
        stopping = false;
        lastLevel = 0;
        try {
            // If creating or starting the recognizer throws, the session ends as "unsupported" and
            // no timeout is posted.
            rec = SpeechRecognizer.createSpeechRecognizer(ctx);
            rec.setRecognitionListener(this);
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Only mode "command" selects the web search model; any other value, including null,
            // selects free form.
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    "command".equals(mode)
                            ? RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH
                            : RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // lang goes into the intent as given; safeLang is not applied here.
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partial);
            i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offline);
            i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());
            rec.startListening(i);
        } catch (RuntimeException e) {
            finishError("unsupported", "Распознавание речи не запустилось: "
                    + e.getMessage());
            return;
        }
        // When the timeout fires, timeUp calls stop with the current id, which asks for a result
        // rather than discarding speech.
        main.postDelayed(timeUp, timeoutMs);
    }

    /** Мягкая остановка: дослушать сказанное. id — страховка от гонки с
     *  автотаймаутом: чужой id тихо игнорируется. */
    void stop(String sessionId) {
        if (id == null) return;
        // A null or empty sessionId matches whatever session is active.
        if (sessionId != null && !sessionId.isEmpty() && !sessionId.equals(id)) return;
        // The timeout is removed so it cannot call stop a second time, and stopping makes a later
        // ERROR_CLIENT count as no_speech.
        main.removeCallbacks(timeUp);
        stopping = true;
        // If stopListening throws, the session ends at once as no_speech and no grace timer is
        // posted.
        try { rec.stopListening(); }
        catch (RuntimeException ignored) { finishError("no_speech",
                "Ничего не услышали — скажите ещё раз"); return; }
        // Removing before posting means repeated stop calls restart the GRACE_MS wait instead of
        // stacking timers.
        main.removeCallbacks(giveUp);
        main.postDelayed(giveUp, GRACE_MS);
    }

    /** Немедленно, без попытки результата. id как в stop(). */
    void cancel(String sessionId) {
        if (id == null) return;
        if (sessionId != null && !sessionId.isEmpty() && !sessionId.equals(id)) return;
        finishError("aborted", "Остановлено");
    }

    /** onDestroy плагина. */
    void destroy() {
        // With no active session, release still clears any pending timers and a leftover
        // recognizer.
        if (id != null) finishError("aborted", "Остановлено");
        else release();
    }

    private void timeUp() { stop(id); }

    /**
     * rec is nulled first, and cancel and destroy are wrapped separately, so a throw from cancel
     * still lets destroy run.
     */
    private void release() {
        main.removeCallbacks(timeUp);
        main.removeCallbacks(giveUp);
        SpeechRecognizer r = rec;
        rec = null;
        if (r != null) {
            try { r.cancel(); } catch (RuntimeException ignored) {}
            try { r.destroy(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Because id is cleared before the callback, a start() called from inside fail begins cleanly
     * instead of aborting, and any later listener events see no session.
     */
    private void finishError(String code, String message) {
        String sid = id;
        id = null;
        release();
        if (sid != null) cb.fail(sid, code, message);
    }

    private void finishOk(List<String> texts) {
        String sid = id;
        id = null;
        release();
        if (sid != null) cb.done(sid, texts);
    }

    /** Мапинг кодов ошибок SpeechRecognizer в стабильные ключи. */
    static String codeOf(int error) {
        // ERROR_CLIENT is refined in onError, and codes not listed here map to "failed".
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:    // SDK 31+
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:  // SDK 31+
                return "network";
            case SpeechRecognizer.ERROR_CLIENT:
                return "client"; // уточняется в onError()
            case SpeechRecognizer.ERROR_AUDIO:
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "mic_busy";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "mic_denied";
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: // SDK 31+
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:    // SDK 31+
                return "lang_unavailable";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "no_speech";
            default:
                return "failed";
        }
    }

    /**
     * Codes that have no case here, such as "failed", "unsupported" or "client", get the generic
     * message.
     */
    static String messageOf(String code) {
        switch (code) {
            case "mic_busy": return "Микрофон занят другим приложением";
            case "network": return "Для распознавания нужен интернет или скачанный офлайн-пакет русского языка";
            case "lang_unavailable": return "Русский язык для распознавания на этом телефоне не установлен";
            case "mic_denied": return "Нет доступа к микрофону";
            case "aborted": return "Остановлено";
            case "no_speech": return "Ничего не услышали — скажите ещё раз";
            default: return "Распознавание речи не сработало";
        }
    }

    // ─── RecognitionListener ─────────────────────────────────────────

    @Override public void onReadyForSpeech(Bundle p) {
        // id is copied into s first so the null check and the call use the same value.
        String s = id; if (s != null) cb.update(s, null, null, "ready");
    }

    @Override public void onBeginningOfSpeech() {
        heard = true;
        String s = id; if (s != null) cb.update(s, null, null, "speech");
    }

    @Override public void onRmsChanged(float rms) {
        if (id == null || !wantLevel) return;
        long now = SystemClock.elapsedRealtime();
        // Level updates are throttled to at most one every 66 ms. lastLevel starts at 0, so the
        // first reading passes.
        if (now - lastLevel < LEVEL_EVERY_MS) return;
        lastLevel = now;
        // сырое rmsdB → 0..1, округление до 0.01
        double v = Math.max(0.0, Math.min(1.0, (rms + 2f) / 12.0));
        cb.update(id, null, Math.round(v * 100) / 100.0, null);
    }

    @Override public void onBufferReceived(byte[] buffer) {} // rawBuffer не просили
    @Override public void onEndOfSpeech() {
        String s = id; if (s != null) cb.update(s, null, null, "end");
    }
    @Override public void onEvent(int type, Bundle params) {}

    @Override public void onError(int error) {
        if (id == null) return;
        String code = codeOf(error);
        if ("client".equals(code)) {
            // ERROR_CLIENT после нашей остановки или начала речи —
            // no_speech, иначе — failed.
            code = (stopping || heard) ? "no_speech" : "failed";
        }
        // The message comes from messageOf, so "failed" gets the generic text.
        finishError(code, messageOf(code));
    }

    @Override public void onResults(Bundle results) {
        if (id == null) return; // поздний дубль после error — тихо
        List<String> texts = texts(results);
        // If every candidate is blank after cleaning, the result counts as no_speech, not as an
        // empty success.
        if (texts.isEmpty()) finishError("no_speech", messageOf("no_speech"));
        else finishOk(texts);
    }

    @Override public void onPartialResults(Bundle partial) {
        if (id == null) return;
        List<String> ts = texts(partial);
        // Only the first partial candidate is forwarded, as the text tail.
        if (!ts.isEmpty()) cb.update(id, ts.get(0), null, null);
    }

    /** Кандидаты: уникальные trim + кап 500 зн. + кап 5 шт. */
    static List<String> texts(Bundle results) {
        // Each candidate is trimmed and cut to 500 characters; empty strings and repeats are then
        // dropped, and the loop stops at MAX_RESULTS. For example, [" hi ", "hi", "", null, "bye"]
        // gives ["hi", "bye"]. A null bundle or a missing key gives an empty list.
        List<String> out = new ArrayList<>();
        ArrayList<String> raw = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (raw == null) return out;
        for (String t : raw) {
            String s = t == null ? "" : t.trim();
            if (s.length() > 500) s = s.substring(0, 500);
            if (!s.isEmpty() && !out.contains(s)) out.add(s);
            if (out.size() >= MAX_RESULTS) break;
        }
        return out;
    }
}
