/*
 * Keeps one process-wide playback model that the page fills through setMetadata, setPlaybackState,
 * setPositionState and setActions, and mirrors it into a MediaSessionCompat, a media-style
 * notification and the MediaService foreground service. Those setters post their work to the
 * main-thread Handler, so updates apply in call order. The one exception is artwork, which is
 * fetched and decoded on a single-thread executor and handed back only if no newer artwork request
 * was made meanwhile. Transport requests from the session callback, the notification buttons and
 * the headphone-unplug receiver all go through emit and reach the attached Listener, or are
 * dropped when none is attached. State moves between none, playing and paused: onPlaying takes
 * locks and the foreground slot, onPaused arms delayed lock release and WebView detach, and
 * releaseAll tears everything down.
 */
package com.aldatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridges the page's Media Session to Android's MediaSession + a media-style notification.
 * State in = metadata/state/position/actions pushed from the page;
 * actions out = transport emitted back to the listener. Holds just enough to render a notification
 * shade player:
 *  - detach the WebView from the foreground service after a media pause (1h on API 33+,
 *    10 min before);
 *  - hold a CPU wake lock + keep-Wi-Fi-alive lock only during active playback, released
 *    45 s after a pause;
 *  - pause on headphone unplug (audio-becoming-noisy);
 *  - run the whole session on the main thread, except off-thread artwork fetch.
 */
final class MediaHub {

    private static final String TAG = "ShumMedia";

    /**
     * Receives names from ALL_ACTIONS; seekSeconds is non-null only for "seekto", which comes from
     * the session's onSeekTo, and is null for every other action.
     */
    interface Listener { void onMediaAction(String action, Double seekSeconds); }

    /**
     * Whitelist for setActions: any name the page sends that is not listed here is dropped rather
     * than stored.
     */
    static final List<String> ALL_ACTIONS = Arrays.asList(
            "play", "pause", "previoustrack", "nexttrack", "seekto", "seekforward", "seekbackward", "stop");

    // bound so a hung origin can't leak a CPU + Wi-Fi lock indefinitely (re-acquired on resume)
    private static final long WAKE_TIMEOUT_MS = 3L * 60 * 60 * 1000;
    // grace after a pause before the wake + Wi-Fi locks are released
    static final long LOCKS_AFTER_PAUSE_MS = 45_000;
    // How long after a media pause the WebView is detached from the foreground
    // service; the window is longer on API 33+.
    static final long DETACH_AFTER_MS_13 = 60 * 60_000L;      // API 33+
    /**
     * Worked values: detachAfterMs(34) returns 3,600,000 ms (one hour), and detachAfterMs(30)
     * returns 600,000 ms (ten minutes).
     */
    static final long DETACH_AFTER_MS = 10 * 60_000L;         // older APIs
    static long detachAfterMs(int sdkInt) {
        return sdkInt >= 33 ? DETACH_AFTER_MS_13 : DETACH_AFTER_MS;
    }
    /**
     * The same id is used by notifyNow and by the cancel in releaseAll, so a notification posted
     * directly is removed on teardown.
     */
    static final int NOTIFICATION_ID = 1017;
    static final String CHANNEL = "playback";

    /**
     * 4 MiB cap on fetched artwork bytes; artAllowed also uses it to bound data: URIs at 8,388,608
     * characters.
     */
    private static final int ART_MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Target longest edge, in pixels, that decode shrinks artwork to.
     */
    private static final int ART_MAX_PX = 320;
    private static MediaHub instance;

