package io.github.belvanex.wwe12;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-app updates from the project's releases: finds the newest release ahead
    of the installed build and installs its APK through a package session,
    resuming interrupted downloads. */
public class Updater {
    /** A release that carries an APK asset. */
    public static class Release {
        public final String tag;
        public final String name;
        public final String url;
        public final long size;
        public final int number;
        Release(String tag, String name, String url, long size, int number) {
            this.tag = tag;
            this.name = name;
            this.url = url;
            this.size = size;
            this.number = number;
        }
    }

    public interface Found {
        /** Called on the UI thread when a newer version is available. */
        void found(Release release);
    }

    public interface Progress {
        /** Reports progress on the UI thread; done ends the operation and fail marks an error. */
        void progress(String status, boolean done, boolean fail);
    }

    static final String ACTION_STATUS = "io.github.belvanex.wwe12.INSTALL_STATUS";
    /** The system property "wwe12.releases.host" (for example http://127.0.0.1:8765) points both at another host. */
    static final String HOST = System.getProperty("wwe12.releases.host");
    static final String RELEASES = (HOST != null ? HOST : "https://api.releases.example") + "/repos/wwe12-pc/releases?per_page=15";
    static final String DOWNLOADS = (HOST != null ? HOST : "https://releases.example") + "/wwe12-pc/releases/download/";
    /**
     * Matches android-<letters><digits> with an optional dash between them, so "android-beta-12"
     * and "android-beta12" both give kind "beta" and number 12.
     */
    static final Pattern TAG = Pattern.compile("^android-([a-z]+)-?(\\d+)$");
    /**
     * Each part is limited to two digits so the parts cannot overlap in the combined number. A
     * lowercase pre-release suffix such as "-rc.1" is accepted and has no effect on the number.
     */
    static final Pattern VERSION_TAG = Pattern.compile("^v(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})(?:-[a-z0-9.]+)?$");
    /**
     * Handler on the main looper; every callback to Found and Progress goes through it.
     */
    static final Handler ui = new Handler(Looper.getMainLooper());

    /** Installed versionCode. */
    static int versionCode(Activity activity) {
        try {
            // The cast keeps only the low 32 bits of the long version code.
            return (int) activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return Integer.MAX_VALUE; /* unreadable package info: no release counts as newer */
        }
    }

    /** Build number of an android-<kind>-<n> tag (android-check tags never count) or of a vMAJOR.MINOR.PATCH tag; -1 otherwise. */
    static int releaseNumber(String tag) {
        Matcher m = TAG.matcher(tag);
        if (m.matches()) return m.group(1).equals("check") ? -1 : Integer.parseInt(m.group(2));
        m = VERSION_TAG.matcher(tag);
        if (!m.matches()) return -1;
        // Example: v1.2.3 gives 1*10000 + 2*100 + 3 = 10203, and v12.34.56 gives 123456. These
        // values are compared with the installed versionCode in the same number space as android-*
        // tags.
        return Integer.parseInt(m.group(1)) * 10000 + Integer.parseInt(m.group(2)) * 100
            + Integer.parseInt(m.group(3));
    }

    /** Handles INSTALL_STATUS: starts the installer confirmation and reports only real failures. */
    @SuppressWarnings("deprecation")
    public static String handleStatus(Activity a, Intent intent) {
        // A missing status extra counts as a failure and is reported.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The installer waits for the user. The nested intent opens the system confirmation, and
        // the real result arrives later as another INSTALL_STATUS.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) a.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return null;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) return null;
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        return "Update not installed" + (msg != null ? ": " + msg : ".");
    }

    static void post(Progress p, String status, boolean done, boolean fail) {
        ui.post(new Runnable() {
            public void run() { p.progress(status, done, fail); }
        });
    }

    static HttpURLConnection open(String url) throws Exception {
        return open(url, 0);
    }

    /** Opens url from byte offset `from` on; a range request must answer 206, a plain one 200. */
    static HttpURLConnection open(String url, long from) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Open-ended range: asks for everything from byte `from` to the end.
        if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
        c.setRequestProperty("User-Agent", "WWE12-PC-Android");
        // The same headers go with every request, APK downloads included.
        c.setRequestProperty("Accept", "application/vnd.github+json");
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        int code = c.getResponseCode();
        // A server that ignores Range answers 200 with the whole file. Rejecting that keeps the
        // file's start from being appended after bytes already written.
        if (code != (from > 0 ? 206 : 200)) throw new IOException("HTTP " + code);
        return c;
    }

    static byte[] get(String url) throws Exception {
        // Buffers the whole body in memory, so it only suits small responses such as the release
        // list.
        try (InputStream in = open(url).getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * versionCode is read on the calling thread. The network lookup runs on a new thread.
     */
    public static void check(Activity activity, Found found) {
        new Thread(new ReleaseLookup(versionCode(activity), found)).start();
    }

    public static void install(Activity activity, Release release, Progress progress) {
        new Thread(new ReleaseInstaller(activity, release, progress)).start();
    }
}
