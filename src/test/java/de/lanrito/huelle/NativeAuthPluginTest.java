/*
 * Drives the auth plugin through page messages on euNativeAuth, launch and new intents, and
 * browser intents, under the stub renderer. The tests read the saved record back with
 * AppAuthStore.take, which removes it, and recompute challenges with AppAuthRules. Redeeming is
 * seen only as the last JavaScript the view evaluated, and failures only as a toast.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import renderer.Renderer;

public class NativeAuthPluginTest extends AppTest {
    /**
     * The toast text each refused return link is expected to show.
     */
    static final String PROBLEM = "Anmeldung konnte nicht übernommen werden. Bitte erneut anmelden.";

    /**
     * Only the first reply is read; a request that gets no reply makes get(0) throw.
     */
    JSONObject ask(String request) throws Exception { return new JSONObject(post("euNativeAuth", request).get(0)); }

    static Intent link(String query) { return new Intent(Intent.ACTION_VIEW, Uri.parse("de.lanrito.huelle://auth?" + query)); }

    /** The payload that redeem.js was last called with. */
    JSONObject redeemed() throws Exception {
        String js = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("fetch(payload.endpoint"));
        // The payload is the text after the last "})\n(" of the evaluated script, without its
        // final two characters.
        return new JSONObject(js.substring(js.lastIndexOf("})\n(") + 4, js.length() - 2));
    }

    @Test public void beginRepliesWithStateAndChallengeOfTheSavedVerifier() throws Exception {
        start(null);
        JSONObject value = ask("{\"id\":\"7\",\"action\":\"begin\"}").getJSONObject("value");
        // The reply's state finds the saved record, and the challenge must be the SHA-256 of that
        // record's verifier.
        JSONObject saved = new AppAuthStore(activity).take(value.getString("state"), ORIGIN);
        assertEquals(AppAuthRules.challenge(saved.getString("verifier")), value.getString("challenge"));
        // A begin with id "4a" gets no reply at all, unlike the ids "7" and "8".
        assertEquals(List.of(), post("euNativeAuth", "{\"id\":\"4a\",\"action\":\"begin\"}"));
        // An action the plugin does not know gets an error reply under the same id.
        assertEquals("{\"id\":\"8\",\"error\":\"Anmeldung nicht verfügbar\"}", ask("{\"id\":\"8\",\"action\":\"delete\"}").toString());
    }

    @Test public void flushRepliesTrue() throws Exception {
        start(null);
        assertEquals("{\"id\":\"3\",\"value\":true}", ask("{\"id\":\"3\",\"action\":\"flush\"}").toString());
    }

    @Test public void suiteOpensTheSignInStartWithTheSavedRecord() throws Exception {
        start(null);
        // The first round sends weiter and the second omits it, so the expected start address then
        // has no weiter parameter.
        for (String weiter : new String[] {",\"weiter\":\"/app/track/liste\"", ""}) {
            assertEquals("{\"id\":\"9\",\"value\":true}", ask("{\"id\":\"9\",\"action\":\"suite\"" + weiter + "}").toString());
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            String state = browser.getData().getQueryParameter("state");
            // The browser URL's state must find a saved record; take removes it, so each round
            // starts without one.
            JSONObject saved = new AppAuthStore(activity).take(state, ORIGIN);
            assertEquals(AppAuthRules.start(ORIGIN, "track", "de.lanrito.huelle", AppAuthRules.challenge(saved.getString("verifier")), state,
                    weiter.isEmpty() ? null : "/app/track/liste"), browser.getDataString());
        }
    }

    @Test public void plainStartLinkOpensTheSuiteSignInAndOtherLinksLoad() {
        start(null);
        // A plain start link is taken over: a browser intent opens with a fresh challenge and the
        // same weiter, and the view stays on ORIGIN.
        Renderer.navigate(view, ORIGIN + "/app/anmelden?weiter=%2Fapp%2Ftrack%2F");
        Uri target = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/app/track/", target.getQueryParameter("weiter"));
        assertTrue(target.getQueryParameter("challenge") != null);
        assertEquals(ORIGIN, view.getUrl());
        // An ordinary app link is not taken over and loads.
        Renderer.navigate(view, ORIGIN + "/app/track/");
        assertEquals(ORIGIN + "/app/track/", view.getUrl());
    }

    @Test public void returnLinkRunsRedeemOnceWithTheSavedVerifier() throws Exception {
        start(null);
        JSONObject value = ask("{\"id\":\"7\",\"action\":\"begin\"}").getJSONObject("value");
        Intent link = link("code=c1&state=" + value.getString("state"));
        app.newIntent(link);
        JSONObject payload = redeemed();
        assertEquals(value.getString("challenge"), AppAuthRules.challenge(payload.remove("verifier").toString()));
        assertEquals(new JSONObject().put("origin", ORIGIN).put("client", "app:track").put("code", "c1").put("state", value.getString("state"))
                .put("endpoint", ORIGIN + "/app/einloesen").put("start", "/app/track/").toString(), payload.toString());
        // The same link a second time (its record is already taken), an unknown state and an empty
        // code must each show the toast and run no script.
        for (Intent bad : new Intent[] {link, link("code=c1&state=unbekannt"), link("code=&state=" + value.getString("state"))}) {
            // Evaluating an empty script resets the last evaluated JavaScript, so the check below
            // sees any script this intent causes.
            view.evaluateJavascript("", null);
            ShadowToast.reset();
            app.newIntent(bad);
            assertEquals(PROBLEM, ShadowToast.getTextOfLatestToast());
            assertEquals("", shadowOf(view).getLastEvaluatedJavascript());
        }
    }

    @Test public void coldStartLinkWaitsForAnAppPage() throws Exception {
        new AppAuthStore(RuntimeEnvironment.getApplication()).save(new JSONObject().put("verifier", "v").put("state", "s").put("origin", ORIGIN).put("at", System.currentTimeMillis()));
        // Checked right after onCreate, before layout passes send keyboard events.
        view = Robolectric.buildActivity(MainActivity.class, link("code=c2&state=s")).create().get().getBridge().getWebView();
        // The record was saved before the activity existed; running the main looper lets the
        // queued work deliver the link to the page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("v", redeemed().getString("verifier"));
    }
}
