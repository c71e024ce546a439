/*
 * Builds the app's alert dialogs from one place, so every dialog reports a cancel (back key or a
 * touch outside) the same way.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;

final class NativeDialogs {
    private NativeDialogs() {
    }

    /**
     * A plain AlertDialog.Builder for activity whose cancel runs cancelled, when it is non-null.
     */
    static AlertDialog.Builder builder(Activity activity, Runnable cancelled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (cancelled != null) builder.setOnCancelListener(dialog -> cancelled.run());
        return builder;
    }
}
