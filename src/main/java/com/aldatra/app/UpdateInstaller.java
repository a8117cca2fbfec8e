/*
 * Checks, downloads, verifies and hands an app update APK to the Android installer. checkUrl
 * validates the address against the server URL and version string. download streams the file into
 * the cache directory, checking its length and SHA-512 and renaming it from .part only once both
 * match. checkArchive then reads the file through PackageManager and compares the package name,
 * version, version code and signer with the installed app. install does not re-check the file, so
 * checkArchive must run first; canInstall reports whether installing packages is allowed, and the
 * updates directory is shared by download, apk and cleanup.
 */
package com.aldatra.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Встроенное обновление APK.
 *
 * Защиты: https только; хост = хосту сервера; путь ТОЛЬКО
 * /updates/Shum-x.y.z.apk (и совпадение с версией метаданных); версия жёстко
 * x.y.z; подпись скачанного APK = подписи текущей
 * установки; строго новее; лимит размера 300 МБ.
 */
final class UpdateInstaller {

    /**
     * 300 MiB, that is 314,572,800 bytes; download rejects a declared size above this or at most
     * zero.
     */
    static final long MAX_SIZE = 300L * 1024 * 1024;

    /**
     * Minor and patch parts are capped at three digits so that versionCode can pack them into
     * separate thousands without overlap.
     */
    static final Pattern VERSION = Pattern.compile("^(\\d{1,4})\\.(\\d{1,3})\\.(\\d{1,3})$");
    /**
     * Group 1 captures the version in the file name; checkUrl requires it to equal the metadata
     * version exactly.
     */
    static final Pattern PATH = Pattern.compile("^/updates/Shum-(\\d{1,4}\\.\\d{1,3}\\.\\d{1,3})\\.apk$");
    static final String MIME = "application/vnd.android.package-archive";

    private UpdateInstaller() {}

    /** Причина отказа: исключение с машинным кодом. */
    static final class UpdateError extends Exception {
        /**
         * Machine-readable reason such as "bad_size", "bad_hash" or "http_404", kept apart from
         * the human-readable message.
         */
        final String code;
        UpdateError(String code, String message) { super(message); this.code = code; }
    }

    /**
     * download calls this roughly every 256 KiB and once more when the byte count reaches the
     * declared size.
     */
    interface Progress { void onProgress(long done, long total); }

    /** null — проверки адреса пройдены; иначе короткая юзер-читаемая причина отказа. */
    static String checkUrl(String url, String appUrl, String version, boolean allowHttp) {
        // Failures come back as message strings, not exceptions; only null means the address
        // passed.
        if (url == null || appUrl == null || version == null) return "нет адреса или версии";
        if (!VERSION.matcher(version).matches()) return "версия не x.y.z";
        Uri uri = Uri.parse(url);
        Uri server = Uri.parse(appUrl);
        // The scheme is lowercased, so "HTTPS" passes, and a missing scheme becomes "" and is
        // rejected.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) && !(allowHttp && "http".equals(scheme))) return "только https";
        // The scheme must also match the server's, so an http address against an https server
        // fails even when allowHttp is set.
        if (!scheme.equals(server.getScheme() == null ? "" : server.getScheme().toLowerCase(Locale.ROOT))) return "не тот адрес сервера";
        // The authority is host plus port, so "host" and "host:8443" are different servers; letter
        // case is ignored.
        if (uri.getEncodedAuthority() == null || server.getEncodedAuthority() == null
                || !uri.getEncodedAuthority().equalsIgnoreCase(server.getEncodedAuthority())) return "не тот адрес сервера";
        if (uri.getUserInfo() != null || uri.getEncodedQuery() != null || uri.getEncodedFragment() != null)
            return "лишнее в адресе";
        // The encoded path is matched, so percent-escaped characters cannot stand in for digits or
        // dots.
        Matcher m = PATH.matcher(uri.getEncodedPath() == null ? "" : uri.getEncodedPath());
        if (!m.matches()) return "адрес не /updates/Shum-<версия>.apk";
        // For example, version 1.3.1 with a file name of version 1.3.2 is rejected here.
        if (!m.group(1).equals(version)) return "версия в адресе не та";
        return null;
    }

    /** 1.3.1 -> 1003001. */
    static long versionCode(String version) {
        // Null and malformed versions both yield -1.
        Matcher m = VERSION.matcher(version == null ? "" : version);
        if (!m.matches()) return -1;
        // Example: 1.3.1 gives 1×1,000,000 + 3×1,000 + 1 = 1003001.
        return Long.parseLong(m.group(1)) * 1_000_000L
                + Long.parseLong(m.group(2)) * 1_000L
                + Long.parseLong(m.group(3));
    }

    static File dir(Context ctx) { return new File(ctx.getCacheDir(), "updates"); }

    static File apk(Context ctx, String version) { return new File(dir(ctx), "Shum-" + version + ".apk"); }

