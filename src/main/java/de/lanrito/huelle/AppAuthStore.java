package de.lanrito.huelle;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Keeps the one sign-in record {verifier, state, origin, at} from begin until its return link.
 */
class AppAuthStore {
    /** A record older than ten minutes no longer redeems a return link. */
    private static final long MAX_AGE = 10L * 60L * 1000L;
    private final SharedPreferences prefs;

    AppAuthStore(Context context) { prefs = context.getSharedPreferences("app-auth", Context.MODE_PRIVATE); }

    void save(JSONObject record) { prefs.edit().putString("record", record.toString()).apply(); }

    void clear() { prefs.edit().remove("record").apply(); }

    /** Returns the record and removes it, so it redeems one link; null when none matches. */
    JSONObject take(String state, String origin) {
        try {
            JSONObject record = new JSONObject(prefs.getString("record", null));
            if (!record.getString("state").equals(state) || !record.getString("origin").equals(origin)
                    || System.currentTimeMillis() - record.getLong("at") > MAX_AGE) return null;
            clear();
            return record;
        } catch (Exception e) { return null; }
    }
}