    /**
     * Lazily creates the singleton under the class lock and keeps only the application context, so
     * a passed Activity is not retained.
     */
    static synchronized MediaHub get(Context context) {
        if (instance == null) instance = new MediaHub(context.getApplicationContext());
        return instance;
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so artwork loads run one at a time in submission order; the artSeq check
     * decides which result is kept.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // mutated only on the main thread
    private Listener listener;
    private MediaSessionCompat session;
    /**
     * Empty strings rather than null, so the metadata builder and the notification title check
     * never see null.
     */
    private String title = "", artist = "", album = "";
    private Bitmap art;
    private String artUrl, origin;
    /**
     * Generation counter for artwork: each change of artUrl bumps it, and a finished load whose
     * number no longer matches is thrown away.
     */
    private int artSeq;
    private String state = "none";            // none | playing | paused
    /**
     * durationMs of -1 means no finite length is known. positionMs is the position at the moment
     * positionAt, and position() extrapolates from that pair.
     */
    private long durationMs = -1, positionMs = 0;
    private float rate = 1f;
    /**
     * Measured on the elapsedRealtime clock, which matches the update time passed to
     * PlaybackStateCompat and is unaffected by wall-clock changes.
     */
    private long positionAt = SystemClock.elapsedRealtime();
    /**
     * Default set until the page calls setActions; seekforward and seekbackward stay off until the
     * page lists them.
     */
    private final Set<String> actions = new HashSet<>(Arrays.asList(
            "play", "pause", "previoustrack", "nexttrack", "seekto", "stop"));

    // detach the WebView from the foreground service after a media pause. Cancelled on play.
    private final Runnable detach = () -> {
        // Rechecks at fire time, so the WebView is detached only if playback has not resumed and a
        // service is running.
        MediaService svc = MediaService.current();
        if (svc != null && !isPlaying()) svc.detach();
    };
    // release the wake + wifi locks a while after a pause. Cancelled on play.
    private final Runnable releaseLocksLater = () -> { if (!isPlaying()) releaseLocks(); };
    /**
     * Registered only while playing. It does not change state itself; it asks the page to pause,
     * and the state flips when the page reports "paused".
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction()) && isPlaying()) {
                emit("pause", null);
            }
        }
    };
    private boolean noisyRegistered;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Maps system transport commands to the page's action names. Seek positions are clamped and
     * converted to seconds: onSeekTo(90500) emits 90.5, and onSeekTo(-200) emits 0.0.
     */
    private final MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
        @Override public void onPlay() { emit("play", null); }
        @Override public void onPause() { emit("pause", null); }
        @Override public void onSkipToNext() { emit("nexttrack", null); }
        @Override public void onSkipToPrevious() { emit("previoustrack", null); }
        @Override public void onStop() { emit("stop", null); }
        @Override public void onSeekTo(long pos) { emit("seekto", Math.max(0, pos) / 1000.0); }
        @Override public void onFastForward() { emit("seekforward", null); }
        @Override public void onRewind() { emit("seekbackward", null); }
    };

    private MediaHub(Context app) { this.app = app; }

    void attach(Listener l, String pageOrigin) {
        // A later attach replaces the previous listener and origin; origin is what artwork URLs
        // are checked against.
        main.post(() -> { listener = l; origin = pageOrigin; });
    }

    void detachListener(Listener l) {
        main.post(() -> {
            // Identity check, so a listener that detaches after a newer one attached does not tear
            // down the newer page's playback.
            if (listener == l) {
                listener = null;
                releaseAll();
            }
        });
    }

    void setMetadata(String t, String a, String al, String u) {
        main.post(() -> {
            title = t == null ? "" : t;
            artist = a == null ? "" : a;
            album = al == null ? "" : al;
            // An empty artwork URL is treated the same as none.
            String newUrl = (u == null || u.isEmpty()) ? null : u;
            // Null-safe comparison: the bitmap is kept when the URL is unchanged. For example, a
            // title change with the same artwork does not refetch it.
            boolean artChanged = !(newUrl == null ? artUrl == null : newUrl.equals(artUrl));
            if (artChanged) {
                artUrl = newUrl;
                art = null;
                // Bumping the counter even when the new URL is null makes any in-flight load for
                // the old URL stale, so it cannot repaint old art.
                int seq = ++artSeq;
                if (newUrl != null) loadArt(newUrl, seq);
            }
            ensureSession();
            pushMetadata();
            refresh();
        });
    }

    /**
     * Only "playing" and "paused" are recognised; null or any other string, including "none",
     * tears the session down through releaseAll.
     */
    void setPlaybackState(String s) {
        main.post(() -> {
            if ("playing".equals(s)) onPlaying();
            else if ("paused".equals(s)) onPaused();
            else releaseAll();
        });
    }

    void setPositionState(double duration, double position, double playbackRate) {
        main.post(() -> {
            // Non-positive, infinite or NaN durations become -1 (unknown). A duration of 215.4 s
            // becomes 215,400 ms.
            long newDuration = duration > 0 && !Double.isInfinite(duration) && !Double.isNaN(duration)
                    ? Math.round(duration * 1000) : -1;
            boolean durationChanged = newDuration != durationMs;
            durationMs = newDuration;
            // NaN positions become 0 and negative ones clamp to 0; 12.3456 s rounds to 12,346 ms.
            positionMs = Double.isNaN(position) ? 0 : Math.max(0, Math.round(position * 1000));
            // A zero, negative or infinite rate falls back to 1.0.
            rate = playbackRate > 0 && !Double.isInfinite(playbackRate) ? (float) playbackRate : 1f;
            // Rebases the extrapolation clock, so the new position counts from now.
            positionAt = SystemClock.elapsedRealtime();
            ensureSession();
            // The duration is published in the metadata, not the playback state — update that
            // when the length changes.
            if (durationChanged) pushMetadata();
            pushState();
        });
    }

