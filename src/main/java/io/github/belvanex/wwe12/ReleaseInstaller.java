package io.github.belvanex.wwe12;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

class ReleaseInstaller implements Runnable {
    final Activity activity;
    final Updater.Release release;
    final Updater.Progress progress;

    ReleaseInstaller(Activity activity, Updater.Release release, Updater.Progress progress) {
        this.activity = activity;
        this.release = release;
        this.progress = progress;
    }

    public void run() {
        PackageInstaller.Session session = null;
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            // The size is passed to the session only when the release listed one.
            if (release.size > 0) params.setSize(release.size);
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            long offset = 0;
            long size = release.size;
            int lastPct = -1;
            int attempts = 0;
            byte[] buf = new byte[65536];
            /* A drop mid-download resumes on a new connection from the bytes
               already received; after seven retries the session is abandoned. */
            for (int conn = 0;; conn++) {
                try {
                    HttpURLConnection c = Updater.open(release.url, offset);
                    // With no size listed, the response's Content-Length (the bytes from offset on)
                    // is used. A value of -1 leaves the size unknown and disables the completeness
                    // check.
                    if (size <= 0 && c.getContentLengthLong() > 0) size = offset + c.getContentLengthLong();
                    long total = size; /* size as known when this connection opened */
                    try (InputStream in = c.getInputStream();
                         OutputStream out = session.openWrite("base.apk", offset,
                            size > 0 ? size - offset : -1)) {
                        for (int n; (n = in.read(buf)) > 0;) {
                            out.write(buf, 0, n);
                            offset += n;
                            // Example: 30 MB received of 60 MB gives 50. The product is computed
                            // as a long.
                            int pct = size > 0 ? (int) (100 * offset / size) : -1;
                            // Posting only on a change of percentage (of MB when the size is
                            // unknown) keeps UI messages to about one per percent.
                            if (pct != lastPct || pct < 0 && (offset - n) / 1048576 != offset / 1048576) {
                                lastPct = pct;
                                Updater.post(progress, "Downloading " + release.tag + "... "
                                    + (pct >= 0 ? pct + " %" : offset / 1048576 + " MB"), false, false);
                            }
                        }
                        /* Flush the written bytes to disk before the stream closes. */
                        session.fsync(out);
                    }
                    // A stream that ends early without an error is turned into an IOException so
                    // the retry path resumes from the current offset.
                    if (total > 0 && offset < total) throw new IOException(
                        "connection closed at " + (offset / 1048576) + " MB");
                    break;
                } catch (IOException e) {
                    // conn starts at 0, so there are at most eight connections: the first plus
                    // seven retries. The last failure reaches the outer handler, which abandons
                    // the session.
                    if (conn >= 7) throw e;
                    Updater.post(progress, "Connection lost at " + Math.max(lastPct, 0)
                        + " %, resuming...", false, false);
                    // Waits three seconds between attempts. An interrupt here also ends in the
                    // outer handler.
                    Thread.sleep(3000);
                }
            }
            /* commit returns immediately; the outcome arrives at INSTALL_STATUS. */
            Intent status = new Intent(activity, LauncherActivity.class)
                .setAction(Updater.ACTION_STATUS);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // sessionId as request code gives each session its own PendingIntent. From Android 12
            // it must be mutable so the installer can add the status extras.
            PendingIntent receiver = PendingIntent.getActivity(activity, sessionId, status, flags);
            // "Done" means the download is done. The install outcome is reported separately
            // through INSTALL_STATUS.
            Updater.post(progress, "Download complete: confirm the installation.", true, false);
            session.commit(receiver.getIntentSender());
            session.close();
        } catch (Exception e) {
            // Abandoning discards the partly written APK.
            if (session != null) session.abandon();
            Updater.post(progress, "Update failed: " + e.getMessage()
                + ". You can also download the APK from the project's GitHub page (Releases) and open it.", true, true);
        }
    }
}
