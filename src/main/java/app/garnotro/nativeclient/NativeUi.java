/*
 * Small helpers shared by the native UI code.
 */
package app.garnotro.nativeclient;

import org.json.JSONObject;

final class NativeUi {
    private NativeUi() {
    }

    /**
     * Builds a JSONObject from alternating key and value arguments; a non-String key, an odd
     * argument count or a failed put surfaces as IllegalArgumentException.
     */
    static JSONObject json(Object... values) {
        try {
            JSONObject object = new JSONObject();
            for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]);
            return object;
        } catch (Exception e) {
            throw new IllegalArgumentException("参数无效");
        }
    }
}
