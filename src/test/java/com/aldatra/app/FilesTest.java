package com.aldatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 11 and 12: saveFile and shareFile from the page, and the rules they rest on. */
public class FilesTest extends ShellTest {

    private ShadowContentResolver resolver() {
        return shadowOf(activity.getApplicationContext().getContentResolver());
    }

    @Test
    public void saveFileGoesToDownloadsOrThroughThePicker() throws Exception {
        Uri item = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream downloads = new ByteArrayOutputStream();
        resolver().registerOutputStream(item, downloads);
        JSONObject saved = ok("saveFile",
                "{\"base64\":\"data:text/plain;base64,SGVsbG8=\",\"name\":\"notes.txt\",\"mime\":\"text/plain\"}");
        assertEquals(item.toString(), saved.getString("uri"));
        assertEquals("downloads", saved.getString("where"));
        assertEquals("Hello", downloads.toString("UTF-8"));
        ContentValues inserted = resolver().getInsertStatements().get(0).getContentValues();
        assertEquals("notes.txt", inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(0, (int) resolver().getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.MediaColumns.IS_PENDING));

        String id = post("saveFile", "{\"base64\":\"AAEC\",\"name\":\"a.bin\",\"picker\":true}");
        Intent picker = started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("a.bin", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/a.bin");
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        resolver().registerOutputStream(picked, document);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject viaPicker = answer(id).getJSONObject("data");
        assertEquals("picker", viaPicker.getString("where"));
        assertArrayEquals(new byte[] {0, 1, 2}, document.toByteArray());

        id = post("saveFile", "{\"base64\":\"AAEC\",\"name\":\"b.bin\",\"picker\":true}");
        picker = started();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", answer(id).getJSONObject("error").getString("code"));
        assertEquals("no_data", code("saveFile", "{\"base64\":\"\"}"));
        assertEquals("bad_data", code("saveFile", "{\"base64\":\"not base64!\"}"));
    }

    @Test
    public void shareFileOffersTheFileAndReportsTheChosenApp() throws Exception {
        String id = post("shareFile", "{\"base64\":\"SGVsbG8=\",\"name\":\"hi.txt\",\"mime\":\"text/plain\","
                + "\"text\":\"Listen\",\"url\":\"https://shum.example/t/1\",\"title\":\"Track\"}");
        String early = post("shareFile", "{\"text\":\"before the chooser\"}");
        pluginThreadDone();
        assertEquals("busy", answer(early).getJSONObject("error").getString("code"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Listen\nhttps://shum.example/t/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Track", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.aldatra.app.fileprovider/share/hi.txt", uri.toString());
        File written = new File(activity.getCacheDir(), "share/hi.txt");
        assertEquals("Hello", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
        assertEquals("busy", code("shareFile", "{\"text\":\"again\"}"));

        // The system fills in the chosen app and sends the chooser's intent sender, then the result.
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER,
                IntentSender.class);
        chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("org.telegram.messenger", "Share")), null, null);
        idle();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        JSONObject shared = answer(id).getJSONObject("data");
        assertEquals("shared", shared.getString("result"));
        assertEquals("org.telegram.messenger", shared.getString("app"));

        id = post("shareFile", "{\"text\":\"Only a link\",\"url\":\"javascript:alert(1)\"}");
        chooser = started();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals("Only a link", send.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals("cancelled", answer(id).getJSONObject("data").getString("result"));
        assertEquals("no_data", code("shareFile", "{\"title\":\"only a title\"}"));
    }

    @Test
    public void base64LengthLimitAndDecode() {
        assertEquals(5, Base64Data.decodedLength("SGVsbG8=", 0));
        assertEquals(4, Base64Data.decodedLength("SGVsbA==", 0));
        assertEquals(2, Base64Data.decodedLength("SGk", 0));
        assertEquals(3, Base64Data.decodedLength("AAEC", 0));
        assertEquals(0, Base64Data.decodedLength("data:,", 6));
        assertEquals(2, Base64Data.decodedLength("data:text/plain;base64,SGk=", 23));
        assertEquals(2, Base64Data.decodedLength("SG\r\nk=", 0));
        assertEquals(-1, Base64Data.decodedLength("S", 0));
        assertEquals(-1, Base64Data.decodedLength("SG=k", 0));
        assertEquals(-1, Base64Data.decodedLength("SGk===", 0));
        assertEquals(-1, Base64Data.decodedLength("data:text/plain,hi", 0));

        assertEquals(50, Base64Data.limit(100, 1000));
        assertEquals(1000, Base64Data.limit(1 << 20, 1000));
        assertEquals(0, Base64Data.limit(-4, 1000));

        assertArrayEquals("Hi".getBytes(StandardCharsets.UTF_8),
                Base64Data.decode("data:text/plain;base64,SGk=", 23, 2));
        assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, Base64Data.decode("-_8", 0, 2));
    }

    @Test
    public void namesTypesTextsAndLinksAreMadeSafe() {
        assertEquals("_x_evil.txt", FileSaver.safeName("../x/evil.txt"));
        assertEquals("a_b_.pdf", FileSaver.safeName(" a:b?.pdf "));
        assertEquals(FileSaver.FALLBACK_NAME, FileSaver.safeName(".."));
        assertEquals(FileSaver.FALLBACK_NAME, FileSaver.safeName(null));
        assertEquals(FileSaver.FALLBACK_NAME, FileSaver.safeName("//"));
        String longName = FileSaver.safeName("x".repeat(300) + ".mp3");
        assertEquals(120, longName.length());
        assertTrue(longName.endsWith(".mp3"));

        assertEquals("text/plain", FileSaver.safeMime("Text/Plain; charset=utf-8"));
        assertEquals("image/svg+xml", FileSaver.safeMime("image/svg+xml"));
        assertEquals(FileSaver.FALLBACK_MIME, FileSaver.safeMime("text"));
        assertEquals(FileSaver.FALLBACK_MIME, FileSaver.safeMime("text/plain\nX: y"));
        assertEquals(FileSaver.FALLBACK_MIME, FileSaver.safeMime(null));

        assertEquals("Song\nhttps://s.ru/1", ShareSender.joinText(" Song ", "https://s.ru/1"));
        assertEquals("Song https://s.ru/1", ShareSender.joinText("Song https://s.ru/1", "https://s.ru/1"));
        assertEquals("https://s.ru/1", ShareSender.joinText("", "https://s.ru/1"));
        assertEquals("Song", ShareSender.joinText("Song", null));
        assertEquals(ShareSender.MAX_TEXT, ShareSender.joinText("x".repeat(2500), "").length());

        assertEquals("https://s.ru/a?b=1", ShareSender.safeUrl(" https://s.ru/a?b=1 "));
        assertEquals("HTTP://S.RU/", ShareSender.safeUrl("HTTP://S.RU/"));
        assertEquals("", ShareSender.safeUrl("javascript:alert(1)"));
        assertEquals("", ShareSender.safeUrl("https://s.ru/a b"));
        assertEquals("", ShareSender.safeUrl(null));
        assertEquals("", ShareSender.safeUrl("https://" + "a".repeat(2000)));
    }
}
