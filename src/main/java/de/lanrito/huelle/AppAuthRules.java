package de.lanrito.huelle;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules of sign-in: which URLs belong to an origin, the PKCE values, and the suite sign-in
 * start address and return link.
 */
final class AppAuthRules {
    /** The suite's apps, each with the base address that redeems its sign-in codes. */
    private static final Map<String, String> SUITE = Collections.singletonMap("track", "https://app.example");
    /** The sign-in start address on the app origin; the page's own link to it has no challenge. */
    private static final String START = "/app/anmelden";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AppAuthRules() {}

    static boolean origin(String url, String origin) {
        if (url == null || origin == null) return false;
        Uri a = Uri.parse(url), b = Uri.parse(origin);
        return a.getHost() != null && b.getScheme().equals(a.getScheme()) && b.getHost().equals(a.getHost()) && a.getPort() == b.getPort();
    }

    static boolean suite(String app) { return SUITE.containsKey(app); }
    static String base(String app) { return SUITE.get(app); }

    private static String encode(byte[] bytes) { return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return encode(value);
    }

    static String challenge(String verifier) throws Exception {
        return encode(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    static String start(String origin, String app, String scheme, String challenge, String state, String weiter) {
        Uri.Builder target = Uri.parse(origin + START).buildUpon().appendQueryParameter("client", "app:" + app)
                .appendQueryParameter("challenge", challenge).appendQueryParameter("state", state)
                .appendQueryParameter("return", scheme + "://auth");
        if (weiter != null) target.appendQueryParameter("weiter", weiter);
        return target.build().toString();
    }

    static boolean plainStart(String url, String origin, String app) {
        if (!suite(app) || !origin(url, origin)) return false;
        Uri uri = Uri.parse(url);
        return START.equals(uri.getPath()) && uri.getQueryParameter("challenge") == null;
    }

    /** Code and state of a return link {@code <scheme>://auth?code=…&state=…}, or null. */
    static Map<String, String> parseReturn(String url, String scheme) {
        Uri uri = Uri.parse(url);
        if (!scheme.equals(uri.getScheme()) || !"auth".equals(uri.getHost()) || !uri.getPath().isEmpty()) return null;
        String code = uri.getQueryParameter("code"), state = uri.getQueryParameter("state");
        if (code == null || code.isEmpty() || state == null || state.isEmpty()) return null;
        Map<String, String> parsed = new HashMap<>();
        parsed.put("code", code);
        parsed.put("state", state);
        return parsed;
    }
}