    /** Качает Shum-<версия>.apk во внутренний кэш, сверяя размер и SHA-512 из метаданных. */
    static File download(Context ctx, String url, String version, String sha512, long size,
                         Progress prog) throws UpdateError {
        // The declared size is mandatory and also bounds the read loop below.
        if (size <= 0 || size > MAX_SIZE) throw new UpdateError("bad_size", "размер обновления не подходит");
        byte[] expected;
        // Invalid base64 becomes an empty array, so it fails the 64-byte (512-bit) length check.
        try { expected = Base64.decode(sha512 == null ? "" : sha512, Base64.DEFAULT); }
        catch (IllegalArgumentException e) { expected = new byte[0]; }
        if (expected.length != 64) throw new UpdateError("bad_hash", "в описании выпуска нет SHA-512");
        File d = dir(ctx);
        if (!d.isDirectory() && !d.mkdirs()) throw new UpdateError("io", "не создать папку для обновления");
        File[] old = d.listFiles();
        // Clears every earlier download, including other versions and stale .part files; failed
        // deletes are ignored.
        if (old != null) for (File f : old) f.delete();
        // Data goes to .part first, so the final apk path exists only after size and hash have
        // matched.
        File part = new File(d, "Shum-" + version + ".apk.part");
        File dst = apk(ctx, version);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so a 3xx response fails the 200 check and the host
            // approved by checkUrl cannot change.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Identity encoding makes the counted bytes equal the file bytes rather than a
            // compressed stream.
            conn.setRequestProperty("Accept-Encoding", "identity");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new UpdateError("http_" + code, "сервер ответил " + code);
            MessageDigest sha = MessageDigest.getInstance("SHA-512");
            long total = 0;
            long lastReport = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Aborts as soon as the stream passes the declared size, before the extra
                    // chunk is written.
                    if (total > size) throw new UpdateError("bad_size", "файл больше, чем в описании выпуска");
                    sha.update(buf, 0, n);
                    out.write(buf, 0, n);
                    // For a 1 MiB file, progress is reported at 256, 512, 768 and 1024 KiB.
                    if (prog != null && (total - lastReport >= 256 * 1024 || total == size)) {
                        prog.onProgress(total, size);
                        lastReport = total;
                    }
                }
            }
            // Fewer bytes than declared means the transfer was cut short.
            if (total != size) throw new UpdateError("bad_size", "файл скачался не целиком");
            // Constant-time comparison of the computed digest with the decoded expected one.
            if (!MessageDigest.isEqual(sha.digest(), expected))
                throw new UpdateError("bad_hash", "контрольная сумма не сходится");
            if (!part.renameTo(dst)) throw new UpdateError("io", "не сохранить файл обновления");
            return dst;
        } catch (UpdateError e) {
            part.delete();
            throw e;
        } catch (Exception e) {
            part.delete();
            throw new UpdateError("network", "не скачалось: " + e.getMessage());
        } finally {
            // The connection is released on success and on every failure path.
            if (conn != null) conn.disconnect();
        }
    }

    /** SHA-512 файла (base64). */
    static String sha512(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        // Same digest as download verifies, encoded as base64 without line breaks.
        return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
    }

    /** Тот же Shum, строго новее и подписан тем же ключом. Иначе UpdateError("bad_apk"/"not_newer"/"bad_signature"). */
    static void checkArchive(Context ctx, File apk, String version) throws UpdateError {
        PackageManager pm = ctx.getPackageManager();
        // API 28 and later reports signers through signingInfo; older releases fill signatures.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (archive == null) throw new UpdateError("bad_apk", "файл не читается как APK");
        if (!ctx.getPackageName().equals(archive.packageName)) throw new UpdateError("bad_apk", "это не Shum");
        // versionName inside the archive must equal the requested version string exactly.
        if (!version.equals(archive.versionName)) throw new UpdateError("bad_apk", "версия внутри APK не та");
        PackageInfo current;
        try { current = pm.getPackageInfo(ctx.getPackageName(), flags); }
        catch (PackageManager.NameNotFoundException e) { throw new UpdateError("bad_apk", "не прочитать установленную версию"); }
        // Compares the manifest version codes; an equal code is rejected as well as a lower one.
        if (PackageInfoCompat.getLongVersionCode(archive) <= PackageInfoCompat.getLongVersionCode(current))
            throw new UpdateError("not_newer", "эта версия уже стоит или новее");
        Signature[] a = signers(archive);
        // Если на 28+ signingInfo архива пуст, берём подписи архива по старому флагу GET_SIGNATURES.
        if ((a == null || a.length == 0) && Build.VERSION.SDK_INT >= 28) {
            PackageInfo legacy = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            a = legacy != null ? legacy.signatures : null;
        }
        if (!sameSigner(a, signers(current)))
            throw new UpdateError("bad_signature", "APK подписан чужим ключом");
    }

    private static Signature[] signers(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null) return null;
            // With several signers, the APK's signer list is used; otherwise the certificate
            // history, whose last entry is the current key after rotation.
            return info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures;
    }

    /** Тот же signer — по ПОСЛЕДНЕМУ элементу цепочки. */
    private static boolean sameSigner(Signature[] a, Signature[] b) {
        if (a == null || b == null || a.length == 0 || b.length == 0) return false;
        // Only the final entry of each array is compared, as encoded bytes.
        return Arrays.equals(a[a.length - 1].toByteArray(), b[b.length - 1].toByteArray());
    }

    /** Запускает системный установщик по FileProvider. UpdateError("no_installer") если нет. */
    static void install(Context ctx, File apk) throws UpdateError {
        // The provider authority is the package name plus ".fileprovider", and the file must sit
        // in a path that provider exposes.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A missing installer surfaces as ActivityNotFoundException, a RuntimeException.
        try { ctx.startActivity(i); }
        catch (RuntimeException e) { throw new UpdateError("no_installer", "установщик Android не открылся"); }
    }

    static boolean canInstall(Context ctx) {
        // Below API 26 there is no per-app install permission to check.
        return Build.VERSION.SDK_INT < 26
                || ctx.getPackageManager().canRequestPackageInstalls();
    }

    /** Удалить всё скачанное. */
    static void cleanup(Context ctx) {
        // Removes the files but keeps the directory; listFiles gives null when it does not exist.
        File[] files = dir(ctx).listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
