/*
 * Stand-in for the WebView renderer (Chromium's WebView provider), which Robolectric lacks: the
 * message-listener and document-start-script features, kept per WebView with their origin rules;
 * pages that load to 100 % and into the history; links that first ask the WebViewClient; page
 * messages on a channel; a WebView package; a service worker controller. It runs no script.
 */
package renderer;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Renderer extends ShadowWebView {
    private final Map<String, Set<String>> rules = new HashMap<>();
    private final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    private final Map<String, Set<String>> scripts = new LinkedHashMap<>();

    public static Renderer of(WebView view) { return (Renderer) Shadow.extract(view); }

    @Implementation protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "130.0.6723.58";
        return info;
    }

    /**
     * Progress is fixed at 100 here; a real WebView reports the actual progress of the load.
     */
    @Implementation protected int getProgress() { return 100; }

    @Implementation @Override protected void loadUrl(String url, Map<String, String> headers) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, headers);
        pushEntryToHistory(url);
    }

    /** A link in the page: the WebViewClient may take it over. */
    public static void navigate(WebView view, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        if (!of(view).getWebViewClient().shouldOverrideUrlLoading(view, request)) view.loadUrl(url);
    }

    /** A frame of origin posts data on a channel that its rules show it; returns the replies. */
    public static List<String> post(WebView view, String channel, String origin, boolean main, String data) {
        List<String> replies = new ArrayList<>();
        Set<String> allowed = of(view).rules.get(channel);
        // Origins are matched as exact strings here, whereas WebView reads the rules as origin
        // patterns, including wildcard subdomains.
        if (allowed == null || !allowed.contains(origin)) return replies;
        of(view).listeners.get(channel).onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), main, new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { replies.add(message); }
            @Override public void postMessage(byte[] message) {}
        });
        return replies;
    }

    /** The document-start scripts that run in a page of origin. */
    public static List<String> scripts(WebView view, String origin) {
        List<String> found = new ArrayList<>();
        of(view).scripts.forEach((script, allowed) -> { if (allowed.contains(origin)) found.add(script); });
        return found;
    }

    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation public static boolean isFeatureSupported(String feature) {
            // Only these two features report as supported; on a device the answer depends on the
            // installed WebView.
            return feature.equals(WebViewFeature.WEB_MESSAGE_LISTENER) || feature.equals(WebViewFeature.DOCUMENT_START_SCRIPT);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation public static void addWebMessageListener(WebView view, String name, Set<String> rules, WebViewCompat.WebMessageListener listener) {
            of(view).rules.put(name, rules);
            of(view).listeners.put(name, listener);
        }

        @Implementation public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> rules) {
            of(view).scripts.put(script, rules);
            return () -> of(view).scripts.remove(script);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // Gives null settings and ignores the client, whereas the framework controller
                // returns its settings object and keeps the client.
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
