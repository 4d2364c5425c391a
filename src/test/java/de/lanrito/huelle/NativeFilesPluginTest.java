package de.lanrito.huelle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import renderer.Renderer;

public class NativeFilesPluginTest extends AppTest {
    @Before public void startApp() { start(null); }

    JSONObject ask(String action, String fields) throws Exception {
        return new JSONObject(post("euNativeFiles", "{\"id\":\"5\",\"action\":\"" + action + "\"" + fields + "}").get(0));
    }

    String begin(String name, long size) throws Exception {
        return ask("begin", ",\"name\":\"" + name + "\",\"size\":" + size + ",\"type\":\"text/csv\"").optString("value", null);
    }

    JSONObject chunk(String token, byte[] bytes) throws Exception {
        return ask("chunk", ",\"token\":\"" + token + "\",\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"");
    }

    File exported(String name) {
        File[] folders = new File(activity.getCacheDir(), "exports").listFiles();
        for (File folder : folders == null ? new File[0] : folders) if (new File(folder, name).exists()) return new File(folder, name);
        return null;
    }

    @Test public void exportSharesTheFileThatThePageSent() throws Exception {
        String token = begin("bericht.csv", 5);
        chunk(token, new byte[] {1, 2, 3});
        chunk(token, new byte[] {4, 5});
        assertEquals("{\"id\":\"5\",\"value\":true}", ask("finish", ",\"token\":\"" + token + "\"").toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.lanrito.huelle.fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) { assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, in.readAllBytes()); }
        assertEquals(5, exported("bericht.csv").length());
    }

    @Test public void badRequestsAreRefusedAndLeaveNoPartialFile() throws Exception {
        assertTrue(ask("begin", ",\"name\":\"../x\",\"size\":1").has("error"));
        assertTrue(ask("begin", ",\"name\":\"\",\"size\":1").has("error"));
        assertTrue(ask("begin", ",\"name\":\"x\",\"size\":67108865").has("error"));
        String token = begin("a.csv", 2);
        assertTrue(ask("begin", ",\"name\":\"b.csv\",\"size\":1").has("error"));
        assertTrue(chunk("falsch", new byte[] {1}).has("error"));
        assertTrue(chunk(token, new byte[] {1}).getBoolean("value"));
        assertTrue(chunk(token, new byte[] {2, 3}).has("error"));
        assertNull(exported("a.csv"));
        token = begin("c.csv", 2);
        assertTrue(ask("finish", ",\"token\":\"" + token + "\"").has("error"));
        assertNull(exported("c.csv"));
    }

    @Test public void cancelExpiryNavigationAndDestroyDiscardTheExport() throws Exception {
        for (int way = 0; way < 4; way++) {
            String token = begin("d.csv", 1);
            if (way == 0) assertTrue(ask("cancel", ",\"token\":\"" + token + "\"").getBoolean("value"));
            if (way == 1) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            if (way == 2) { Renderer.navigate(view, ORIGIN + "/app/track/"); shadowOf(Looper.getMainLooper()).idle(); }
            if (way == 3) app.pause().stop().destroy();
            assertNull(exported("d.csv"));
            if (way < 3) assertTrue(chunk(token, new byte[] {1}).has("error"));
        }
    }

    @Test public void exportsOlderThanADayAreRemovedAtTheNextBegin() throws Exception {
        File old = new File(activity.getCacheDir(), "exports/alt/alt.csv"), recent = new File(activity.getCacheDir(), "exports/neu/neu.csv");
        for (File file : new File[] {old, recent}) { file.getParentFile().mkdirs(); file.createNewFile(); }
        old.getParentFile().setLastModified(System.currentTimeMillis() - 86_400_001L - 60_000L);
        begin("e.csv", 1);
        assertFalse(old.getParentFile().exists());
        assertTrue(recent.exists());
    }

    @Test public void validNameTakesPlainFileNamesOnly() {
        assertTrue(ExportRules.validName("Bericht 2026 (1).csv"));
        for (String name : new String[] {"", ".", "..", "a/b", "..\\b", "a\nb", "a\u0000b", "a\u007fb"}) assertFalse(name, ExportRules.validName(name));
    }
}
