package de.lanrito.huelle;

import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import renderer.Renderer;

/** Starts MainActivity as the launcher does; the renderer stand-in plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ORIGIN = "https://app.example";
    ActivityController<MainActivity> app;
    MainActivity activity;
    WebView view;

    void start(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = app.get();
        view = activity.getBridge().getWebView();
    }

    /** The app page posts json on channel and gets the replies. */
    List<String> post(String channel, String json) { return Renderer.post(view, channel, ORIGIN, true, json); }
}