    void setActions(List<String> list) {
        main.post(() -> {
            actions.clear();
            // Unknown names are skipped, and duplicates collapse in the set.
            for (String a : list) if (ALL_ACTIONS.contains(a)) actions.add(a);
            ensureSession();
            pushState();
            // Refresh is needed because the notification buttons depend on previoustrack and
            // nexttrack.
            refresh();
        });
    }

    /**
     * True only while a page listener is attached, a session exists and the state is playing or
     * paused.
     */
    boolean hasMedia() { return listener != null && session != null && !"none".equals(state); }

    boolean isPlaying() { return "playing".equals(state); }

    /** Handle a tap of one of our notification buttons (called from {@link MediaService}). */
    void onNotificationAction(String action) {
        // Only the four button actions are handled; pause goes through callback.onPause, which
        // emits the same "pause". Any other string is ignored.
        if (MediaService.ACTION_PLAY.equals(action)) emit("play", null);
        else if (MediaService.ACTION_PAUSE.equals(action)) callback.onPause();
        else if (MediaService.ACTION_NEXT.equals(action)) emit("nexttrack", null);
        else if (MediaService.ACTION_PREV.equals(action)) emit("previoustrack", null);
    }

    /** Start or reset the grace period before detaching the WebView. */
    void scheduleDetach() {
        // Removing first means repeated pauses restart the countdown instead of stacking several
        // pending detaches.
        main.removeCallbacks(detach);
        main.postDelayed(detach, detachAfterMs(Build.VERSION.SDK_INT));
    }

    /** The app came back to the foreground: if still playing but the service isn't in the
     *  foreground, bring it back there. */
    void onAppVisible() {
        main.post(() -> {
            MediaService svc = MediaService.current();
            // Restarts the foreground path only when playing and the service is missing or has
            // left the foreground; a paused session is left alone.
            if (isPlaying() && (svc == null || !svc.isForeground())) ensureForeground();
        });
    }

    /** The app task is being swiped away: drop everything. */
    void onTaskRemoved() { releaseAll(); }

    // ── state transitions (main thread) ──

    private void onPlaying() {
        // Rebased before the state flips, so a paused time does not count as played.
        positionMs = position();
        // Position is rebased before state flips to "playing", because position() extrapolates
        // only while playing.
        positionAt = SystemClock.elapsedRealtime();
        state = "playing";
        // Cancels the pending detach and lock release started by an earlier pause, so resuming
        // within the grace period keeps the WebView attached and the locks held.
        main.removeCallbacks(detach);
        main.removeCallbacks(releaseLocksLater);
        // The session may not exist yet when the first state report is "playing", so it is created
        // before setActive.
        ensureSession();
        session.setActive(true);
        acquireLocks();
        registerNoisy();
        pushState();
        // Runs last, after pushState, so the notification is built from the new playing state with
        // a pause button.
        ensureForeground();
    }

    private void onPaused() {
        // A pause that arrives before any metadata, position or playing report created a session
        // is ignored.
        if (session == null) return;
        // Rebased while still playing, so the time played since the last position update is kept.
        positionMs = position();
        positionAt = SystemClock.elapsedRealtime();
        state = "paused"; // keep session + notification so the user can resume
        main.removeCallbacks(releaseLocksLater);
        // Any earlier pending release is removed first, so the locks are freed 45,000 ms after the
        // latest pause.
        main.postDelayed(releaseLocksLater, LOCKS_AFTER_PAUSE_MS);
        unregisterNoisy();
        pushState();
        refresh();
        // Arms the WebView detach for the API-dependent window, while the session and notification
        // stay up for resuming.
        scheduleDetach();
    }

    private void releaseAll() {
        // State is set to none before pushState, so the session publishes STATE_NONE before it is
        // deactivated.
        state = "none";
        main.removeCallbacks(detach);
        main.removeCallbacks(releaseLocksLater);
        releaseLocks();
        unregisterNoisy();
        if (session != null) {
            pushState();
            session.setActive(false);
        }
        MediaService svc = MediaService.current();
        // Stops the running service and cancels the notification id, which also covers the
        // notification posted directly by notifyNow when the service could not start.
        if (svc != null) svc.stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
    }

