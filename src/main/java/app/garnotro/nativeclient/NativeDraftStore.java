/*
 * Unsent drafts, kept as one JSON object per origin and owner in private preferences, keyed by
 * conversation id: {"<conversation>": {"body": "...", "reply": {...}}}.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Read-only view of the drafts: it looks drafts up but never writes them, and close() has no
 * resources to release.
 */
final class NativeDraftStore implements AutoCloseable {
    private final SharedPreferences preferences;
    private final String origin;

    NativeDraftStore(Context context, String origin) {
        preferences = context.getSharedPreferences("native-drafts", Context.MODE_PRIVATE);
        this.origin = origin;
    }

    private JSONObject draft(String owner, String conversation) throws Exception {
        // Each origin and owner pair has its own key, such as origin + "|" + owner. A missing key
        // parses as "{}", so an unknown conversation gives null rather than an error.
        JSONObject drafts = new JSONObject(preferences.getString(origin + "|" + owner, "{}"));
        return drafts.optJSONObject(conversation);
    }

    String read(String owner, String conversation) throws Exception {
        JSONObject draft = draft(owner, conversation);
        // Returns "" when there is no draft, and optString also gives "" when the draft has no
        // "body".
        return draft == null ? "" : draft.optString("body");
    }

    JSONObject readReply(String owner, String conversation) throws Exception {
        JSONObject draft = draft(owner, conversation);
        return draft == null ? null : draft.optJSONObject("reply");
    }

    @Override
    public void close() {
    }
}
