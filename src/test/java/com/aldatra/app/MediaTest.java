/*
 * Drives the media path from the page to the platform and back. The page's setMetadata,
 * setActions, setPositionState and setPlaybackState calls go through the bridge, and the tests
 * read what reached the media session, the foreground notification, the wake lock and
 * MediaService. SystemSession replaces MediaSession so that each setter's value is kept and the
 * registered callback can be invoked as the system would. Each test calls play() first: it enters
 * the playing state and only then builds the service from the intent the app started, so
 * SystemSession.last exists before anything reads it.
 */
package com.aldatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Jobs 3 and 4: what the page plays goes into the session and notification, controls come back. */
@Config(shadows = MediaTest.SystemSession.class)
public class MediaTest extends ShellTest {

    /** The system's side of the media session: what it shows, and the transport it calls. */
    @Implements(MediaSession.class)
    public static class SystemSession extends ShadowMediaSession {
        /**
         * The session whose callback was registered most recently; every assertion reads from it,
         * so it is only set once playback has started.
         */
        static SystemSession last;
        MediaMetadata metadata;
        PlaybackState state;
        MediaSession.Callback transport;
        boolean active;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Registering the callback is what makes this session the one the tests read.
            last = this;
            transport = callback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata m) { metadata = m; }

        @Implementation
        protected void setPlaybackState(PlaybackState s) { state = s; }

