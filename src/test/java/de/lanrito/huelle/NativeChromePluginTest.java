/*
 * Checks the chrome plugin: bar colours from page messages, keyboard events from IME insets and
 * layout passes, and back handling. Each test starts the app fresh, and outcomes are read from the
 * window, the bar controller, and the last JavaScript the view evaluated.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.Window;
import android.view.WindowInsets;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;

import renderer.Renderer;

public class NativeChromePluginTest extends AppTest {
    /**
     * The script the page receives when the keyboard opens or closes; %s becomes true or false.
     */
    static final String KEYBOARD = "window.dispatchEvent(new CustomEvent('eu-native-keyboard',{detail:{open:%s}}))";

    @Before public void startApp() { start(null); }

    /**
     * Both bars must carry the same colour and the same light-icon setting.
     */
    void assertBars(int color, boolean light) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, view);
        assertEquals(color, window.getStatusBarColor());
        assertEquals(color, window.getNavigationBarColor());
        assertEquals(light, bars.isAppearanceLightStatusBars());
        assertEquals(light, bars.isAppearanceLightNavigationBars());
    }

    @Test public void barsTakeTheColourAndIconsThatThePageSends() {
        post("euNativeChrome", "{\"color\":\"#1a2B3c\",\"light\":true}");
        // Hex digits are case-insensitive, and full alpha is added, so "#1a2B3c" gives 0xff1a2b3c.
        assertBars(0xff1a2b3c, true);
        post("euNativeChrome", "{\"color\":\"#ffffff\",\"light\":false}");
        assertBars(0xffffffff, false);
        // From here on nothing changes the bars: a three-digit colour, a missing light flag, a
        // subframe, and a main frame while the view shows another origin.
        post("euNativeChrome", "{\"color\":\"#abc\",\"light\":true}");
        post("euNativeChrome", "{\"color\":\"#000000\"}");
        Renderer.post(view, "euNativeChrome", ORIGIN, false, "{\"color\":\"#000000\",\"light\":true}");
        view.loadUrl("https://other.example/");
        Renderer.post(view, "euNativeChrome", ORIGIN, true, "{\"color\":\"#000000\",\"light\":true}");
        assertBars(0xffffffff, false);
    }

    /** A layout pass; returns the keyboard event that the page got, or null. */
    String layout() {
        // Clears the last evaluated script, so an empty result means the layout pass sent nothing.
        view.evaluateJavascript("", null);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        String js = shadowOf(view).getLastEvaluatedJavascript();
        return js.isEmpty() ? null : js;
    }

    @Test public void keyboardEventFollowsImeAndSizeChanges() {
        InsetsController insets = view.getViewRootImpl().getInsetsController();
        InsetsState state = new InsetsState(insets.getState(), true);
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(0, 300, 320, 470).setVisible(true);
        insets.onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(KEYBOARD, true), shadowOf(view).getLastEvaluatedJavascript());
        // A layout pass with the same IME state and size repeats no event.
        assertNull(layout());
        view.setBottom(view.getBottom() + 10);
        // A size change of 10 pixels sends the open event again.
        assertEquals(String.format(KEYBOARD, true), layout());
        assertNull(layout());
        Renderer.navigate(view, ORIGIN + "/app/track/");
        shadowOf(Looper.getMainLooper()).idle();
        // After a navigation the next layout pass resends the state, so a new page learns that the
        // keyboard is open.
        assertEquals(String.format(KEYBOARD, true), layout());
    }

    @Test public void backAsksThePageThenHistoryThenLeaves() {
        Renderer.navigate(view, ORIGIN + "/app/track/");
        // The page answers true (it handled back), then false (history goes back), then null (the
        // app leaves).
        for (String answer : new String[] {"true", "false", "null"}) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            assertEquals("window.lanriToChrome?.back()===true", shadowOf(view).getLastEvaluatedJavascript());
            shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        // Only the false answer goes back in history, and only the null answer moves the task
        // back.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void backOffTheAppOriginLeaves() {
        view.loadUrl("https://other.example/");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // On another origin back leaves without asking the page.
        assertFalse(shadowOf(view).getLastEvaluatedJavascript().contains("back()"));
    }
}
