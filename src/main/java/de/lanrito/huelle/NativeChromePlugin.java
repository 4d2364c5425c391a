package de.lanrito.huelle;

import android.graphics.Color;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;

@CapacitorPlugin(name = "NativeChrome")
public class NativeChromePlugin extends Plugin {
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayout;
    /**
     * null means the keyboard state is unknown, so the next layout pass always notifies the page.
     */
    private Boolean lastIme = null;
    private int lastWidth = -1;
    private int lastHeight = -1;

    @Override public void load() {
        // Without both WebView features the plugin does nothing, and attach() still works on its
        // own.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        try {
            String script; try (InputStream in = getContext().getAssets().open("native-chrome/bridge.js")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int len;
                while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len); script = out.toString("UTF-8");
            }
            WebViewCompat.addWebMessageListener(bridge.getWebView(), "euNativeChrome", Collections.singleton("https://app.example"), (view, message, source, main, reply) -> {
                if (!main || !AppAuthRules.origin(source.toString(), "https://app.example") || !AppAuthRules.origin(view.getUrl(), "https://app.example")) return;
                try {
                    JSONObject request = new JSONObject(message.getData());
                    String color = request.getString("color");
                    // Only #RRGGBB is accepted, e.g. #1a2B3c; a short or alpha form is dropped
                    // before parseColor could throw.
                    if (!color.matches("#[0-9a-fA-F]{6}")) return;
                    // light picks dark icons on both bars; a missing field throws and is ignored,
                    // leaving the bars unchanged.
                    boolean light = request.getBoolean("light");
                    getActivity().getWindow().setStatusBarColor(Color.parseColor(color));
                    getActivity().getWindow().setNavigationBarColor(Color.parseColor(color));
                    WindowInsetsControllerCompat chrome = WindowCompat.getInsetsController(getActivity().getWindow(), view);
                    chrome.setAppearanceLightStatusBars(light);
                    chrome.setAppearanceLightNavigationBars(light);
                } catch (Exception ignored) {}
            });
            // The bridge asset is called with this JSON and runs at document start on the app
            // origin only.
            JSONObject config = new JSONObject().put("origin", "https://app.example").put("directUpdates", true);
            WebViewCompat.addDocumentStartJavaScript(bridge.getWebView(), script + "(" + config + ");", Collections.singleton("https://app.example"));
        } catch (Exception ignored) {}
    }

    /**
     * Forces a keyboard event on the first layout pass after navigation, so a new page learns the
     * current state.
     */
    public void navigationStarted() { lastIme = null; }
    @Override protected void handleOnDestroy() {
        // The listener is removed from the WebView's current observer; it is only set once
        // attach() has run.
        if (keyboardLayout != null) bridge.getWebView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayout);
    }

    public void attach() {
        WebView webView = bridge.getWebView();
        keyboardLayout = () -> {
            if (!AppAuthRules.origin(webView.getUrl(), "https://app.example")) return;
            // Insets can be null before the view is attached to a window, so the check waits for a
            // later pass.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView); if (insets == null) return;
            boolean open = insets.isVisible(WindowInsetsCompat.Type.ime());
            int width = webView.getWidth(); int height = webView.getHeight();
            // Only notify the page when keyboard state or size actually changed.
            if (lastIme != null && lastIme == open && lastWidth == width && lastHeight == height) return;
            lastIme = open; lastWidth = width; lastHeight = height;
            // Fires on any width or height change too, not only on keyboard open or close.
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('eu-native-keyboard',{detail:{open:" + open + "}}))", null);
        };
        webView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayout);

        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Off the app origin, back sends the whole task to the background instead of using
                // WebView history.
                WebView current = bridge.getWebView(); if (!AppAuthRules.origin(current.getUrl(), "https://app.example")) { getActivity().moveTaskToBack(true); return; }
                // The callback gets the result JSON-encoded, so only an explicit true from
                // lanriToChrome.back() counts as handled.
                current.evaluateJavascript("window.lanriToChrome?.back()===true", value -> {
                    // A missing handler gives "null" and a false return gives "false"; both fall
                    // back to history, and then to the background.
                    if (!"true".equals(value)) { if (current.canGoBack()) current.goBack(); else getActivity().moveTaskToBack(true); }
                });
            }
        });
    }
}