    // ── action emission ──

    private void emit(String action, Double seek) {
        // Always posted, even when already on the main thread, so the listener runs after the
        // current callback finishes and sees the listener attached at delivery time.
        main.post(() -> {
            Listener l = listener;
            if (l != null) l.onMediaAction(action, seek);
        });
    }

    // ── MediaSession construction ──

    private void ensureSession() {
        // The session is created once and reused; setCallback with the main handler delivers
        // transport callbacks on the main thread.
        if (session != null) return;
        session = new MediaSessionCompat(app, "Shum");
        session.setCallback(callback, main);
        session.setSessionActivity(openApp());
        // Publishes an initial playback state at creation.
        pushState(); // publish an initial state so the session is usable
    }

    private long position() {
        // Paused or idle: the stored snapshot is returned unchanged.
        if (!isPlaying()) return positionMs;
        // Worked case: positionMs 10,000, 4,000 ms since positionAt at rate 1.5 gives 16,000 ms;
        // with a duration of 15,000 it is capped to 15,000.
        long p = positionMs + (long) ((SystemClock.elapsedRealtime() - positionAt) * rate);
        return durationMs > 0 ? Math.min(p, durationMs) : p;
    }

    private long actionMask() {
        long m = 0;
        if (actions.contains("play")) m |= PlaybackStateCompat.ACTION_PLAY;
        if (actions.contains("pause")) m |= PlaybackStateCompat.ACTION_PAUSE;
        // PLAY_PAUSE is advertised when either half is allowed, so a single toggle button or
        // headset key works.
        if (actions.contains("play") || actions.contains("pause")) m |= PlaybackStateCompat.ACTION_PLAY_PAUSE;
        if (actions.contains("previoustrack")) m |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (actions.contains("nexttrack")) m |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // Seeking is advertised only when the page allowed it and the duration is known, since a
        // seek bar needs a finite length.
        if (actions.contains("seekto") && durationMs > 0) m |= PlaybackStateCompat.ACTION_SEEK_TO;
        if (actions.contains("seekforward")) m |= PlaybackStateCompat.ACTION_FAST_FORWARD;
        if (actions.contains("seekbackward")) m |= PlaybackStateCompat.ACTION_REWIND;
        if (actions.contains("stop")) m |= PlaybackStateCompat.ACTION_STOP;
        return m;
    }

