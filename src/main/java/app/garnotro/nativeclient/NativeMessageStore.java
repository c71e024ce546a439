/*
 * Messages written on this device that the server has not confirmed yet, kept as one JSON array
 * per origin and owner in private preferences. Rows are {conversationId, clientMessageId, body,
 * replyToId?}; confirm drops the row the server accepted.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMessageStore implements AutoCloseable {
    private final SharedPreferences preferences;
    private final String origin;

    NativeMessageStore(Context context, String origin) {
        preferences = context.getSharedPreferences("native-pending-messages", Context.MODE_PRIVATE);
        this.origin = origin;
    }

    private String key(String owner) {
        return origin + "|" + owner;
    }

    synchronized JSONArray pending(String owner) throws Exception {
        return new JSONArray(preferences.getString(key(owner), "[]"));
    }

    synchronized void confirm(String owner, String conversationId, String clientMessageId,
                              JSONObject accepted) throws Exception {
        JSONArray rows = pending(owner);
        JSONArray kept = new JSONArray();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            if (!conversationId.equals(row.optString("conversationId"))
                    || !clientMessageId.equals(row.optString("clientMessageId"))) kept.put(row);
        }
        if (!preferences.edit().putString(key(owner), kept.toString()).commit()) {
            throw new IllegalStateException("待发送消息未能更新");
        }
    }

    @Override
    public void close() {
    }
}
