/*
 * Prepares content for the system share sheet. write saves bytes atomically into a cache
 * subfolder, first purging files older than KEEP_MS, and uriFor exposes the result through the
 * app's FileProvider authority. joinText and safeUrl shape the text. sendIntent builds an
 * ACTION_SEND intent carrying either a stream or plain text. chooser wraps that intent so the
 * user's pick is broadcast back to this package with the caller's token.
 */
package com.aldatra.app;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class ShareSender {
    static final String DIR = "share";
    static final String ACTION_CHOSEN = "com.aldatra.app.SHARE_CHOSEN";
    static final String EXTRA_TOKEN = "shum.share.token";
    // сколько файлы для шаринга живут в кэше
    static final long KEEP_MS = 60L * 60_000L;
    static final int MAX_TEXT = 2000;
    static final int MAX_TITLE = 300;

    private ShareSender() {
    }

    static File dir(Context context) {
        return new File(context.getCacheDir(), DIR);
    }

    /**
     * Deletes entries whose age exceeds KEEP_MS (3,600,000 ms), so a file last modified 61 minutes
     * before now goes and one from 59 minutes ago stays. If the folder is missing, listFiles
     * returns null and nothing happens.
     */
    static void cleanup(Context context, long now) {
        File[] all = dir(context).listFiles();
        if (all == null) return;
        for (File stale : all) {
            if (now - stale.lastModified() > KEEP_MS) stale.delete();
        }
    }

    static File write(Context context, String name, byte[] bytes) throws IOException {
        File folder = dir(context);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("папка для файла не создалась");
        }
        cleanup(context, System.currentTimeMillis());
        File out = new File(folder, name);
        File temp = new File(folder, "." + name + ".part");
        try (FileOutputStream stream = new FileOutputStream(temp)) {
            stream.write(bytes);
            stream.getFD().sync();
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        // пишем во временный файл и переименовываем, чтобы не отдать недописанный
        if (!temp.renameTo(out)) {
            out.delete();
            if (!temp.renameTo(out)) {
                temp.delete();
                throw new IOException("файл не записался");
            }
        }
        return out;
    }

    static Uri uriFor(Context context, File file) {
        return FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", file);
    }

    /** Склеивает текст и ссылку, не повторяя ссылку, уже входящую в текст. */
    static String joinText(String text, String url) {
        String clean = text == null ? "" : text.trim();
        String tail = url == null ? "" : url.trim();
        String joined;
        if (clean.isEmpty()) joined = tail;
        else if (tail.isEmpty() || clean.contains(tail)) joined = clean;
        else joined = clean + "\n" + tail;
        return joined.length() > MAX_TEXT ? joined.substring(0, MAX_TEXT) : joined;
    }

    /** Пропускаем только http(s)-адрес без пробельных символов, иначе пустая строка. */
    static String safeUrl(String url) {
        String clean = url == null ? "" : url.trim();
        return clean.matches("(?i)^https?://[^\\s]{1,1990}$") ? clean : "";
    }

    static Intent sendIntent(Uri uri, String mime, String text, String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        if (uri != null) {
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // без clip-data право на чтение uri может не дойти до получателя
            send.setClipData(ClipData.newRawUri("", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        // text and title must be non-null. Empty ones add no extras.
        if (!text.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, text);
        if (!title.isEmpty()) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TITLE, title);
        }
        return send;
    }

    static Intent chooser(Context context, Intent send, String label, String token) {
        // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, a newer chooser
        // overwrites the token in any earlier pending intent.
        PendingIntent pick = PendingIntent.getBroadcast(context, 2101,
                new Intent(ACTION_CHOSEN).setPackage(context.getPackageName())
                        .putExtra(EXTRA_TOKEN, token),
                // изменяемый, чтобы система дописала выбранное приложение
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0));
        return Intent.createChooser(send, label, pick.getIntentSender());
    }
}
