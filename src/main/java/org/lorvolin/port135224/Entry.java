package org.lorvolin.port135224;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {

    public static void show(Activity activity) {
        // Only RuntimeExceptions are caught here, so Errors still propagate to the caller.
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            // A failing update check is logged rather than allowed to crash the caller.
            Log.w("AV-PORT-135224", "Update check unavailable", e);
        }
    }
}
