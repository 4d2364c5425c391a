/*
 * Builds the Capacitor bridge with the auth, chrome and files plugins, takes their instances back
 * from it, and wraps the bridge's WebViewClient. Each link the WebView asks about goes to the auth
 * plugin's startPlain first; each page start calls navigationStarted on the chrome and files
 * plugins before the bridge's own callback runs.
 */
package de.lanrito.huelle;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Shows the web app and joins the three plugins to it: plain start links go to NativeAuth, and
 * each page start tells NativeChrome and NativeFiles.
 */
public class MainActivity extends BridgeActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeAuthPlugin.class);
        registerPlugin(NativeChromePlugin.class);
        registerPlugin(NativeFilesPlugin.class);
        // The bridge is built inside super.onCreate, so the registrations must come before it and
        // the getPlugin lookups after it.
        super.onCreate(savedInstanceState);
        NativeAuthPlugin auth = (NativeAuthPlugin) bridge.getPlugin("NativeAuth").getInstance();
        NativeChromePlugin chrome = (NativeChromePlugin) bridge.getPlugin("NativeChrome").getInstance();
        NativeFilesPlugin files = (NativeFilesPlugin) bridge.getPlugin("NativeFiles").getInstance();
        auth.attach();
        chrome.attach();
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return auth.startPlain(request.getUrl()) || super.shouldOverrideUrlLoading(view, request);
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                chrome.navigationStarted();
                files.navigationStarted();
                super.onPageStarted(view, url, favicon);
            }
        });
    }
}
