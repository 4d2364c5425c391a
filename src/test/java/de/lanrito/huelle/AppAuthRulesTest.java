/*
 * Checks the sign-in rules and the one-record store under Robolectric, which supplies Uri, Base64
 * and SharedPreferences on the JVM, always against the single ORIGIN.
 */
package de.lanrito.huelle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAuthRulesTest {
    static final String ORIGIN = "https://app.example";

    @Test public void originNeedsSchemeHostAndPort() {
        assertTrue(AppAuthRules.origin(ORIGIN + "/app/track/?x=1", ORIGIN));
        // Each case differs from ORIGIN in scheme, port or host, or has no host. The origin inside
        // a query does not count, and empty or null input gives false.
        for (String url : new String[] {"http://app.example/", "https://app.example:8443/", "https://app.example.evil/", "https://evil/?https://app.example", "app.example", "", null})
            assertFalse(url, AppAuthRules.origin(url, ORIGIN));
    }

    @Test public void pkceValuesAreBase64UrlWithoutPadding() throws Exception {
        // RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", AppAuthRules.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        // 32 bytes are 256 bits, and base64 packs 6 bits per character, so unpadded it takes
        // ceil(256 / 6) = 43 characters.
        String random = AppAuthRules.random(32);
        assertTrue(random, random.matches("[A-Za-z0-9_-]{43}"));
        assertNotEquals(random, AppAuthRules.random(32));
    }

    @Test public void startAndPlainStartShareOneAddress() {
        // Uri.Builder keeps the query in append order and percent-encodes ':' and '/', so
        // "app:track" becomes "app%3Atrack".
        assertEquals(ORIGIN + "/app/anmelden?client=app%3Atrack&challenge=c&state=s&return=de.lanrito.huelle%3A%2F%2Fauth&weiter=%2Fapp%2Ftrack%2F",
                AppAuthRules.start(ORIGIN, "track", "de.lanrito.huelle", "c", "s", "/app/track/"));
        assertTrue(AppAuthRules.plainStart(ORIGIN + "/app/anmelden", ORIGIN, "track"));
        assertTrue(AppAuthRules.plainStart(ORIGIN + "/app/anmelden?weiter=%2Fapp%2F", ORIGIN, "track"));
        // A start address made by start always carries a challenge, so it is never plain.
        assertFalse(AppAuthRules.plainStart(AppAuthRules.start(ORIGIN, "track", "de.lanrito.huelle", "c", "s", null), ORIGIN, "track"));
        // The path must equal the start path exactly; a trailing segment fails.
        assertFalse(AppAuthRules.plainStart(ORIGIN + "/app/anmelden/x", ORIGIN, "track"));
        assertFalse(AppAuthRules.plainStart("https://other.example/app/anmelden", ORIGIN, "track"));
        // "fremd" is not a key of the suite map.
        assertFalse(AppAuthRules.plainStart(ORIGIN + "/app/anmelden", ORIGIN, "fremd"));
    }

    @Test public void parseReturnTakesOnlyAuthLinksWithCodeAndState() {
        assertEquals(Map.of("code", "c", "state", "s"), AppAuthRules.parseReturn("de.lanrito.huelle://auth?code=c&state=s", "de.lanrito.huelle"));
        // Rejected in turn: another scheme, another host, an extra path, an empty code, a missing
        // state, and an opaque URI with no host.
        for (String url : new String[] {"other://auth?code=c&state=s", "de.lanrito.huelle://login?code=c&state=s", "de.lanrito.huelle://auth/x?code=c&state=s",
                "de.lanrito.huelle://auth?code=&state=s", "de.lanrito.huelle://auth?code=c", "de.lanrito.huelle:auth"})
            assertNull(url, AppAuthRules.parseReturn(url, "de.lanrito.huelle"));
    }

    @Test public void storeGivesTheRecordOnceForItsStateAndOriginWhileFresh() throws Exception {
        AppAuthStore store = new AppAuthStore(RuntimeEnvironment.getApplication());
        JSONObject record = new JSONObject().put("verifier", "v").put("state", "s").put("origin", ORIGIN).put("at", System.currentTimeMillis());
        store.save(record);
        // take checks state and origin before it removes anything, so these two misses leave the
        // record in place for the matching call.
        assertNull(store.take("x", ORIGIN));
        assertNull(store.take("s", "https://other.example"));
        assertEquals(record.toString(), store.take("s", ORIGIN).toString());
        // The matching take removed the record, so the same state finds nothing the second time.
        assertNull(store.take("s", ORIGIN));
        // put changes record itself; an age of 11 minutes is past the ten-minute limit.
        store.save(record.put("at", System.currentTimeMillis() - 11 * 60_000L));
        assertNull(store.take("s", ORIGIN));
    }
}
