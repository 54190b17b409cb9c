/*
 * Tests for the launcher's update flow: finding a release, downloading and installing it, failing
 * hosts, install status intents and a failing vendor check. Download tests start a local release
 * host script on port 18765 and watch the status line through a TextWatcher, so they can check the
 * whole sequence of messages. The release choice is checked against an in-process HttpServer on
 * that same port, so only one host may run at a time; stop() ends the script after each test.
 */
package io.github.belvanex.wwe12;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static io.github.belvanex.wwe12.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The release host process, ended by stop().
     */
    Process host;

    /** stubs/releases_host.py serving {@code apks} on the tests' port (see the pom). */
    void host(String... args) throws Exception {
        File dir = new File(ext(), "releases");
        // Two releases of 200,000 zero bytes each; the higher tag is the one the tests expect to
        // be offered.
        for (String tag : new String[] {"android-beta-1", "android-beta-99"})
            write(new File(dir, tag + ".apk"), new byte[200_000]);
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/releases_host.py",
            dir.getPath(), "--port", "18765"));
        cmd.addAll(Arrays.asList(args));
        // Its error output is discarded; the first line it prints must be the property naming its
        // address, which also shows the host has started before the test goes on.
        host = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals("-Dwwe12.releases.host=http://127.0.0.1:18765",
            new BufferedReader(new InputStreamReader(host.getInputStream())).readLine());
    }

    @After public void stop() throws Exception {
        // Waiting for the exit frees the port for the next test; stop may already have run during
        // a test, in which case these calls find a finished process.
        if (host != null) host.destroy();
        if (host != null) host.waitFor();
    }

    /** The launcher once it shows UPDATE AVAILABLE; every status line goes into {@code lines}. */
    static LauncherActivity updateShown(List<String> lines) {
        LauncherActivity a = launcher().get();
        // The update check runs in the background, so this waits for its banner.
        waitFor(() -> find(a, "UPDATE AVAILABLE") != null);
        Button go = (Button) find(a, "DOWNLOAD AND INSTALL");
        // The status text is the third child of the row holding the download button.
        TextView status = (TextView) ((LinearLayout) go.getParent()).getChildAt(2);
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each text set on the status line is recorded in order.
            public void afterTextChanged(Editable e) { lines.add(e.toString()); }
        });
        return a;
    }

    @Test public void downloadAndInstallTheNewestRelease() throws Exception {
        host("--cut", "70000");
        List<String> lines = new ArrayList<>();
        LauncherActivity a = updateShown(lines);
        assertNotNull(find(a, "New version: android-beta-99."));
        // Without the install permission the first click shows a toast and opens the settings page
        // for this package instead of downloading.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        click(a, "DOWNLOAD AND INSTALL");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Allow \"Install unknown apps\""));
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:io.github.belvanex.wwe12", settings.getDataString());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        click(a, "DOWNLOAD AND INSTALL");
        // The button stays off while the download runs.
        assertFalse(find(a, "DOWNLOAD AND INSTALL").isEnabled());
        waitFor(() -> lines.contains("Download complete: confirm the installation."));
        String all = String.join("\n", lines);
        // Expected: progress between 10 and 39 %, a break at 3x % followed by a resume, progress
        // up to 100 %, then the prompt to confirm.
        assertTrue(all, all.matches("(?s)Downloading android-beta-99\\.\\.\\. [1-3]\\d %.*\n"
            + "Connection lost at 3\\d %, resuming\\.\\.\\.\n.*Downloading android-beta-99\\.\\.\\. 100 %\n"
            + "Download complete: confirm the installation\\."));
    }

    @Test public void aHostThatKeepsFailingEndsTheUpdate() throws Exception {
        host();
        List<String> lines = new ArrayList<>();
        LauncherActivity a = updateShown(lines);
        // The host is stopped after the release was found, so every download attempt fails.
        stop();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        click(a, "DOWNLOAD AND INSTALL");
        waitFor(() -> lines.stream().anyMatch(l -> l.startsWith("Update failed: ")));
        // After the failure the button is on again so the user can retry.
        assertTrue(find(a, "DOWNLOAD AND INSTALL").isEnabled());
    }

    @Test public void onlyTheNewestEligibleReleaseCounts() throws Exception {
        String dl = Updater.DOWNLOADS;
        // Each entry differs from an eligible one in one respect: draft, tag shape, asset type or
        // download prefix. Only v0.0.35 and v0.0.1 are left, and 35 is higher.
        String list = "[" + rel("android-beta-50", true, "b.apk", dl) + "," + rel("android-check-60", false, "c.apk", dl)
            + "," + rel("android-beta-40", false, "d.zip", dl) + "," + rel("android-beta-45", false, "e.apk", "http://elsewhere/")
            + "," + rel("android-rc30", false, "f.apk", dl) + "," + rel("v0.0.35", false, "g.apk", dl)
            + "," + rel("v0.0.1", false, "h.apk", dl) + "]";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        // Every path gets the same list, with a length matching its ASCII bytes.
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, list.length());
            x.getResponseBody().write(list.getBytes());
            x.close();
        });
        server.start();
        Updater.Release[] found = new Updater.Release[1];
        try {
            // The lookup runs on the test thread, and the callback stores the release it chose.
            new ReleaseLookup(1, r -> found[0] = r).run();
        } finally {
            // The server is stopped even when the lookup throws, so the port is free for later
            // tests.
            server.stop(0);
        }
        // Idling runs anything the lookup posted to the main looper before found is read.
        idle();
        assertEquals("v0.0.35", found[0].tag);
        assertEquals(35, found[0].number);
        assertEquals(dl + "g.apk", found[0].url);
    }

    static String rel(String tag, boolean draft, String asset, String prefix) {
        // One release object with a single asset of size 10 whose download URL is prefix + asset.
        return "{\"tag_name\":\"" + tag + "\",\"name\":\"\",\"draft\":" + draft + ",\"assets\":[{\"name\":\""
            + asset + "\",\"size\":10,\"browser_download_url\":\"" + prefix + asset + "\"}]}";
    }

    @Test public void installStatusIntents() {
        LauncherActivity a = launcher().get();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A status asking for user action makes the launcher start the intent it carries.
        a.onNewIntent(new Intent(Updater.ACTION_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        a.onNewIntent(new Intent(Updater.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertEquals("Update not installed: no space", ShadowToast.getTextOfLatestToast());
        a.onNewIntent(new Intent(Updater.ACTION_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Success adds no toast of its own, so the count stays at the single failure toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** The vendor's update service, failing. */
    @Implements(io.avm.r7.s.class)
    public static class FailingVendor {
        /**
         * Replaces the shadowed static method with one that throws, so the launcher meets the
         * failure at start-up.
         */
        @Implementation public static void g(Activity a) { throw new IllegalStateException("no service"); }
    }

    /**
     * instrumentedPackages lets the shadow apply to classes in that package.
     */
    @Test @Config(shadows = FailingVendor.class, instrumentedPackages = "io.avm.r7")
    public void aFailingVendorCheckIsLoggedNotFatal() {
        assertNotNull(find(launcher().get(), "PLAY"));
        // The launcher must survive the failure and log it as a warning under this tag, with the
        // exception attached.
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("AV-PORT-135224").get(0);
        assertEquals("Update check unavailable", warning.msg);
        assertEquals("no service", warning.throwable.getMessage());
    }
}