    private void pushState() {
        if (session == null) return;
        int st = isPlaying() ? PlaybackStateCompat.STATE_PLAYING
                : "paused".equals(state) ? PlaybackStateCompat.STATE_PAUSED
                : PlaybackStateCompat.STATE_NONE;
        long now = SystemClock.elapsedRealtime();
        // Writes the extrapolated position back and resets positionAt, so each push rebases the
        // clock and later extrapolation starts from this point.
        long pos = position();
        positionMs = pos;
        positionAt = now;
        // Pass the real rate only while playing — the transport bar extrapolates elapsed time
        // from rate, so a paused track must report 0 or the seek bar keeps creeping forward.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actionMask())
                .setState(st, pos, isPlaying() ? rate : 0f, now)
                .build());
    }

    private void pushMetadata() {
        if (session == null) return;
        MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
        // Duration is omitted when unknown (-1), rather than published as a negative length.
        if (durationMs > 0) b.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        if (art != null) b.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
        session.setMetadata(b.build());
    }

    /** Tap on a player surface re-opens the app. */
    private PendingIntent openApp() {
        // Launcher-style intent with SINGLE_TOP, so tapping the notification or session returns to
        // an existing top MainActivity instance.
        Intent i = new Intent(app, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 and an immutable flag; UPDATE_CURRENT refreshes extras of an existing
        // matching PendingIntent.
        return PendingIntent.getActivity(app, 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent serviceAction(String action, int reqCode) {
        Intent i = new Intent(app, MediaService.class).setAction(action);
        // From API 26 the button targets startForegroundService; older releases use a plain
        // service start.
        return Build.VERSION.SDK_INT >= 26
                ? PendingIntent.getForegroundService(app, reqCode, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(app, reqCode, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ── notification ──

    void ensureChannel() {
        // Channels exist only from API 26; earlier releases ignore the channel id.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as is, so settings the user changed are not overwritten.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                app.getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(app.getString(R.string.playback_channel_desc));
        ch.setShowBadge(false);
        // Low importance plus no sound or vibration keeps playback updates from alerting.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    Notification buildNotification() {
        // Channel and session are created on demand, because the service may request a
        // notification before any page update built them.
        ensureChannel();
        ensureSession();
        boolean playing = isPlaying();
        NotificationCompat.Builder b = new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_shum)
                .setContentTitle(title.isEmpty() ? app.getString(R.string.playback_idle) : title)
                .setContentText(artist)
                .setLargeIcon(art)
                .setContentIntent(openApp())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                // keep re-renders quiet: no pop on the first show, and never re-alerting
                // (sound/vibration/heads-up) when an update like a progress tick posts again
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setSilent(true)
                .setOngoing(playing)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        // slot counts actions added so far, giving each button's index for the compact view. For
        // example, with previous and next both allowed the indexes are 0, 1, 2; without previous
        // they are 0 for the toggle and 1 for next.
        int slot = 0;
        List<Integer> compact = new ArrayList<>();
        if (actions.contains("previoustrack")) {
            b.addAction(R.drawable.ic_notif_previous, app.getString(R.string.action_previous),
                    serviceAction(MediaService.ACTION_PREV, 11));
            compact.add(slot++);
        }
        // two-state button: play when paused, pause when playing
        if (playing) {
            b.addAction(R.drawable.ic_notif_pause, app.getString(R.string.action_pause),
                    serviceAction(MediaService.ACTION_PAUSE, 13));
        } else {
            b.addAction(R.drawable.ic_notif_play, app.getString(R.string.action_play),
                    serviceAction(MediaService.ACTION_PLAY, 12));
        }
        // The play or pause toggle is always added and always shown in the compact view.
        compact.add(slot++);
        if (actions.contains("nexttrack")) {
            b.addAction(R.drawable.ic_notif_next, app.getString(R.string.action_next),
                    serviceAction(MediaService.ACTION_NEXT, 14));
            // Next is the last button, so slot is not advanced after it.
            compact.add(slot);
        }

        int[] compactArr = new int[compact.size()];
        for (int i = 0; i < compactArr.length; i++) compactArr[i] = compact.get(i);
        b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(compactArr));
        return b.build();
    }

    private void refresh() {
        MediaService svc = MediaService.current();
        // Updates only an already running service, and never in the none state, so a notification
        // is not recreated after teardown.
        if (svc != null && !"none".equals(state)) svc.update(buildNotification());
    }

    /** Ensure the foreground service is live and shows this track's notification. */
    private void ensureForeground() {
        MediaService svc = MediaService.current();
        if (svc != null) {
            Notification n = buildNotification();
            // If the service is already foreground, or goForeground declines, the notification is
            // only updated in place.
            if (svc.isForeground() || !svc.goForeground(n)) svc.update(n);
        } else {
            try {
                // With no service running, one is started; a started service is expected to pick
                // up the notification from buildNotification.
                ContextCompat.startForegroundService(app, new Intent(app, MediaService.class));
            } catch (RuntimeException e) {
                // The start can be denied. Keep the media session active and post the same
                // notification directly.
                Log.w(TAG, "foreground service start denied", e);
                // Fallback path: the notification is shown without foreground status, so the
                // player stays visible.
                notifyNow(buildNotification());
            }
        }
    }

    // ── wake / wifi / headphone locks (main thread, best-effort) ──

    private void registerNoisy() {
        // The flag prevents double registration across repeated play reports.
        if (noisyRegistered) return;
        ContextCompat.registerReceiver(app, noisy,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        noisyRegistered = true;
    }

    private void unregisterNoisy() {
        if (!noisyRegistered) return;
        // A receiver that is not registered makes unregisterReceiver throw
        // IllegalArgumentException; it is ignored and the flag is still cleared.
        try { app.unregisterReceiver(noisy); } catch (IllegalArgumentException ignored) { }
        noisyRegistered = false;
    }

    private void acquireLocks() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shum:playback");
                    // Not reference-counted, so each play can call acquire again and one release
                    // frees it.
                    wakeLock.setReferenceCounted(false);
                }
            }
            // Acquiring with a timeout on every play restarts the three-hour (10,800,000 ms)
            // bound.
            if (wakeLock != null) wakeLock.acquire(WAKE_TIMEOUT_MS);
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    // API 34+ uses the low-latency Wi-Fi mode; earlier releases use the
                    // high-performance mode.
                    int mode = Build.VERSION.SDK_INT >= 34
                            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    wifiLock = wm.createWifiLock(mode, "shum:playback");
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (RuntimeException e) { Log.w(TAG, "locks", e); }
    }

    private void releaseLocks() {
        try {
            // isHeld guards avoid releasing a lock that was never acquired or has already timed
            // out.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (RuntimeException e) { Log.w(TAG, "locks", e); }
    }

    // ── artwork (off the main thread) ──

    /**
     * SSRF + privacy gate for {@code artwork.src}: only a size-bounded data:image URI, or a URL
     * without user info whose scheme and authority match the page's origin exactly, is fetched.
     */
    static boolean artAllowed(String url, String pageOrigin) {
        if (url == null) return false;
        // data:image URIs skip the origin rule and are only length-checked against twice
        // ART_MAX_BYTES.
        if (url.startsWith("data:image/")) return url.length() < 2 * ART_MAX_BYTES; // size-bounded
        if (pageOrigin == null) return false;
        Uri u = Uri.parse(url);
        // A URL needs a scheme and authority, and any user-info part rejects it outright.
        if (u.getScheme() == null || u.getEncodedAuthority() == null || u.getUserInfo() != null) return false;
        String given = (u.getScheme().toLowerCase(Locale.ROOT) + "://"
                + u.getEncodedAuthority().toLowerCase(Locale.ROOT));
        return given.equals(pageOrigin.toLowerCase(Locale.ROOT));
    }

    private void loadArt(String url, int seq) {
        // Captured before the task is queued, so a later attach cannot change which origin this
        // request is checked against.
        final String pageOrigin = origin; // origin at request time
        io.execute(() -> {
            Bitmap bmp = null;
            try {
                // A disallowed URL produces no bitmap, yet the result is still posted, which
                // leaves art null for this generation.
                if (artAllowed(url, pageOrigin)) bmp = decode(fetch(url));
            } catch (Exception e) {
                Log.w(TAG, "artwork: " + e.getMessage());
            }
            Bitmap done = bmp;
            main.post(() -> {
                // Ignores the result when artSeq has moved on because the artwork changed since
                // this request.
                if (seq != artSeq) return; // a newer track changed art
                art = done;
                pushMetadata();
                refresh();
            });
        });
    }

    private static byte[] fetch(String url) throws Exception {
        if (url.startsWith("data:")) {
            int comma = url.indexOf(',');
            // Only base64 data URIs are accepted: the part before the first comma must end in
            // ";base64", and the payload after the comma is decoded.
            if (comma < 0 || !url.substring(0, comma).endsWith(";base64")) {
                throw new IllegalArgumentException("data: without base64");
            }
            return Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Redirects are not followed, so a response must come straight from the checked
            // origin; a 3xx therefore fails the HTTP_OK check.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10_000);
            c.setReadTimeout(15_000);
            c.setRequestProperty("Accept", "image/*");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[16 * 1024];
                int n;
                // Stops with an exception once more than ART_MAX_BYTES have arrived, instead of
                // buffering an unbounded body.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > ART_MAX_BYTES) throw new IllegalStateException("artwork too big");
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    private static Bitmap decode(byte[] data) {
        if (data == null || data.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // First pass reads only the dimensions, without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        // Rejects images with more than 40,000,000 pixels before any full decode.
        if ((long) bounds.outWidth * bounds.outHeight > 40_000_000L) return null; // decompression bomb
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= ART_MAX_PX) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap raw = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (raw == null) return null;
        int longest = Math.max(raw.getWidth(), raw.getHeight());
        if (longest <= ART_MAX_PX) return raw;
        // Exact downscale to 320 on the longest edge: a 600x400 sample scales by 0.5333 to
        // 320x213, and max(1, …) keeps very thin images at least one pixel wide.
        float scale = (float) ART_MAX_PX / longest;
        return Bitmap.createScaledBitmap(raw,
                Math.max(1, Math.round(raw.getWidth() * scale)),
                Math.max(1, Math.round(raw.getHeight() * scale)), true);
    }

    /** Post a notification without going through the foreground-service machinery. */
    void notifyNow(Notification notification) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses NOTIFICATION_ID, so the direct post replaces or is replaced by the service's
        // notification instead of adding a second one.
        if (nm != null) nm.notify(NOTIFICATION_ID, notification);
    }
}
