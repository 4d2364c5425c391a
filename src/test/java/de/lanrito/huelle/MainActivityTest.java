/*
 * Starts the app with no intent, then checks that it loads ORIGIN and that each of the three page
 * APIs is defined by exactly one document-start script for that origin.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;

import renderer.Renderer;

public class MainActivityTest extends AppTest {
    @Test public void startsTheWebAppWithItsThreePluginsJoined() {
        start(null);
        assertEquals(ORIGIN, shadowOf(view).getLastLoadedUrl());
        List<String> scripts = Renderer.scripts(view, ORIGIN);
        for (String api : new String[] {"lanriToAuth", "lanriToChrome", "lanriToFiles"})
            assertEquals(api, 1, scripts.stream().filter(script -> script.contains("window." + api + " =")).count());
    }
}
