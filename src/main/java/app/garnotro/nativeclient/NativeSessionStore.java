/*
 * The signed-in session for one origin, kept as one JSON value in private preferences:
 * {token, refreshToken, cookie, expiresAt, user, callCapability}.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class NativeSessionStore {
    private final SharedPreferences preferences;
    private final String origin;

    NativeSessionStore(Context context, String origin) {
        preferences = context.getSharedPreferences("native-session", Context.MODE_PRIVATE);
        this.origin = origin;
    }

    /** The saved session, or null when none is saved or it cannot be read. */
    JSONObject session() {
        try {
            String saved = preferences.getString(origin, "");
            return saved.isEmpty() ? null : new JSONObject(saved);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** A null session forgets the saved one. */
    void save(JSONObject session) {
        if (session == null) preferences.edit().remove(origin).commit();
        else preferences.edit().putString(origin, session.toString()).commit();
    }
}