        @Implementation
        protected void setActive(boolean a) { active = a; }
    }

    /**
     * Kept so that notification button intents can later be delivered to the same service
     * instance.
     */
    private ServiceController<MediaService> service;

    /**
     * Encodes a blank square PNG with the given edge as base64; tests tell which artwork was
     * chosen by the decoded bitmap's width, e.g. png(4) decodes to a bitmap 4 pixels wide.
     */
    private static String png(int edge) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(edge, edge, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private Notification shown() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification under the hub's id; it can still be read after the service leaves the
        // foreground, and is null once cancelled.
        return shadowOf(nm).getNotification(MediaHub.NOTIFICATION_ID);
    }

    private static int artEdge() {
        MediaMetadata m = SystemSession.last.metadata;
        // Zero means no album art, so a test can wait for artwork to be cleared as well as loaded.
        return m.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) == null ? 0
                : m.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART).getWidth();
    }

    /** The page starts playing; Android starts the service the app asked for, as it asked. */
    private MediaService play(String actions) throws Exception {
        // The 4-pixel artwork comes as a data URL, so no server is needed for it.
        ok("setMetadata", "{\"title\":\"Song\",\"artist\":\"Band\",\"album\":\"LP\",\"artwork\":\"data:image/png;base64," + png(4) + "\"}");
        ok("setActions", "{\"actions\":" + actions + "}");
        // The page gives seconds and the session holds milliseconds, so a duration of 215.4
        // becomes 215400.
        ok("setPositionState", "{\"duration\":215.4,\"position\":10,\"playbackRate\":1.5}");
        ok("setPlaybackState", "{\"state\":\"playing\"}");
        // The app starts the service itself on entering the playing state; the test takes that
        // intent and runs create and startCommand on it as Android would.
        service = Robolectric.buildService(MediaService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void pageMediaStateReachesSessionAndNotification() throws Exception {
        // The unknown action name shows that one bad entry does not stop the known ones from being
        // taken.
        MediaService svc = play("[\"play\",\"pause\",\"previoustrack\",\"nexttrack\",\"seekto\",\"bogus\"]");
        assertTrue(svc.isForeground());
        waitFor("artwork 4", () -> artEdge() == 4);
        MediaMetadata m = SystemSession.last.metadata;
        assertEquals("Song", m.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Band", m.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("LP", m.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(215400, m.getLong(MediaMetadata.METADATA_KEY_DURATION));
        PlaybackState st = SystemSession.last.state;
        assertEquals(PlaybackState.STATE_PLAYING, st.getState());
        assertEquals(1.5f, st.getPlaybackSpeed(), 0);
        assertTrue(SystemSession.last.active);
        // The seek action is present because seekto was declared and a valid duration was given.
        assertEquals(PlaybackState.ACTION_SEEK_TO, st.getActions() & PlaybackState.ACTION_SEEK_TO);
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Song", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", n.extras.getString(Notification.EXTRA_TEXT));
        // While playing, the second button (after previous track) carries the pause label.
        assertEquals("Пауза", n.actions[1].title.toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // With previous, play/pause and next declared, all three buttons go into the compact view.
        assertArrayEquals(new int[] {0, 1, 2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A duration given as a string, a negative position and a zero rate: the session ends up
        // at position 0 and rate 1, with no duration key and no seek action.
        ok("setPositionState", "{\"duration\":\"12\",\"position\":-3,\"playbackRate\":0}");
        assertEquals(0, SystemSession.last.state.getPosition());
        assertEquals(1f, SystemSession.last.state.getPlaybackSpeed(), 0);
        assertEquals(0, SystemSession.last.state.getActions() & PlaybackState.ACTION_SEEK_TO);
        assertFalse(SystemSession.last.metadata.containsKey(MediaMetadata.METADATA_KEY_DURATION));

        // Thirty seconds pass at rate 1 from position 0, so the pause reports 30000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ok("setPlaybackState", "{\"state\":\"paused\"}");
        assertEquals(PlaybackState.STATE_PAUSED, SystemSession.last.state.getState());
        assertEquals(30_000, SystemSession.last.state.getPosition());
        // Once paused, the second button shows the play label instead.
        assertEquals("Играть", shown().actions[1].title.toString());
        // Within 45 seconds of the pause the wake lock is let go while the service stays in the
        // foreground; only after a further hour does it leave, and the notification stays up with
        // its title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(svc.isForeground());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertFalse(svc.isForeground());
        assertEquals("Song", shown().extras.getString(Notification.EXTRA_TITLE));
        ok("setPlaybackState", "{\"state\":\"playing\"}");
        // Resuming starts from the paused position, not counting time spent paused: still 30000.
        assertEquals(30_000, SystemSession.last.state.getPosition());

        // The state none deactivates the session, cancels the notification and stops the service;
        // the state stopped is answered with bad_state.
        ok("setPlaybackState", "{\"state\":\"none\"}");
        assertEquals(PlaybackState.STATE_NONE, SystemSession.last.state.getState());
        assertFalse(SystemSession.last.active);
        assertNull(shown());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertEquals("bad_state", code("setPlaybackState", "{\"state\":\"stopped\"}"));
    }

    @Test
    public void notificationSessionAndHeadphonesSendActionsToThePage() throws Exception {
        // Subscribing before play() means no action event can be missed.
        String actions = listen("mediaAction");
        MediaService svc = play("[\"play\",\"pause\",\"nexttrack\"]");
        Notification n = shadowOf(svc).getLastForegroundNotification();
        // Without previous track there are two buttons, and both are compact.
        assertArrayEquals(new int[] {0, 1}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        for (Notification.Action button : n.actions) {
            // Each button's PendingIntent holds an intent, which is fed back to the service as a
            // new start command.
            service.withIntent(shadowOf(button.actionIntent).getSavedIntent()).startCommand(0, 2);
        }
        MediaSession.Callback transport = SystemSession.last.transport;
        transport.onPlay();
        transport.onPause();
        transport.onSkipToNext();
        transport.onSkipToPrevious();
        transport.onSeekTo(90_500);
        // The broadcast Android sends when audio is about to switch away from headphones.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        waitFor("eight actions", () -> events(actions).size() == 8);
        StringBuilder got = new StringBuilder();
        for (JSONObject e : events(actions)) got.append(e.getString("action")).append(e.has("seekTime") ? e.getDouble("seekTime") : "").append(' ');
        // First the two buttons (pause, since playing, then next), then the five transport calls
        // with 90500 ms turned into 90.5 seconds, then the noisy broadcast as pause.
        assertEquals("pause nexttrack play pause nexttrack previoustrack seekto90.5 pause ", got.toString());

        // Removing the task ends everything just as the state none does.
        svc.onTaskRemoved(new Intent());
        assertNull(shown());
        assertFalse(SystemSession.last.active);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void artworkOnlyFromThePagesOriginOrData() throws Exception {
        // The cover goes into the folder the local HTTPS server serves, so its URL has the page's
        // origin.
        Files.createDirectories(site().resolve("app"));
        Files.write(site().resolve("app/cover.png"), Base64.getDecoder().decode(png(6)));
        play("[]");
        ok("setMetadata", "{\"title\":\"A\",\"artwork\":\"https://localhost:8443/app/cover.png\"}");
        waitFor("artwork 6", () -> artEdge() == 6);
        // An image from another host is not fetched, and the earlier artwork is dropped, so the
        // edge falls to 0.
        ok("setMetadata", "{\"title\":\"B\",\"artwork\":\"https://images.example/cover.png\"}");
        waitFor("artwork 0", () -> artEdge() == 0);
        String o = "https://localhost:8443";
        assertTrue(MediaHub.artAllowed("data:image/png;base64,AAAA", o));
        // 8 << 20 is 8,388,608 base64 characters, more than a data URL may hold.
        assertFalse(MediaHub.artAllowed("data:image/png;base64," + "A".repeat(8 << 20), o));
        assertFalse(MediaHub.artAllowed("data:text/html;base64,AAAA", o));
        // Scheme and host are compared without regard to case.
        assertTrue(MediaHub.artAllowed("HTTPS://LOCALHOST:8443/a.png", o));
        assertFalse(MediaHub.artAllowed("https://localhost/a.png", o));
        // User info in the URL is refused even when the host and port match.
        assertFalse(MediaHub.artAllowed("https://me@localhost:8443/a.png", o));
        assertFalse(MediaHub.artAllowed("/a.png", o));
        // Without a page origin no artwork URL is allowed, not even a matching one.
        assertFalse(MediaHub.artAllowed("https://localhost:8443/a.png", null));
    }

    @Test
    public void largestArtworkUpTo512ElseSmallestAbove() throws Exception {
        play("[]");
        // Each row holds three declared sizes and the index of the entry that must win. Row 0
        // shows the × sign is parsed; row 1 has nothing up to 512, so the smallest above it wins;
        // row 2 accepts X and lists of sizes; row 3 shows 512 itself counts.
        String[][] cases = {
            {"96x96", "256×256", "1024x1024", "1"},
            {"2048x2048", "1024x1024", "4096x4096", "1"},
            {"", "48x48 600x600", "300X100", "2"},
            {"512x256", "", "", "0"},
        };
        for (int k = 0; k < cases.length; k++) {
            String[] c = cases[k];
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                list.append(i > 0 ? "," : "").append("{\"src\":\"data:image/png;base64,")
                        .append(png(10 * k + 10 + i)).append("\",\"sizes\":\"").append(c[i]).append("\"}");
            }
            ok("setMetadata", "{\"artwork\":[" + list + "]}");
            // Entry i of row k is really 10k+10+i pixels wide, so the winner is known by its
            // width; in row 0, 256×256 at index 1 gives 11.
            int expected = 10 * k + 10 + Integer.parseInt(c[3]);
            waitFor("artwork " + expected, () -> artEdge() == expected);
        }
    }
}
