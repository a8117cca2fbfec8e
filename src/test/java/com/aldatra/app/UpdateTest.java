/*
 * Covers the install permission, the download of an update from the local HTTPS server, and
 * handing it to the installer. publish() puts a fixed random archive under /updates and signs the
 * installed app with SHUM. archive() then tells the package manager what the downloaded file
 * holds, which is what the version and signature checks see. Refused downloads are checked through
 * refused(), which waits for the plugin's busy flag to clear so the next download is not turned
 * away as busy.
 */
package com.aldatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/** Jobs 5, 6 and 7: install permission, download and install of an update from Shum's server. */
public class UpdateTest extends ShellTest {
    private static final String ORIGIN = "https://localhost:8443";
    /**
     * The signer of the installed app; an archive passes the signature check only when it carries
     * this same signature.
     */
    private static final Signature SHUM = new Signature(new byte[] {1, 2, 3, 4});
    /**
     * The archive's bytes, and their SHA-512 in base64 as the download call expects it.
     */
    private byte[] apk;
    private String sha;

    private ShadowPackageManager packages() {
        return shadowOf(activity.getPackageManager());
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {signer});
        return info;
    }

    /** Android's archive parser: what the downloaded file of this version holds. */
    private void archive(String version, long versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.aldatra.app";
        info.versionName = version;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(signer);
        // Registers the parsed info under the exact path the installer downloads this version to,
        // so it must be called before the download is checked.
        packages().setPackageArchiveInfo(UpdateInstaller.apk(activity, version).getAbsolutePath(), info);
    }

    private String download(String version, String hash, long size) {
        return "{\"url\":\"" + ORIGIN + "/updates/Shum-" + version + ".apk\",\"version\":\"" + version
                + "\",\"sha512\":\"" + hash + "\",\"size\":" + size + "}";
    }

    /** A refused download's code, once its thread has let go of the busy flag after answering. */
    private String refused(String options) throws Exception {
        String code = code("downloadUpdate", options);
        // The plugin's flag that is set while a download runs; it may still be set just after the
        // answer has been sent.
        AtomicBoolean busy = ReflectionHelpers.getField(activity.getBridge().getPlugin("ShumNative").getInstance(), "downloading");
        waitFor("the download thread", () -> !busy.get());
        return code;
    }

    @Before
    public void publish() throws Exception {
        apk = new byte[300_000];
        // A fixed seed gives the same 300000 bytes, and so the same hash, on every run.
        new Random(7).nextBytes(apk);
        Path updates = Files.createDirectories(site().resolve("updates"));
        Files.write(updates.resolve("Shum-1.2.0.apk"), apk);
        sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(apk));
        // The installed app's signature is what the downloaded archive's signature is compared
        // with.
        packages().getInternalMutablePackageInfo("com.aldatra.app").signingInfo = signedBy(SHUM);
    }

    @Test
    public void installPermissionIsAskedAndItsSettingsOpen() throws Exception {
        assertFalse(ok("canInstall", "{}").getBoolean("allowed"));
        ok("openInstallSettings", "{}");
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.aldatra.app", settings.getDataString());
        packages().setCanRequestPackageInstalls(true);
        assertTrue(ok("canInstall", "{}").getBoolean("allowed"));
    }

    @Test
    public void updateIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        assertEquals("not_downloaded", code("installUpdate", "{\"version\":\"1.2.0\"}"));
        // 1.2.0 maps to 1002000, above the installed 1000000, and the archive is signed by SHUM,
        // so every check passes.
        archive("1.2.0", 1002000, SHUM);
        String progress = listen("updateProgress");
        JSONObject done = ok("downloadUpdate", download("1.2.0", sha, apk.length));
        assertTrue(done.getBoolean("ok"));
        assertEquals("1.2.0", done.getString("version"));
        assertEquals(apk.length, done.getLong("size"));
        List<JSONObject> events = events(progress);
        assertEquals(2, events.size());
        // Progress arrives after each 262144 bytes and at the end, so 300000 bytes give exactly
        // two events.
        assertEquals(262144, events.get(0).getLong("received"));
        assertEquals(apk.length, events.get(1).getLong("received"));
        assertEquals(apk.length, events.get(1).getLong("total"));

        // A verified download is still refused while installs from the app are not allowed.
        assertEquals("not_allowed", code("installUpdate", "{\"version\":\"1.2.0\"}"));
        packages().setCanRequestPackageInstalls(true);
        assertTrue(ok("installUpdate", "{\"version\":\"1.2.0\"}").getBoolean("ok"));
        Intent installer = started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The archive is handed out through the app's FileProvider with a read grant, not as a
        // file path.
        assertEquals("content://com.aldatra.app.fileprovider/updates/Shum-1.2.0.apk", installer.getDataString());
        assertEquals(UpdateInstaller.MIME, installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadRefusesWhatDoesNotMatch() throws Exception {
        // Only https is accepted.
        assertEquals("bad_url", refused(download("1.2.0", sha, apk.length).replace("https:", "http:")));
        // The declared size must equal the received byte count exactly; zero is refused as well.
        assertEquals("bad_size", refused(download("1.2.0", sha, 0)));
        assertEquals("bad_size", refused(download("1.2.0", sha, apk.length - 1)));
        assertEquals("bad_size", refused(download("1.2.0", sha, apk.length + 1)));
        // Every occurrence of one character is swapped for a different letter, so the hash differs
        // but keeps its length.
        assertEquals("bad_hash", refused(download("1.2.0", sha.replace(sha.charAt(5), sha.charAt(5) == 'A' ? 'B' : 'A'), apk.length)));
        assertEquals("bad_hash", refused(download("1.2.0", "c2hvcnQ=", apk.length)));
        // No 1.3.0 archive is on the server, so the server's 404 comes back as the error code.
        assertEquals("http_404", refused(download("1.3.0", sha, apk.length)));
        // Version code 1000000 equals the installed one, so it is not newer.
        archive("1.2.0", 1000000, SHUM);
        assertEquals("not_newer", refused(download("1.2.0", sha, apk.length)));
        archive("1.2.0", 1002000, new Signature(new byte[] {9, 9}));
        assertEquals("bad_signature", refused(download("1.2.0", sha, apk.length)));
        // None of the refused downloads leaves anything behind that installUpdate would take.
        assertEquals("not_downloaded", code("installUpdate", "{\"version\":\"1.2.0\"}"));
    }

    @Test
    public void updateUrlMustBeThisServersUpdateOfThatVersion() {
        String appUrl = ORIGIN + "/app/";
        // Null means the URL is accepted; any other value is the reason it was refused.
        assertNull(UpdateInstaller.checkUrl(ORIGIN + "/updates/Shum-1.2.0.apk", appUrl, "1.2.0", false));
        assertNull(UpdateInstaller.checkUrl("HTTPS://LOCALHOST:8443/updates/Shum-1.2.0.apk", appUrl, "1.2.0", false));
        // The version must have three numeric parts, so 1.2 is refused before the URL is looked
        // at.
        assertEquals("версия не x.y.z", UpdateInstaller.checkUrl(ORIGIN + "/updates/Shum-1.2.apk", appUrl, "1.2", false));
        assertEquals("только https", UpdateInstaller.checkUrl("http://localhost:8443/updates/Shum-1.2.0.apk", appUrl, "1.2.0", false));
        // With the last argument true, the same http URL is refused for its server rather than for
        // its scheme.
        assertEquals("не тот адрес сервера", UpdateInstaller.checkUrl("http://localhost:8443/updates/Shum-1.2.0.apk", appUrl, "1.2.0", true));
        assertEquals("не тот адрес сервера", UpdateInstaller.checkUrl("https://localhost/updates/Shum-1.2.0.apk", appUrl, "1.2.0", false));
        assertEquals("не тот адрес сервера", UpdateInstaller.checkUrl("https://shum.evil/updates/Shum-1.2.0.apk", appUrl, "1.2.0", false));
        assertEquals("лишнее в адресе", UpdateInstaller.checkUrl(ORIGIN + "/updates/Shum-1.2.0.apk?x=1", appUrl, "1.2.0", false));
        assertEquals("лишнее в адресе", UpdateInstaller.checkUrl(ORIGIN + "/updates/Shum-1.2.0.apk#x", appUrl, "1.2.0", false));
        // An encoded slash does not count as a path separator.
        assertEquals("адрес не /updates/Shum-<версия>.apk", UpdateInstaller.checkUrl(ORIGIN + "/updates%2FShum-1.2.0.apk", appUrl, "1.2.0", false));
        assertEquals("адрес не /updates/Shum-<версия>.apk", UpdateInstaller.checkUrl(ORIGIN + "/app/Shum-1.2.0.apk", appUrl, "1.2.0", false));
        assertEquals("версия в адресе не та", UpdateInstaller.checkUrl(ORIGIN + "/updates/Shum-1.2.1.apk", appUrl, "1.2.0", false));
        // Major times 1000000 plus minor times 1000 plus patch: 1.3.1 gives 1003001; a version
        // without three parts gives -1.
        assertEquals(1003001, UpdateInstaller.versionCode("1.3.1"));
        assertEquals(-1, UpdateInstaller.versionCode("1.3"));
    }
}
