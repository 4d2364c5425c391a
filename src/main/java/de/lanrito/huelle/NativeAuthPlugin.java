package de.lanrito.huelle;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeAuth")
public class NativeAuthPlugin extends Plugin {
    /**
     * Holds the verifier and state record between begin() and the matching return link in
     * deliver().
     */
    private AppAuthStore store;
    /**
     * Set to false when either WebView feature is missing or setup in load() throws. The message
     * bridge and deliver() then stay off, and startPlain() only shows the error toast.
     */
    private boolean supported;
    /**
     * Is true only from an onPageLoaded on the app origin until the next onPageStarted, so a
     * return link is never injected into a half-loaded or foreign page.
     */
    private boolean documentReady;
    /**
     * Holds at most one return link; a newer auth intent replaces one that has not yet been
     * delivered.
     */
    private Uri pending;
    private String bridgeScript;
    private String redemptionScript;

    // Non-HTTPS origins use a separate "-test" scheme.
    private String scheme() { return getContext().getString(R.string.custom_url_scheme) + ("https://app.example".startsWith("http://") ? "-test" : ""); }
    private void problem() { Toast.makeText(getContext(), "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.", Toast.LENGTH_LONG).show(); }

    /**
     * Reads the whole asset as UTF-8 text and closes the stream on every path; a missing asset
     * throws, which makes load() disable the plugin.
     */
    private String asset(String name) throws Exception {
        try (InputStream in = getContext().getAssets().open("native-auth/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            return out.toString("UTF-8");
        }
    }

    @Override public void load() {
        store = new AppAuthStore(getContext());
        // Both features are needed: one receives page messages and the other injects the bridge
        // before any page script runs.
        supported = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (!supported) return;
        try {
            bridgeScript = asset("bridge.js");
            redemptionScript = asset("redeem.js");
            JSONObject config = new JSONObject()
                    .put("origin", "https://app.example")
                    .put("client", "app:track")
                    .put("scheme", scheme())
                    .put("suite", AppAuthRules.suite("track"));
            WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeAuth",
                    Collections.singleton("https://app.example"), (view, message, source, main, reply) -> {
                        // Messages from subframes, other origins, or a WebView that has navigated
                        // away get no reply at all.
                        if (!main || !AppAuthRules.origin(source.toString(), "https://app.example") || !AppAuthRules.origin(view.getUrl(), "https://app.example")) return;
                        JSONObject output = new JSONObject();
                        try {
                            JSONObject request = new JSONObject(message.getData());
                            String id = request.getString("id");
                            // The id must be 1 to 12 digits, so "42" passes, while "4a" or a
                            // 13-digit id is dropped without a reply; valid ids are echoed so the
                            // page can match replies.
                            if (!id.matches("[0-9]{1,12}")) return;
                            output.put("id", id);
                            String action = request.getString("action");
                            // flush is answered before the action check, so it works even when
                            // suite sign-in is off.
                            if (action.equals("flush")) {
                                CookieManager.getInstance().flush();
                                reply.postMessage(output.put("value", true).toString());
                                return;
                            }
                            // suite is accepted only while AppAuthRules.suite("track") holds; any
                            // other action falls to the catch and returns the error field.
                            if (!action.equals("begin") && !(action.equals("suite") && AppAuthRules.suite("track"))) throw new Exception("action");
                            JSONObject value = begin();
                            if (action.equals("suite")) { openSuite(value, request.optString("weiter", null)); output.put("value", true); }
                            else output.put("value", new JSONObject().put("state", value.getString("state")).put("challenge", AppAuthRules.challenge(value.getString("verifier"))));
                        } catch (Exception ignored) { try { output.put("error", "Anmeldung nicht verfügbar"); } catch (Exception ignored2) {} }
                        reply.postMessage(output.toString());
                    });
            // The bridge asset is called with the config JSON as its argument and runs at document
            // start on the app origin only.
            WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), bridgeScript + "(" + config + ");", Collections.singleton("https://app.example"));
            Uri initial = getActivity().getIntent().getData();
            // A cold-start auth link is parked and delivered later, once the first page on the app
            // origin has loaded.
            if (initial != null && scheme().equals(initial.getScheme()) && "auth".equals(initial.getHost())) pending = initial;
        } catch (Exception ignored) { supported = false; problem(); }
    }

    void attach() {
        bridge.addWebViewListener(new WebViewListener() {
            @Override public void onPageStarted(WebView view) { documentReady = false; }
            // Delivery is retried after each load, which covers links that arrived while the page
            // was not ready.
            @Override public void onPageLoaded(WebView view) { documentReady = AppAuthRules.origin(view.getUrl(), "https://app.example"); deliver(); }
        });
    }

    /**
     * Saves the record before anything uses it, so the return link can be checked against it; at
     * is the creation time in milliseconds.
     */
    private JSONObject begin() throws Exception {
        JSONObject value = new JSONObject()
                .put("verifier", AppAuthRules.random(32)).put("state", AppAuthRules.random(24))
                .put("origin", "https://app.example").put("at", System.currentTimeMillis());
        store.save(value);
        return value;
    }

    private void openSuite(JSONObject value, String weiter) throws Exception {
        String target = AppAuthRules.start("https://app.example", "track", scheme(),
                AppAuthRules.challenge(value.getString("verifier")), value.getString("state"), weiter);
        // If no activity can open the start URL, the saved record is cleared and the error is
        // rethrown so the caller shows the toast.
        try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))); }
        catch (Exception e) { store.clear(); throw e; }
    }

    /**
     * Returns false only for URLs that are not a plain start link; otherwise it returns true,
     * meaning the URL is handled, even when starting fails.
     */
    boolean startPlain(Uri uri) {
        if (!AppAuthRules.plainStart(uri.toString(), "https://app.example", "track")) return false;
        if (!supported) { problem(); return true; }
        try { openSuite(begin(), uri.getQueryParameter("weiter")); } catch (Exception ignored) { problem(); }
        return true;
    }
    @Override protected void handleOnNewIntent(Intent intent) {
        Uri uri = intent.getData();
        // Only links with this plugin's scheme and host auth are taken; deliver() may still wait
        // for the page.
        if (uri != null && scheme().equals(uri.getScheme()) && "auth".equals(uri.getHost())) { pending = uri; deliver(); }
    }

    private void deliver() {
        if (pending == null || !supported || !documentReady || !AppAuthRules.origin(bridge.getWebView().getUrl(), "https://app.example")) return;
        // pending is cleared before parsing, so a bad link is reported once and never retried.
        Uri uri = pending; pending = null;
        try {
            Map<String, String> parsed = AppAuthRules.parseReturn(uri.toString(), scheme());
            JSONObject value = parsed == null ? null : store.take(parsed.get("state"), "https://app.example");
            // A link with no matching saved record, or whose state or origin differs, ends in the
            // error toast.
            if (value == null || !parsed.get("state").equals(value.getString("state")) || !"https://app.example".equals(value.getString("origin"))) throw new Exception("return");
            JSONObject payload = new JSONObject().put("origin", "https://app.example").put("client", "app:track")
                    .put("code", parsed.get("code")).put("state", parsed.get("state")).put("verifier", value.getString("verifier"))
                    .put("endpoint", AppAuthRules.base("track") + "/app/einloesen")
                    .put("start", "/app/track/");
            // The redemption asset is called with the payload, which includes the verifier, the
            // redemption endpoint and the start path.
            bridge.getWebView().evaluateJavascript(redemptionScript + "(" + payload + ");", null);
        } catch (Exception ignored) { problem(); }
    }
}
