/*
 * Tests the game screen as the launcher starts it. play() clicks PLAY, takes the intent the
 * launcher started and builds WWE12Activity from it. Under Robolectric the native libraries are
 * absent, so the tests check what was logged under the SDL tag, the arguments built, the RunState
 * marks, the loading cover and the heat warnings. Timed behaviour is driven by idling the main
 * looper for set durations.
 */
package io.github.belvanex.wwe12;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static io.github.belvanex.wwe12.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /** The game screen as PLAY starts it. */
    static ActivityController<WWE12Activity> play() {
        LauncherActivity a = launcher().get();
        click(a, "PLAY");
        Intent game = shadowOf(a).getNextStartedActivity();
        // setup creates, starts and resumes the activity, so all start-up work has run by the time
        // play returns.
        return Robolectric.buildActivity(WWE12Activity.class, game).setup();
    }

    static String logged(String tag) {
        StringBuilder sb = new StringBuilder();
        // Joins every message logged under the tag, one per line, so a test can search them with
        // contains.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) sb.append(i.msg).append('\n');
        return sb.toString();
    }

    @Test public void playStartsTheGameOnTheFolder() throws Exception {
        File game = gameFolder(true);
        WWE12Activity g = play().get();
        // Starting the game marks the run as started, and take reads that mark.
        assertEquals("started", RunState.take(g));
        assertTrue(logged("SDL").contains("would start main with [--game_data_root=" + game.getAbsolutePath() + "]"));
        for (String lib : new String[] {"c++_shared", "rexruntime", "wwe12"})
            assertTrue(logged("SDL").contains("library " + lib + " is absent here"));
        assertNotNull(find(g, "LOADING"));
    }

    @Test public void argumentsFromThePickedIsoOrTheLaunchersPath() throws Exception {
        File iso = write(new File(ext(), "picked/WWE12.iso"), new byte[16]);
        prefs().edit().putString("iso_uri", Uri.fromFile(iso).toString()).putString("iso_name", "x").commit();
        WWE12Activity g = play().get();
        // A picked ISO is passed as a /proc/self/fd path, so the game reads it through a
        // descriptor the app opened rather than through a file path.
        assertTrue(g.getArguments()[0].matches("--game_data_root=/proc/self/fd/\\d+"));
        Intent path = new Intent().putExtra(WWE12Activity.EXTRA_GAME, "/sdcard/wwe12");
        g = Robolectric.buildActivity(WWE12Activity.class, path).setup().get();
        assertArrayEquals(new String[] {"--game_data_root=/sdcard/wwe12"}, g.getArguments());
        // With neither extra, the argument list is empty.
        assertArrayEquals(new String[0], Robolectric.buildActivity(WWE12Activity.class).get().getArguments());
    }

    @Test public void loadingLeavesAtTheMarkerOrAfter90Seconds() throws Exception {
        gameFolder(true);
        WWE12Activity g = play().get();
        // The marker line in run.log ends loading early and moves the mark to ok.
        write(new File(ext(), "logs/run.log"), "boot\nAndroid performance hint on\n".getBytes());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(find(g, "LOADING"));
        assertEquals("ok", RunState.take(g));
        new File(ext(), "logs/run.log").delete();
        g = play().get();
        // Without the marker, the cover is still up at 80 s and gone by 92 s, and the mark stays
        // started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(80));
        assertNotNull(find(g, "LOADING"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(find(g, "LOADING"));
        assertEquals("started", RunState.take(g));
    }

    @Test public void firstFrameLoggedOnlyInTheNewestLogSinceTheStart() throws Exception {
        File logs = new File(ext(), "logs");
        long now = System.currentTimeMillis();
        File old = write(new File(logs, "a.log"), "Android performance hint".getBytes());
        old.setLastModified(now - 60_000);
        // a.log holds the marker but is older than a start 3 s ago, so it does not count; with a
        // start 120 s back, it does.
        assertFalse(GameLoading.firstFrameLogged(logs, now - 3000));
        assertTrue(GameLoading.firstFrameLogged(logs, now - 120_000));
        write(new File(logs, "b.log"), "booting".getBytes()).setLastModified(now);
        // Only the newest .log is read, and b.log is newer and lacks the marker.
        assertFalse(GameLoading.firstFrameLogged(logs, now - 120_000));
        write(new File(logs, "c.txt"), "Android performance hint".getBytes()).setLastModified(now + 1000);
        // c.txt is the newest file but not a .log, so b.log still decides.
        assertFalse(GameLoading.firstFrameLogged(logs, now - 120_000));
    }

    @Test public void temperatureAndHeatWarnings() throws Exception {
        gameFolder(true);
        // Battery temperature comes in tenths of a degree: 387 is 38.7 C, which the warnings below
        // show as 39C.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 387));
        ActivityController<WWE12Activity> c = play();
        WWE12Activity g = c.get();
        assertEquals(387, TempMonitor.lastTenths);
        // A reading of 1500 is ignored and the last value stays.
        g.tempMonitor.onReceive(g, new Intent().putExtra(BatteryManager.EXTRA_TEMPERATURE, 1500));
        assertEquals(387, TempMonitor.lastTenths);
        PowerManager pm = g.getSystemService(PowerManager.class);
        // MODERATE shows no toast; SEVERE, next, does.
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        idle();
        assertNull(ShadowToast.getLatestToast());
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        idle();
        assertEquals("Phone hot (39C): Android slows the game. Pause, or lower the graphics.",
            ShadowToast.getTextOfLatestToast());
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        idle();
        // A CRITICAL status right after the first warning is held back, so there is still one
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());
        // Moving the last warning 120 s into the past lets the next one through.
        g.thermalWatch.lastWarning -= 120_000;
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        idle();
        assertEquals("Phone too hot (39C): stop playing for a while.", ShadowToast.getTextOfLatestToast());
        // With both preferences off, the game screen creates neither watcher.
        prefs().edit().putBoolean("temp_counter", false).putBoolean("thermal_warning", false).commit();
        g = play().get();
        assertNull(g.tempMonitor);
        assertNull(g.thermalWatch);
    }

    @Test public void aFinishingGameMarksTheRunClean() throws Exception {
        gameFolder(true);
        ActivityController<WWE12Activity> c = play();
        SecurityManager before = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException and permits every other check,
        // so the test sees the game end its process without the JVM stopping.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
            @Override public void checkPermission(java.security.Permission p) {}
        });
        try {
            c.get().finish();
            c.pause().stop().destroy();
            fail("the game's process did not end");
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so later tests run under the previous manager.
            System.setSecurityManager(before);
        }
        // The finishing path marks the run clean before it exits.
        assertEquals("clean", RunState.take(c.get()));
    }
}
