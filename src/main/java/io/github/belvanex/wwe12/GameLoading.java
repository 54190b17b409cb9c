/*
 * Shows a full-screen loading view over an activity and polls the app's logs folder on the main
 * thread. Polling stops once the game's newest log contains MARKER or GIVE_UP_MS has passed. It
 * begins two seconds after start, repeats every half second, and also stops once the view has been
 * detached. Only a detected marker records 'ok' through RunState.mark; a timeout just dismisses
 * the view.
 */
package io.github.belvanex.wwe12;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import java.io.File;
import java.io.RandomAccessFile;

final class GameLoading {
    // Log line whose presence ends the loading screen.
    static final String MARKER = "Android performance hint";

    static final String[] TIPS = {
            "The first matches can stutter while the game builds its graphics cache.",
            "Phone getting warm? Lower the resolution in the launcher (SETTINGS).",
            "Your save is kept on the phone: MANAGE MY SAVES in the launcher can back it up.",
            "A Bluetooth or USB controller works too: pair it in Android's settings.",
    };

    /**
     * Measured with elapsedRealtime, so changes to the wall clock do not shorten or extend the
     * timeout.
     */
    static final long GIVE_UP_MS = 90000;

    private GameLoading() {}

    static void start(Activity activity) {
        Ui.Loading loading = new Ui.Loading(activity, "LOADING", TIPS);
        activity.addContentView(loading, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loading.startTips();
        long t0 = SystemClock.elapsedRealtime();
        // Wall-clock time is used because lastModified is wall-clock. The 3 s slack still admits a
        // log written just before start, while logs from earlier runs are ignored.
        long since = System.currentTimeMillis() - 3000; // small clock slack
        File logDir = new File(String.valueOf(activity.getExternalFilesDir(null)), "logs");
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable poll = new Runnable() {
            @Override public void run() {
                // A view that has been removed has no parent, and this ends the chain of reposted
                // polls.
                if (loading.getParent() == null) return;
                boolean ready = firstFrameLogged(logDir, since);
                if (ready) RunState.mark(activity, "ok");
                if (ready || SystemClock.elapsedRealtime() - t0 > GIVE_UP_MS) {
                    loading.dismiss();
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        };
        handler.postDelayed(poll, 2000);
    }

    /** Whether the newest game log touched since {@code since} holds the
     *  marker in its last 128 KB. */
    static boolean firstFrameLogged(File logDir, long since) {
        File[] logs = logDir.listFiles();
        if (logs == null) return false;
        File newest = null;
        for (File file : logs) {
            if (file.getName().endsWith(".log")
                    && file.lastModified() >= since
                    && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        if (newest == null) return false;
        try (RandomAccessFile in = new RandomAccessFile(newest, "r")) {
            long len = in.length();
            long start = Math.max(0, len - (128 << 10));
            byte[] tail = new byte[(int) (len - start)];
            in.seek(start);
            in.readFully(tail);
            return new String(tail, "UTF-8").contains(MARKER);
        } catch (Exception e) {
            return false;
        }
    }
}
