/*
 * Business operations started on this device and not yet confirmed by the server, kept as one
 * JSON array per origin and owner in private preferences.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

final class NativeOperationJournal implements AutoCloseable {
    private final SharedPreferences preferences;
    private final String origin;

    NativeOperationJournal(Context context, String origin) {
        preferences = context.getSharedPreferences("native-operations", Context.MODE_PRIVATE);
        this.origin = origin;
    }

    JSONArray pending(String owner) throws Exception {
        return new JSONArray(preferences.getString(origin + "|" + owner, "[]"));
    }

    @Override
    public void close() {
    }
}
