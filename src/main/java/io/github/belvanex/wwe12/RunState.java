package io.github.belvanex.wwe12;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The last game run's state ("started", "ok", "clean"), kept in a small file because the
 * launcher's process and :game both use it.
 */
final class RunState {
    private RunState() {}

    static File file(Context context) {
        return new File(context.getFilesDir(), "run_state");
    }

    static void mark(Context context, String state) {
        try (OutputStream out = new FileOutputStream(file(context))) {
            out.write(state.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(WWE12Activity.TAG, "cannot mark the run " + state, e);
        }
    }

    /** The state last marked, forgotten once read; "" when there is none. */
    static String take(Context context) {
        File f = file(context);
        try {
            String state = new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
            f.delete();
            return state;
        } catch (IOException e) {
            return "";
        }
    }
}
