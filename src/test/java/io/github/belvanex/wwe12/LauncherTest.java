/*
 * Tests the launcher screen end to end under Robolectric: the tabs, the first-start graphics tier,
 * the phone check before PLAY, the game source, start-failure handling, each setting's round trip
 * through wwe12.toml and preferences, the config parser, and log sharing. Each test starts from
 * the @Before phone, which has no readable CPU folder and 0 bytes of RAM; ram() and
 * DeviceCheck.cpuDir then change that per case. flipAll, statesOf and walk find every Switch and
 * Spinner of a page, so settings need not be listed by hand.
 */
package io.github.belvanex.wwe12;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static io.github.belvanex.wwe12.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Resets the device facts, including the static cpuDir, so one test's phone does not carry
     * into the next.
     */
    @Before public void phone() {
        DeviceCheck.cpuDir = new File("/nonexistent");
        ram(0);
    }

    static void ram(long gb) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Shifting by 30 turns gigabytes into bytes: 3 gives 3221225472.
        mi.totalMem = gb << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
            .setMemoryInfo(mi);
    }

    @Test public void firstStartPreparesTheFolderAndShowsTheTabs() throws Exception {
        // 3 GB puts this phone in the LOW-END PHONE tier.
        ram(3);
        ActivityController<LauncherActivity> c = launcher();
        for (String tab : new String[] {"PLAY", "DLC", "SETTINGS", "CONTROLS", "DRIVER", "DEBUG"})
            assertNotNull(tab, find(c.get(), tab));
        // The first start creates the game folder and the two seed files.
        assertTrue(new File(ext(), "game").isDirectory());
        assertTrue(new File(ext(), "pipelines_seed.w12p").isFile());
        assertTrue(new File(ext(), "declarations_seed.w12d").isFile());
        LauncherActivity.Config cfg = config();
        assertEquals("540", cfg.get("svr_render_scale", null));
        for (String k : new String[] {"wwe12_shadows", "wwe12_crowd", "wwe12_dof"})
            assertEquals("false", cfg.get(k, null));
        assertEquals("Graphics set to LOW-END PHONE for this phone (see QUICK PRESETS in SETTINGS to change).",
            ShadowToast.getTextOfLatestToast());
        // A user's edit survives the next start, and the tier is set once.
        cfg.set("svr_render_scale", "1080");
        cfg.save();
        // A second launcher start must not reapply the tier over the user's value.
        launcher();
        assertEquals("1080", config().get("svr_render_scale", null));
        // The tabs switch, and the last one shown comes back after a rotation.
        click(c.get(), "DLC");
        assertNotNull(find(c.get(), "No DLC yet."));
        // recreate rebuilds the activity as a rotation does; the DLC tab must come back instead of
        // PLAY.
        c.recreate();
        idle();
        assertNotNull(find(c.get(), "No DLC yet."));
        assertNull(find(c.get(), "CHOOSE MY ISO"));
    }

    @Test public void graphicsTierFollowsRamAndCpu() throws Exception {
        // Each row holds RAM in GB, fastest core in MHz (0 means no CPU folder), the expected
        // render scale, and a word the toast must contain, or null for no toast. For example, 12
        // GB with no CPU data keeps 720 quietly, while a 1.8 GHz core drops it to 540.
        Object[][] cases = {{6L, 0, "720", "BALANCED"}, {12L, 0, "720", null},
            {12L, 1800, "540", "LOW-END PHONE"}};
        for (Object[] t : cases) {
            // Clearing preferences and the config file makes every row a first start.
            prefs().edit().clear().commit();
            new File(ext(), "wwe12.toml").delete();
            ShadowToast.reset();
            ram((Long) t[0]);
            File cpu = new File(ext(), "cpu");
            // cpuinfo_max_freq is in kHz, so 1800 becomes 1800000.
            write(new File(cpu, "cpu3/cpufreq/cpuinfo_max_freq"), (t[1] + "000\n").getBytes());
            DeviceCheck.cpuDir = (Integer) t[1] > 0 ? cpu : new File("/nonexistent");
            launcher();
            assertEquals(t[2], config().get("svr_render_scale", null));
            String toast = ShadowToast.getTextOfLatestToast();
            if (t[3] == null) assertNull(toast);
            else assertTrue(toast, toast.contains((String) t[3]));
        }
    }

    @Test public void phoneCheckWarnsBeforePlay() throws Exception {
        ram(3);
        gameFolder(true);
        LauncherActivity a = launcher().get();
        // With 3 GB, the play page shows the warning with a bullet for the RAM; the core is
        // unknown because cpuDir does not exist.
        assertNotNull(find(a, "THIS PHONE MAY STRUGGLE"));
        assertNotNull(find(a, "\u2022 Only 3 GB of RAM"));
        assertNotNull(find(a, "RAM 3 GB, fastest core unknown, free space"));
        click(a, "PLAY");
        // The neutral button both starts the game and stores ignore_device_warning.
        assertEquals("PLAY, DON'T ASK AGAIN", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        click(a, "PLAY");
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertTrue(prefs().getBoolean("ignore_device_warning", false));
        // Remembered: PLAY starts at once, unless there is a blocker.
        android.app.AlertDialog before = dialog();
        click(a, "PLAY");
        // Once the choice is remembered, PLAY opens no new dialog, so the latest one is still the
        // old one.
        assertSame(before, dialog());
        assertNotNull(shadowOf(a).getNextStartedActivity());
        // A blocker overrides the remembered choice: a new dialog appears with its neutral button
        // hidden, so this warning cannot be silenced.
        a.device.blockers.add("An old processor.");
        click(a, "PLAY");
        assertNotSame(before, dialog());
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void gameSourceIsoOrFolder() throws Exception {
        LauncherActivity a = launcher().get();
        assertNotNull(find(a, "No game yet"));
        click(a, "CHOOSE MY ISO");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivity().getAction());
        File iso = write(new File(ext(), "picked/WWE12.iso"), new byte[16]);
        // A picked ISO is labelled by its file name.
        a.onActivityResult(LauncherActivity.PICK_ISO, -1, new Intent().setData(Uri.fromFile(iso)));
        assertNotNull(find(a, "Game: WWE12.iso"));
        click(a, "FORGET THIS ISO");
        assertNotNull(find(a, "No game yet"));
        // An ISO dropped into the game folder is found by refreshGame and labelled as coming from
        // there.
        write(new File(ext(), "game/other.iso"), new byte[16]);
        a.refreshGame();
        assertNotNull(find(a, "Game: other.iso (game folder)"));
        // With gameFolder(false) the copied files are incomplete, so PLAY stops with a dialog that
        // also mentions the ISO still in the folder.
        gameFolder(false);
        a.refreshGame();
        assertNotNull(find(a, "Game: files copied into the game folder"));
        click(a, "PLAY");
        assertEquals("Game files incomplete", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("(it also holds an ISO"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The startup pac is found whatever its case.
        write(new File(ext(), "game/PAC/_STARTUP.PAC"), new byte[4]);
        // The upper-case PAC/_STARTUP.PAC satisfies the check for the startup file.
        assertNull(WWE12Activity.localGameProblem(ext()));
    }

    @Test public void playStartsTheGameUnderTheShroud() throws Exception {
        ActivityController<LauncherActivity> c = launcher();
        LauncherActivity a = c.get();
        click(a, "PLAY");
        // With no ISO chosen, PLAY only shows a toast and starts nothing.
        assertEquals("Choose your WWE '12 ISO first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        File iso = write(new File(ext(), "picked/WWE12.iso"), new byte[16]);
        prefs().edit().putString("iso_uri", Uri.fromFile(iso).toString()).putString("iso_name", "WWE12.iso").commit();
        click(a, "PLAY");
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(WWE12Activity.class.getName(), game.getComponent().getClassName());
        // The ISO is passed as its URI string in EXTRA_GAME_URI.
        assertEquals(Uri.fromFile(iso).toString(), game.getStringExtra(WWE12Activity.EXTRA_GAME_URI));
        // The loading cover is attached as the game starts; once the launcher resumes, it is
        // removed within a second.
        assertNotNull(a.loading.getParent());
        c.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(a.loading.getParent());
        // A revoked grant: the ISO is forgotten.
        iso.delete();
        // The deleted file can no longer be opened, so PLAY clears iso_uri and starts nothing.
        click(a, "PLAY");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cannot open the ISO any more"));
        assertNull(prefs().getString("iso_uri", null));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void backFromTheGameShowsErrorsAndOffersSafeMode() throws Exception {
        ActivityController<LauncherActivity> c = launcher();
        // A crash report left by the game is shown once the launcher resumes after a started run,
        // then deleted.
        write(new File(ext(), "last_error.txt"), "Out of memory".getBytes());
        RunState.mark(c.get(), "started");
        c.pause().resume();
        assertEquals("The game stopped", shadowOf(dialog()).getTitle());
        assertEquals("Out of memory", shadowOf(dialog()).getMessage().toString());
        assertFalse(new File(ext(), "last_error.txt").exists());
        android.app.AlertDialog shown = dialog();
        // fail, ok, fail: no offer; fail, fail: SAFE MODE.
        for (String s : new String[] {"started", "ok", "started", "clean", "started", "started"}) {
            assertSame(shown, dialog());
            RunState.mark(c.get(), s);
            c.pause().resume();
        }
        assertEquals("The game did not start twice", shadowOf(dialog()).getTitle());
        // The counter resets when the offer is made.
        assertEquals(0, prefs().getInt("start_failures", -1));
        // Positive applies SAFE MODE: render scale 360 with five effects turned off.
        answer(DialogInterface.BUTTON_POSITIVE);
        LauncherActivity.Config cfg = config();
        assertEquals("360", cfg.get("svr_render_scale", null));
        for (String k : new String[] {"wwe12_shadows", "wwe12_crowd", "wwe12_dof", "wwe12_60fps",
                "wwe12_instant_replay"})
            assertEquals(k, "false", cfg.get(k, null));
    }

    @Test public void startFailureCountNeedsTwoSilentStartsInARow() throws Exception {
        ActivityController<LauncherActivity> c = launcher();
        android.app.AlertDialog none = dialog();
        RunState.mark(c.get(), "started");
        c.pause().resume();
        // One silent start counts as one failure.
        assertEquals(1, prefs().getInt("start_failures", 0));
        c.pause().resume(); // nothing new to judge
        assertEquals(1, prefs().getInt("start_failures", 0));
        write(new File(ext(), "last_error.txt"), new byte[1]); // a crash report: not silent
        RunState.mark(c.get(), "started");
        // Called directly, it resets the counter to 0 and opens no dialog.
        c.get().checkStartFailures();
        assertEquals(0, prefs().getInt("start_failures", -1));
        assertSame(none, dialog());
    }

    /** Every switch and choice of a page, flipped; returns the states after. */
    static List<Object> flipAll(LauncherActivity a, String page) {
        a.showPage(page);
        idle();
        List<Object> states = new ArrayList<>();
        // pageViews and pageNames share their order, so the page's index in pageNames finds its
        // view.
        walk(a.pageViews[java.util.Arrays.asList(a.pageNames).indexOf(page)], v -> {
            // Captures the config lines and all preferences before each change; the assertion
            // below requires every control to alter one of them.
            String before = config().lines.toString() + prefs().getAll();
            // A Switch is flipped by clicking its parent row, as a tap on the row would.
            if (v instanceof Switch) {
                ((View) v.getParent()).performClick();
                states.add(((Switch) v).isChecked());
            } else {
                Spinner sp = (Spinner) v;
                // Each spinner moves to its last entry, and the recorded state is that position.
                sp.setSelection(sp.getCount() - 1);
                states.add(sp.getCount() - 1);
            }
            idle();
            assertNotEquals(page + " " + states.size(), before, config().lines.toString() + prefs().getAll());
        });
        return states;
    }

    static List<Object> statesOf(LauncherActivity a, String page) {
        a.showPage(page);
        idle();
        List<Object> states = new ArrayList<>();
        walk(a.pageViews[java.util.Arrays.asList(a.pageNames).indexOf(page)], v -> states.add(
            v instanceof Switch ? (Object) ((Switch) v).isChecked() : ((Spinner) v).getSelectedItemPosition()));
        return states;
    }

    static void walk(View v, java.util.function.Consumer<View> each) {
        // Spinner is itself a ViewGroup, so testing for it first keeps the walk out of its item
        // views. Visits are depth first in child order, so flipAll and statesOf list controls in
        // the same order.
        if (v instanceof Switch || v instanceof Spinner) each.accept(v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            walk(((ViewGroup) v).getChildAt(i), each);
    }

    @Test public void everySettingIsWrittenAndShownAgain() {
        LauncherActivity a = launcher().get();
        String[] pages = {"SETTINGS", "DEBUG", "CONTROLS"};
        List<List<Object>> after = new ArrayList<>();
        for (String p : pages) after.add(flipAll(a, p));
        LauncherActivity.Config cfg = config();
        // Each last choice lands in storage: the frame mode, 60 fps and the geometry sample
        // minimum in the config, and a touch deadzone of 30 in preferences.
        assertEquals("60_entrances", cfg.get("wwe12_frame_mode", null));
        assertEquals("true", cfg.get("wwe12_60fps", null));
        assertEquals("32768", cfg.get("svr_geometry_sample_min", null));
        assertEquals(30, prefs().getInt("touch_deadzone", 0));
        // A new launcher must show exactly the states the flips left.
        LauncherActivity again = launcher().get();
        for (int i = 0; i < pages.length; i++) assertEquals(after.get(i), statesOf(again, pages[i]));
        // QUICK PRESETS write their five keys and the frame mode.
        again.showPage("SETTINGS");
        // The preset overrides the flipped values, turning 60 fps, which was set true above, back
        // off.
        click(again, "QUALITY (strong phones)");
        cfg = config();
        assertEquals("[1080, true, true, true, 16, original, false]", java.util.Arrays.toString(new String[] {
            cfg.get("svr_render_scale", ""), cfg.get("wwe12_shadows", ""), cfg.get("wwe12_crowd", ""),
            cfg.get("wwe12_dof", ""), cfg.get("bd_anisotropy", ""), cfg.get("wwe12_frame_mode", ""),
            cfg.get("wwe12_60fps", "")}));
    }

    @Test public void configMatchesWholeKeysAndKeepsComments() throws Exception {
        // The file mixes traps: a commented-out line and a key sharing the prefix must not match,
        // and a quoted value carries a trailing comment.
        File f = write(new File(ext(), "t.toml"), ("# svr_render_scale = 1\nsvr_render_scale_hq = 2\n"
            + "svr_render_scale = \"720\" # note\nname = a # b\n").getBytes());
        LauncherActivity.Config cfg = new LauncherActivity.Config(f);
        // Quotes and the trailing comment are stripped on read.
        assertEquals("720", cfg.get("svr_render_scale", null));
        assertEquals("a", cfg.get("name", null));
        assertEquals("x", cfg.get("missing", "x"));
        // Setting replaces the matched line whole and drops its comment. Numbers and array
        // literals are written bare and other text is quoted, while new keys go at the end.
        cfg.set("svr_render_scale", "540");
        cfg.set("mode", "original");
        cfg.set("list", "[1, 2]");
        cfg.save();
        assertEquals("# svr_render_scale = 1\nsvr_render_scale_hq = 2\nsvr_render_scale = 540\n"
            + "name = a # b\nmode = \"original\"\nlist = [1, 2]\n", read(f));
    }

    @Test public void controllerStatusLine() {
        LauncherActivity a = launcher().get();
        assertTrue(a.controllerStatus.getText().toString().startsWith("No controller detected"));
        // After the pad connects, a fresh launcher reports it.
        ControlsTest.connectPad();
        ActivityController<LauncherActivity> c = launcher();
        assertTrue(c.get().controllerStatus.getText().toString()
            .startsWith("Controller detected: Pad (the on-screen buttons hide"));
    }

    @Test public void shareLastLogSendsHeadAndTail() throws Exception {
        LauncherActivity a = launcher().get();
        click(a, "SHARE LAST LOG");
        assertEquals("No log yet: play once first.", ShadowToast.getTextOfLatestToast());
        StringBuilder log = new StringBuilder();
        String pad = new String(new char[1000]).replace('\0', 'x');
        for (int i = 0; i < 400; i++) {
            log.append("line ").append(i).append(' ').append(i < 150 ? "" : pad).append('\n');
            // Every 50th line adds a shader line and a pipeline line, which the shared text must
            // leave out.
            if (i % 50 == 0) log.append("SvR pipeline: element 3\nWWE12 shader 0x12\n");
        }
        File old = write(new File(ext(), "logs/old.log"), "old".getBytes());
        // old.log is a minute older, so game.log is the newest and the one shared.
        old.setLastModified(System.currentTimeMillis() - 60_000);
        write(new File(ext(), "logs/game.log"), log.toString().getBytes());
        click(a, "SHARE LAST LOG");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertFalse(text.contains("shader") || text.contains("SvR pipeline"));
        assertTrue(text.startsWith("line 0 \n"));
        // 150 head lines, then the tail that fits in 180 KiB: 182 lines of 1010 characters.
        assertTrue(text.contains("line 149 \n\n[... 68 lines left out ...]\n\nline 218 x"));
        assertTrue(text.endsWith("line 399 " + pad + "\n"));
    }
}
