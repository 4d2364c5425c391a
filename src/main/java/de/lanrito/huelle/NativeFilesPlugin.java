/*
 * Receives a file from the page in base64 chunks over the euNativeFiles channel, writes it to the
 * cache and offers it in a share chooser. One export is active at a time, identified by a random
 * token. begin opens the file and starts a 60-second timer, chunk appends bytes, finish closes the
 * file and shares it, and cancel discards it. cancel() is the single cleanup path for timeouts,
 * navigation, destroy and failed steps.
 */
package de.lanrito.huelle;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeFiles")
public class NativeFilesPlugin extends Plugin {
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, the largest size begin accepts.
     */
    private static final long LIMIT = 64L * 1024L * 1024L;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper once 60 seconds after begin, unless finish or cancel removes it
     * first.
     */
    private final Runnable expire = this::cancel;
    /**
     * Holds the active export: token guards each step, expected and written are byte counts, and
     * started is the begin time in milliseconds.
     */
    private String token, mime; private File active; private FileOutputStream stream; private long expected, written, started;

    public void navigationStarted() { cancel(); }

    /**
     * Closes the stream and deletes the partial file, then clears the token so later steps fail as
     * expired.
     */
    private void cancel() {
        timer.removeCallbacks(expire);
        try { if (stream != null) stream.close(); } catch (Exception ignored) {}
        stream = null; if (active != null) active.delete(); active = null; token = null;
    }

    @Override public void load() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        try {
            String script; try (InputStream in = getContext().getAssets().open("native-files/bridge.js")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int len;
                while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len); script = out.toString("UTF-8");
            }
            WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeFiles", Collections.singleton("https://app.example"), (view, message, source, main, reply) -> {
                if (!main || !AppAuthRules.origin(source.toString(), "https://app.example") || !AppAuthRules.origin(view.getUrl(), "https://app.example")) return;
                JSONObject output = new JSONObject();
                // Failures before a request is accepted leave the running export untouched.
                boolean reset = false;
                try {
                    JSONObject request = new JSONObject(message.getData());
                    String id = request.getString("id"); if (!id.matches("[0-9]{1,12}")) return; output.put("id", id);
                    String action = request.getString("action");
                    if (action.equals("begin")) {
                        // A second begin within 60 seconds of the first is refused; an older
                        // export is discarded by the cancel() below.
                        if (token != null && System.currentTimeMillis()-started < 60_000L) throw new Exception("busy");
                        // reset is set right after the old export is cancelled, so a bad name or
                        // size also cleans up the newly started state.
                        cancel(); reset = true; String name = request.getString("name"); long size = request.getLong("size");
                        if (!ExportRules.validName(name) || size < 0L || size > LIMIT) throw new Exception("file");
                        File root = new File(getContext().getCacheDir(), "exports"); root.mkdirs();
                        // Cache entries older than 24 hours (86,400,000 ms) are deleted, including
                        // the files one level inside each folder.
                        File[] old = root.listFiles(); if (old != null) for (File item : old) if (item.lastModified() < System.currentTimeMillis()-86_400_000L) { File[] nested = item.listFiles(); if (nested != null) for (File one : nested) one.delete(); item.delete(); }
                        // A fresh UUID folder lets the file keep its own name without clashing
                        // with other exports.
                        File folder = new File(root, UUID.randomUUID().toString()); folder.mkdirs(); active = new File(folder,name);
                        stream = new FileOutputStream(active); token = UUID.randomUUID().toString(); expected = size; written = 0L; started = System.currentTimeMillis();
                        // A missing or malformed type falls back to application/octet-stream.
                        timer.postDelayed(expire, 60_000L); mime = request.optString("type","application/octet-stream"); if (!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) mime="application/octet-stream";
                        output.put("value", token);
                    } else {
                        // Each step needs the current token and must come within 60 seconds of
                        // begin.
                        if (token == null || !token.equals(request.optString("token")) || System.currentTimeMillis()-started > 60_000L) throw new Exception("expired");
                        reset = true;
                        // A chunk may hold at most 262,144 base64 characters, about 196,608 bytes
                        // decoded; bytes past expected are refused and the export is cancelled.
                        if (action.equals("cancel")) { cancel(); output.put("value", true); }
                        else if (action.equals("chunk")) { String data = request.getString("data"); if (data.length() > 262_144) throw new Exception("chunk"); byte[] bytes = Base64.decode(data, Base64.NO_WRAP); if (written+bytes.length > expected) throw new Exception("size"); stream.write(bytes); written += bytes.length; output.put("value", true); }
                        else if (action.equals("finish")) {
                            // finish requires exactly expected bytes, so a short upload fails and
                            // is deleted.
                            if (written != expected) throw new Exception("incomplete"); stream.close(); stream = null; Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName()+".fileprovider", active);
                            Intent share = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setClipData(ClipData.newRawUri("Export", uri));
                            getActivity().startActivity(Intent.createChooser(share, "Datei speichern oder teilen"));
                            // active is cleared so a later cancel() keeps the shared file; cache
                            // cleanup removes it after a day.
                            active = null; token = null; timer.removeCallbacks(expire); output.put("value", true);
                        } else throw new Exception("action");
                    }
                } catch (Exception ignored) { if (reset) cancel(); try { output.put("error", "Datei konnte nicht exportiert werden. Bitte erneut versuchen."); } catch (Exception ignored2) {} }
                // Every accepted message gets a reply with its id, and failures add the error
                // field.
                reply.postMessage(output.toString());
            });
            JSONObject config = new JSONObject().put("origin", "https://app.example");
            // The bridge asset is called with the origin JSON and runs at document start on the
            // app origin only.
            WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script + "(" + config + ");", Collections.singleton("https://app.example"));
        } catch (Exception ignored) { cancel(); }
    }

    /**
     * An unfinished export is deleted when the plugin is destroyed.
     */
    @Override protected void handleOnDestroy() { cancel(); }
}
