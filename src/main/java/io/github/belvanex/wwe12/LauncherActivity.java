/*
 * Runs the home screen that sets up and starts the game. On the first start it writes graphics
 * defaults matched to the phone's RAM and fastest core into the game's TOML config. It then builds
 * six tab pages whose controls write either to that config, through the nested Config class, or to
 * the device-only "launcher" SharedPreferences. On each resume it reads what the previous run left
 * behind (run state, newest log, last_error.txt) to offer recovery dialogs. The device check and
 * DLC copies run on background threads and post their results back with runOnUiThread. PLAY goes
 * through the device gate, the CPU check and the game-source checks before the game activity is
 * launched.
 */
package io.github.belvanex.wwe12;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.lorvolin.port135224.Entry;

/**
 * Home screen: choose where the files are, tweak the settings, press play.
 */
public class LauncherActivity extends Activity {
    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so the four
     * values must stay distinct.
     */
    static final int PICK_ISO = 1;
    static final int PICK_DRIVER = 2;
    static final int PICK_DLC = 3;
    static final int PICK_DLC_FOLDER = 4;

    /**
     * Short aliases for the shared palette in Ui, used by the views built below.
     */
    static final int YELLOW = Ui.YELLOW, BG = Ui.BG, PANEL = Ui.SURFACE;

    /** Last tab shown, remembered across rebuilds (orientation change). */
    static String lastPage = "PLAY";

    /**
     * Lines handed to the loading shroud that showLoading puts over the screen while the game
     * starts.
     */
    static final String[] TIPS = {
        "Tip: the phone gets warm during long matches. Lower the resolution, or turn "
            + "off crowd and shadows, in SETTINGS.",
        "Tip: in CONTROLS, EDIT BUTTON LAYOUT moves and resizes the on-screen "
            + "buttons, and adds your own.",
        "Tip: QUICK PRESETS in SETTINGS set the graphics for your phone in one tap.",
        "Tip: MANAGE MY SAVES can back up your save before you try something risky.",
        "Tip: a Bluetooth or USB controller works too: pair it in Android's settings.",
        "Tip: the first matches can stutter while the game builds its graphics "
            + "cache.",
    };

    /**
     * prefs holds device-only choices (ISO uri and name, failure counter, touch settings, selected
     * driver id). config holds the game's settings, and every control that changes it also calls
     * save so the file on disk stays current.
     */
    SharedPreferences prefs;
    /**
     * Created in onCreate after prepareFolder has run on the same external root, and read by every
     * config-backed control built later.
     */
    Config config;

    /**
     * Filled after construction: refreshGame writes gameStatus and shows or hides forget, and
     * onResume writes controllerStatus.
     */
    TextView gameStatus, controllerStatus;
    Button forget;
    ScrollView scroll;
    FrameLayout frame;
    /**
     * pageViews, pageNames and navItems are parallel arrays sharing one index. showPage walks all
     * three together, so a page added to one must be added to the others at the same position.
     */
    LinearLayout[] pageViews;
    String[] pageNames;
    TextView[] navItems;
    TextView pageTitle;
    Ui.Loading loading;
    /**
     * Set in assemble before the tab items are made. navItem and showPage both branch on it to
     * pick and cast the tab background.
     */
    boolean wideLayout;
    LinearLayout driverBox;

    /**
     * The order matters here. The folder is prepared before Config reads its file, buildUi runs
     * before refreshGame and checkDevice because both write into views it creates, and the launch
     * intent is passed to onNewIntent so a start caused by an updater status intent is handled
     * too.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Entry.show(this);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        File extRoot = getExternalFilesDir(null);
        WWE12Activity.prepareFolder(this, extRoot);
        config = new Config(new File(extRoot, "wwe12.toml"));
        // First run only: the android_defaults flag makes this block run once. 720 is written
        // first and the lower tiers then overwrite it.
        if (!prefs.getBoolean("android_defaults", false)) {
            config.set("svr_render_scale", "720");
            // Per-device defaults from the hardware: a weaker phone starts
            // with lighter graphics.
            long ramGb = Math.round(DeviceCheck.totalRam(this) / (1024.0 * 1024 * 1024));
            int mhz = DeviceCheck.fastestCoreMhz();
            String tier = null;
            // A reading of 0 for either value is ignored by the "> 0" guards, so an unreadable
            // value cannot push a phone into a lower tier on its own. A 12 GiB, 3000 MHz phone
            // matches neither branch: it keeps 720 and the other keys untouched, and no toast is
            // shown.
            if ((ramGb > 0 && ramGb <= 4) || (mhz > 0 && mhz < 2000)) {
                config.set("svr_render_scale", "540");
                config.set("wwe12_shadows", "false");
                config.set("wwe12_crowd", "false");
                config.set("wwe12_dof", "false");
                config.set("bd_anisotropy", "0");
                tier = "LOW-END PHONE";
            } else if ((ramGb > 0 && ramGb < 8) || (mhz > 0 && mhz < 2300)) {
                config.set("wwe12_crowd", "false");
                config.set("wwe12_dof", "false");
                config.set("bd_anisotropy", "4");
                tier = "BALANCED";
            }
            config.save();
            // The flag is written only after save, so the defaults block does not run again on
            // later starts.
            prefs.edit().putBoolean("android_defaults", true).apply();
            if (tier != null) Toast.makeText(this,
                "Graphics set to " + tier + " for this phone (see QUICK PRESETS in SETTINGS to change).",
                Toast.LENGTH_LONG).show();
        }
        setContentView(buildUi(extRoot));
        refreshGame();
        checkDevice();
        Updater.check(this, new Updater.Found() {
            @Override public void found(final Updater.Release r) { showUpdate(r); }
        });
        onNewIntent(getIntent());
    }

    /**
     * Runs for new intents delivered to this activity and also once from onCreate. Any intent
     * other than the updater's status action is ignored.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Install status from the updater: it decides what that Intent means.
        if (intent == null
                || !Updater.ACTION_STATUS.equals(intent.getAction())) return;
        String msg = Updater.handleStatus(this, intent);
        if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    LinearLayout updateArea;

    /**
     * Called from the Updater callback. The area is cleared first, so a second call replaces the
     * panel instead of stacking a new one. An empty release name falls back to the tag.
     */
    void showUpdate(final Updater.Release r) {
        updateArea.removeAllViews();
        LinearLayout p = panel(updateArea, "UPDATE AVAILABLE");
        p.addView(text("New version: "
            + (r.name.isEmpty() ? r.tag : r.name)
            + ". Your saves, settings and game files are kept.", 14, Color.WHITE, false));
        final TextView status = text("", 12, Color.LTGRAY, false);
        final Button go = button("DOWNLOAD AND INSTALL", true);
        go.setOnClickListener(new InstallClickListener(this, go, r, status));
        p.addView(go);
        p.addView(status);
        updateArea.setVisibility(View.VISIBLE);
    }

    LinearLayout deviceBox;

    /**
     * hideLoading removes the shroud left from pressing PLAY. checkStartFailures runs before
     * showGameError because it tests whether last_error.txt exists, and showGameError deletes that
     * file.
     */
    @Override protected void onResume() {
        super.onResume();
        hideLoading(); // the game was on screen: we are back
        // A non-null name means a physical controller is connected. The text only reports this;
        // the hiding of the touch buttons happens in the game.
        String pad = TouchControls.realControllerName();
        controllerStatus.setText(pad != null
            ? "Controller detected: " + pad + " (the on-screen buttons hide while it is connected)"
            : "No controller detected: the on-screen buttons will show.");
        checkStartFailures();
        showGameError();
    }

    /** True when the newest game log contains the given marker. */
    boolean lastLogHas(String marker) {
        File[] logs = new File(getExternalFilesDir(null), "logs").listFiles();
        File newest = null;
        if (logs != null) for (File f : logs)
            if (f.getName().endsWith(".log")
                    && (newest == null || f.lastModified() > newest.lastModified()))
                newest = f;
        if (newest == null) return false;
        try (RandomAccessFile raf = new RandomAccessFile(newest, "r")) {
            long from = Math.max(0, raf.length() - 256 * 1024);
            // The int cast cannot overflow: the length is at most 256 KiB.
            byte[] buf = new byte[(int) (raf.length() - from)];
            raf.seek(from);
            raf.readFully(buf);
            return new String(buf, "UTF-8").contains(marker);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts consecutive runs that did not really start (the run marker says
     * started and no error file was written). After the second one, offer a
     * recovery: safe graphics + return to the system driver.
     */
    void checkStartFailures() {
        // An empty state returns at once and leaves the failure counter as it was.
        String state = RunState.take(this);
        if (state.isEmpty()) return;
        File err = new File(getExternalFilesDir(null), "last_error.txt");
        // A custom GPU driver failed at device creation: act on the first
        // failure, not the second.
        if (state.equals("started") && !err.isFile()
                && DriverManager.selected(this) != null
                && lastLogHas("createDevice failed")) {
            new AlertDialog.Builder(this)
                .setTitle("This GPU driver does not work")
                .setMessage("The game could not start its graphics with the custom GPU "
                    + "driver you chose.\n\nGo back to the phone's own driver, or import "
                    + "another one (a Turnip driver for a Snapdragon).")
                .setPositiveButton("USE THE PHONE'S DRIVER", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) {
                        // An empty id selects the system driver. recreate rebuilds the screen so
                        // the driver spinner shows the change.
                        DriverManager.select(LauncherActivity.this, "");
                        recreate();
                    }
                })
                .setNegativeButton("NOT NOW", null).show();
            return;
        }
        // The counter grows only while runs end "started" with no error file; any other state, or
        // an error file, resets it to 0. Example: prev = 1, state "started", no file, so fails =
        // 2, the dialog appears and the counter is stored as 0.
        int prev = prefs.getInt("start_failures", 0);
        int fails = state.equals("started") && !err.isFile() ? prev + 1 : 0;
        // When the activity is finishing, the count is stored but no dialog is shown.
        if (fails < 2 || isFinishing()) {
            prefs.edit().putInt("start_failures", fails).apply();
            return;
        }
        prefs.edit().putInt("start_failures", 0).apply();
        // Read before the dialog is built, so the message and the button act on the driver state
        // at this moment.
        final boolean custom = DriverManager.selected(this) != null;
        new AlertDialog.Builder(this)
            .setTitle("The game did not start twice")
            .setMessage("The game closed before showing a picture the last two times.\n\n"
                + "SAFE MODE uses the lowest graphics (360p, no shadows, no crowd, "
                + "no depth of field), turns the instant replay and the 60 fps "
                + "entrances off"
                + (custom ? " and goes back to the phone's own GPU driver" : "")
                + ". You can change everything back in SETTINGS.\n\nIf it still does "
                + "not start, send the log (SHARE LAST LOG) with your phone's name.")
            .setPositiveButton("USE SAFE MODE", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    // Safe mode writes the lowest graphics and turns off both frame-rate keys and
                    // replay. recreate rebuilds every switch and spinner from the saved file.
                    config.set("svr_render_scale", "360");
                    config.set("wwe12_shadows", "false");
                    config.set("wwe12_crowd", "false");
                    config.set("wwe12_dof", "false");
                    config.set("bd_anisotropy", "0");
                    config.set("wwe12_60fps", "false");
                    config.set("wwe12_frame_mode", "original");
                    config.set("wwe12_instant_replay", "false");
                    config.save();
                    if (custom) DriverManager.select(LauncherActivity.this, "");
                    recreate();
                }
            })
            .setNegativeButton("NOT NOW", null).show();
    }

    /** Shows and removes the last crash report from the previous game run. */
    void showGameError() {
        File err = new File(getExternalFilesDir(null), "last_error.txt");
        if (!err.isFile()) return;
        String msg;
        try (FileInputStream in = new FileInputStream(err)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            msg = bos.size() > 0 ? bos.toString("UTF-8") : "The game stopped.";
        } catch (Exception e) { msg = "The game stopped."; }
        // Deleted whether or not the read worked, so each report is shown at most once.
        err.delete();
        new AlertDialog.Builder(this).setTitle("The game stopped")
            .setMessage(msg).setPositiveButton("OK", null).show();
    }

    LinearLayout dlcBox;
    TextView dlcStatus;

    /**
     * Builds every page's content into pageViews and then hands over to assemble. The arrays must
     * be filled before assemble, which makes one tab per entry of pageNames.
     */
    View buildUi(File extRoot) {
        // One page per tab.
        pageNames = new String[]{ "PLAY", "DLC", "SETTINGS", "CONTROLS", "DRIVER", "DEBUG" };
        pageViews = new LinearLayout[pageNames.length];
        for (int i = 0; i < pageViews.length; i++) {
            pageViews[i] = new LinearLayout(this);
            pageViews[i].setOrientation(LinearLayout.VERTICAL);
        }
        // The local names follow the index order of pageNames; reordering the names moves the
        // content to another tab.
        LinearLayout gamePage = pageViews[0], dlcPage = pageViews[1],
            gfxPage = pageViews[2], ctrlPage = pageViews[3],
            drvPage = pageViews[4], dbgPage = pageViews[5];

        // Device compatibility banner, filled once the check is done.
        deviceBox = new LinearLayout(this);
        deviceBox.setOrientation(LinearLayout.VERTICAL);
        deviceBox.addView(text("Checking your phone...", 12, Color.GRAY, false));
        LinearLayout.LayoutParams dbp = new LinearLayout.LayoutParams(dp(160), dp(8));
        dbp.topMargin = dp(6);
        deviceBox.addView(new Ui.LoadingBar(this), dbp);
        gamePage.addView(deviceBox);

        // Shown when a newer build is available.
        updateArea = new LinearLayout(this);
        updateArea.setOrientation(LinearLayout.VERTICAL);
        updateArea.setVisibility(View.GONE);
        gamePage.addView(updateArea);

        // Game
        LinearLayout game = panel(gamePage, "GAME");
        gameStatus = text("", 14, Color.WHITE, false);
        game.addView(gameStatus);
        Button pick = button("CHOOSE MY ISO", false);
        pick.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pickIso(); }
        });
        game.addView(pick);
        // Removes both ISO keys together. refreshGame then hides this button and falls back to any
        // files in the game folder.
        forget = button("FORGET THIS ISO (use the game folder)", false);
        forget.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                prefs.edit().remove("iso_uri").remove("iso_name").apply();
                refreshGame();
            }
        });
        game.addView(forget);
        game.addView(text("Or copy your game files (or ISO) into:\n"
            + new File(extRoot, "game").getAbsolutePath(), 12, Color.GRAY, false));
        Button saves = button("MANAGE MY SAVES (backups, Xbox 360 import)", false);
        saves.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(LauncherActivity.this, SavesActivity.class));
            }
        });
        game.addView(saves);

        // DLC
        dlcBox = panel(dlcPage, "YOUR DLC");
        buildDlcPanel();

        // Performance presets: write all the graphics settings at once.
        LinearLayout presets = panel(gfxPage, "QUICK PRESETS");
        presets.addView(text("Sets resolution, shadows, crowd, blur and texture "
            + "sharpness in one tap.", 12, Color.GRAY, false));
        // Arguments in order: render scale, shadows, crowd, depth of field, anisotropy.
        presets.addView(presetButton("LOW-END PHONE (fastest)", "540", "false", "false", "false", "0"));
        presets.addView(presetButton("BALANCED", "720", "true", "false", "false", "4"));
        presets.addView(presetButton("QUALITY (strong phones)", "1080", "true", "true", "true", "16"));

        // Settings and display
        LinearLayout video = panel(gfxPage, "GRAPHICS AND GAME");
        // Labels and values are parallel arrays. The values are what the config stores, so
        // "Deutsch" saves "3".
        video.addView(choice("Language", "user_language",
            new String[]{ "English", "Deutsch", "Français", "Español", "Italiano" },
            new String[]{ "1", "3", "4", "5", "6" }));
        video.addView(choice("Button icons", "wwe12_button_icons",
            new String[]{ "Automatic (PlayStation with a Sony pad)", "Xbox", "PlayStation" },
            new String[]{ "auto", "xbox", "playstation" }));
        // "0" is the automatic choice, sized to the screen.
        video.addView(choice("Internal resolution (lower = faster)", "svr_render_scale",
            new String[]{ "360p (very low)", "480p (low)", "540p (fastest)",
            "720p (recommended)", "1080p", "Automatic (screen size)" },
            new String[]{ "360", "480", "540", "720", "1080", "0" }));
        video.addView(choice("Picture shape", "bd_aspect_ratio",
            new String[]{ "16:9 with black bars (original)", "Fill the whole screen (stretched)" },
            new String[]{ "5", "6" }));
        // The third argument is the default used when the key is missing from the config, so this
        // switch shows on for a fresh file.
        video.addView(toggle("Wide screens: matches and entrances fill the whole screen",
            "wwe12_widescreen", true));
        video.addView(toggle("FPS counter", "wwe12_show_fps"));
        // Stored in prefs, not in the config, so this stays on the phone and out of wwe12.toml.
        video.addView(prefToggle("Show the phone temperature next to the FPS (battery, in C)",
            "temp_counter", true));
        video.addView(prefToggle("Warn me when the phone gets too hot (Android 10+)",
            "thermal_warning", true));
        video.addView(toggle("Shadows", "wwe12_shadows"));
        video.addView(toggle("Crowd", "wwe12_crowd"));
        // Three frame modes: original, 30 in matches, and the 60 fps entrances.
        video.addView(frameRateChoice());
        video.addView(toggle("Fast loading screens (shorter loads; untick if a load ever hangs)",
            "wwe12_fast_loading", true));
        video.addView(toggle("Depth of field (blur, heavier)", "wwe12_dof"));
        video.addView(toggle("V-sync (no tearing)", "bd_vsync"));
        video.addView(choice("Texture sharpness at an angle (lower = faster)", "bd_anisotropy",
            new String[]{ "Off (fastest)", "2x", "4x", "8x", "16x" },
            new String[]{ "0", "2", "4", "8", "16" }));
        video.addView(choice("Loading screens", "wwe12_load_slice_ms",
            new String[]{ "Original pace", "About 2x faster" },
            new String[]{ "0", "12" }));

        // WWE Universe: opt-in gameplay tweaks, off means the original game.
        LinearLayout universe = panel(gfxPage, "WWE UNIVERSE");
        universe.addView(choice("Title defenses in the weekly shows", "wwe12_universe_title_defenses",
            new String[]{ "Original game", "Sometimes (25 %)", "Often (50 %)" },
            new String[]{ "0", "25", "50" }));
        universe.addView(toggle("Qualifying matches before Money in the Bank and Elimination Chamber",
            "wwe12_universe_qualifiers"));

        // Driver: optional custom GPU driver.
        driverBox = panel(drvPage, "GPU DRIVER");
        buildDriverPanel();

        // On-screen controls
        LinearLayout pad = panel(ctrlPage, "ON-SCREEN BUTTONS");
        pad.addView(prefToggle("On-screen buttons (hidden while a controller is connected)",
            "touch_controls", true));
        pad.addView(prefToggle("Always show the on-screen buttons (if they vanish in the game)",
            "touch_always", false));
        // The int values are what prefs stores. 50 is the value used when the key is missing.
        pad.addView(prefChoice("On-screen buttons opacity", "touch_opacity",
            new String[]{ "30 %", "50 %", "70 %", "90 %" }, new int[]{ 30, 50, 70, 90 }, 50));
        pad.addView(prefChoice("On-screen buttons size", "touch_size",
            new String[]{ "Small (70 %)", "Medium (85 %)", "Normal (100 %)", "Large (110 %)" },
            new int[]{ 70, 85, 100, 110 }, 100));
        pad.addView(prefToggle("Vibration when pressing a button", "touch_haptics", true));
        pad.addView(prefToggle("Game vibration (rumble) on the phone", "touch_rumble", true));
        pad.addView(prefChoice("Vibration strength", "touch_vib_strength",
            new String[]{ "Light (50 %)", "Normal", "Strong (150 %)" }, new int[]{ 50, 100, 150 }, 100));
        pad.addView(prefChoice("Stick dead zone (raise it if the character drifts)", "touch_deadzone",
            new String[]{ "None", "5 %", "10 %", "15 %", "20 %", "30 %" },
            new int[]{ 0, 5, 10, 15, 20, 30 }, 10));
        pad.addView(prefChoice("Stick sensitivity", "touch_sens",
            new String[]{ "Low (80 %)", "Normal", "High (115 %)", "Very high (130 %)" },
            new int[]{ 80, 100, 115, 130 }, 100));
        Button layoutBtn = button("EDIT BUTTON LAYOUT (move, resize, custom buttons)", false);
        layoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(LauncherActivity.this, LayoutEditorActivity.class));
            }
        });
        pad.addView(layoutBtn);
        controllerStatus = text("", 13, Color.WHITE, false);
        pad.addView(controllerStatus);
        pad.addView(text("Bluetooth / USB controllers (Xbox, PlayStation...) work "
            + "too: pair it in Android's settings.", 12, Color.GRAY, false));

        // Debug
        LinearLayout dbg = panel(dbgPage, "DEBUG (only if asked)");
        // Default true: the switch shows on until the config says otherwise.
        dbg.addView(toggle("Release unused render targets (untick to test a freeze)",
            "svr_release_stale_targets", true));
        // One switch that drives three config keys.
        dbg.addView(safeGpuToggle());
        dbg.addView(toggle("Game debug messages in the log (Universe, replays)",
            "wwe12_game_log", false));
        dbg.addView(toggle("Instant replay after matches (can freeze the game for now)",
            "wwe12_instant_replay", false));
        dbg.addView(toggle("Empty the game's cache at each start",
            "wwe12_fresh_cache", false));
        dbg.addView(toggle("Log the replay file's reads and writes",
            "replay_io_log", false));
        dbg.addView(toggle("Decode compressed textures on the CPU (Mali GPUs get it on their own)",
            "wwe12_bc_decode", false));
        dbg.addView(text("Then play until the problem, and send the log with SHARE LAST LOG.",
            12, Color.GRAY, false));

        // Support
        LinearLayout help = panel(gamePage, "SUPPORT");
        Button log = button("SHARE LAST LOG (for bug reports)", false);
        log.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { shareLog(); }
        });
        help.addView(log);

        // The pages are complete at this point; assemble arranges them with the tab bar and the
        // PLAY button.
        return assemble(extRoot);
    }

    /** Pages + tab bar + PLAY button: bar on the side on wide screens,
     *  on top on phones. */
    View assemble(File extRoot) {
        // 600 dp of width or more gives the side-bar layout, anything less the top tabs. The flag
        // must be set before navItem is called below.
        wideLayout = getResources().getConfiguration().screenWidthDp >= 600;
        getWindow().setBackgroundDrawable(new ColorDrawable(BG));
        // Pages stacked: visibility isolates them (height WRAP_CONTENT, never the
        // screen's: ScrollView measures its child with an unbounded height).
        FrameLayout content = new FrameLayout(this);
        // Every page starts GONE. showPage at the end makes exactly one visible.
        for (LinearLayout p : pageViews) {
            p.setVisibility(View.GONE);
            // Pages must wrap their height, because a child of a ScrollView measured to the
            // screen height would not scroll.
            content.addView(p, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);

        // One tab item per page name, at the same index.
        navItems = new TextView[pageNames.length];
        for (int i = 0; i < navItems.length; i++) navItems[i] = navItem(pageNames[i]);

        Button play = button("PLAY", true);
        play.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { play(); }
        });
        int pad = dp(16);

        LinearLayout root = new LinearLayout(this);
        // Wide layout: a 250 dp side bar with title, tabs and PLAY, a 2 dp rule, then the page
        // area.
        if (wideLayout) {
            root.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout side = new LinearLayout(this);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setBackgroundColor(Ui.SIDE);
            side.setPadding(pad, pad, 0, pad);
            TextView title = text("WWE '12 PC", 30, YELLOW, true);
            side.addView(title);
            side.addView(text("Android " + versionName() + " - early test build", 12, Color.GRAY, false));
            LinearLayout.LayoutParams st = new LinearLayout.LayoutParams(MATCH_PARENT, dp(7));
            st.topMargin = dp(10); st.bottomMargin = dp(18); st.rightMargin = pad;
            side.addView(Ui.stripe(this, 5), st);
            for (TextView t : navItems) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                lp.bottomMargin = dp(7);
                side.addView(t, lp);
            }
            View spacer = new View(this);
            // A weight-1 spacer takes the free height, pushing PLAY to the bottom of the side bar.
            side.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            pp.rightMargin = pad;
            side.addView(play, pp);
            root.addView(side, new LinearLayout.LayoutParams(dp(250), MATCH_PARENT));
            View rule = new View(this);
            rule.setBackgroundColor(Ui.YELLOW_DIM);
            root.addView(rule, new LinearLayout.LayoutParams(dp(2), MATCH_PARENT));
            LinearLayout area = new LinearLayout(this);
            area.setOrientation(LinearLayout.VERTICAL);
            area.setPadding(dp(22), pad, dp(22), 0);
            // pageTitle exists only in this branch. showPage checks it for null on phones.
            pageTitle = text("", 34, Ui.TEXT, true);
            area.addView(pageTitle);
            LinearLayout.LayoutParams under = new LinearLayout.LayoutParams(dp(120), dp(6));
            under.topMargin = dp(4);
            area.addView(Ui.stripe(this, 4), under);
            // Height 0 with weight 1 gives the scroll view whatever height the title and stripe
            // leave.
            area.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            root.addView(area, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        } else {
            // Phone layout: header, a horizontally scrolling tab row, the page scroll, and a
            // footer holding PLAY.
            root.setOrientation(LinearLayout.VERTICAL);
            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.VERTICAL);
            head.setPadding(pad, dp(12), pad, dp(10));
            head.addView(text("WWE '12 PC", 28, YELLOW, true));
            head.addView(text("Android " + versionName() + " - early test build", 12, Color.GRAY, false));
            root.addView(head);
            root.addView(Ui.stripe(this, 5), new LinearLayout.LayoutParams(MATCH_PARENT, dp(7)));
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.setHorizontalScrollBarEnabled(false);
            LinearLayout tabs = new LinearLayout(this);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            tabs.setPadding(pad, dp(10), pad, dp(6));
            for (TextView t : navItems) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                lp.rightMargin = dp(8);
                tabs.addView(t, lp);
            }
            hs.addView(tabs);
            root.addView(hs);
            // With clipToPadding off, content scrolls through the side padding instead of being
            // cut at it.
            scroll.setPadding(pad, 0, pad, 0);
            scroll.setClipToPadding(false);
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            LinearLayout foot = new LinearLayout(this);
            foot.setOrientation(LinearLayout.VERTICAL);
            foot.setBackgroundColor(Ui.SIDE);
            View rule = new View(this);
            rule.setBackgroundColor(Ui.YELLOW_DIM);
            foot.addView(rule, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            fp.setMargins(pad, dp(10), pad, dp(10));
            foot.addView(play, fp);
            root.addView(foot);
        }
        // Full window minus status/nav bars.
        frame = new FrameLayout(this);
        frame.setBackgroundColor(BG);
        frame.setFitsSystemWindows(true);
        frame.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Restores the last tab after a rebuild such as recreate or rotation. lastPage is static,
        // so it outlives the activity instance.
        showPage(lastPage);
        return frame;
    }

    /**
     * The background type set here must match the cast in showPage: a Slant on wide screens and a
     * GradientDrawable on phones. Changing one without the other makes that cast fail.
     */
    TextView navItem(final String name) {
        TextView t = text(name, wideLayout ? 18 : 15, Ui.TEXT, true);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setClickable(true);
        if (wideLayout) {
            t.setPadding(dp(18), 0, dp(28), 0);      // room for the slant bite
            t.setMinHeight(dp(50));
            t.setBackground(new Ui.Slant(Ui.SURFACE2, Ui.LINE, dp(16)));
        } else {
            t.setPadding(dp(18), dp(9), dp(18), dp(9));
            GradientDrawable tabBg = new GradientDrawable();
            tabBg.setCornerRadius(dp(100));
            tabBg.setColor(Ui.SURFACE2);
            t.setBackground(tabBg);
        }
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showPage(name); }
        });
        return t;
    }

    /**
     * A name with no matching page hides every page and highlights no tab. Selecting the tab
     * already shown does not fade it again, because it is already VISIBLE.
     */
    void showPage(String name) {
        lastPage = name;
        for (int i = 0; i < pageNames.length; i++) {
            boolean on = pageNames[i].equals(name);
            LinearLayout p = pageViews[i];
            // Fade the incoming tab in; leaving tabs snap out.
            if (on && p.getVisibility() != View.VISIBLE) {
                p.setAlpha(0f);
                p.setVisibility(View.VISIBLE);
                p.animate().alpha(1f).setDuration(160).start();
            } else if (!on) {
                p.setVisibility(View.GONE);
            }
            TextView t = navItems[i];
            t.setTextColor(on ? Color.BLACK : Ui.TEXT);
            // The cast depends on the background set in navItem for the same layout.
            if (wideLayout) ((Ui.Slant) t.getBackground())
                .setColor(on ? YELLOW : Ui.SURFACE2, on ? YELLOW : Ui.LINE);
            else ((GradientDrawable) t.getBackground()).setColor(on ? YELLOW : Ui.SURFACE2);
        }
        if (pageTitle != null) pageTitle.setText(name);
        // Each tab switch starts at the top of its page.
        scroll.scrollTo(0, 0);
    }

    /** Full-screen loading shroud with playing tips, dropped over the launcher
     *  the instant PLAY is pressed. */
    void showLoading() {
        // Guards against a second PLAY press stacking two shrouds while one is attached.
        if (loading != null && loading.getParent() != null) return;
        loading = new Ui.Loading(this, "STARTING THE GAME", TIPS);
        loading.setAlpha(0f);
        frame.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loading.animate().alpha(1f).setDuration(180).start();
        loading.startTips();
    }

    void hideLoading() {
        // Does nothing when the shroud was never shown or is already detached, so onResume can
        // call it every time.
        if (loading == null || loading.getParent() == null) return;
        loading.dismiss();
    }

    int dp(float v) {
        return Ui.dp(this, v);
    }

    TextView text(String s, int sp, int color, boolean bold) {
        return Ui.text(this, s, sp, color, bold);
    }

    LinearLayout panel(LinearLayout parent, String title) {
        return Ui.panel(this, parent, title);
    }

    Button button(String label, boolean accent) {
        return Ui.button(this, label, accent);
    }

    /** Toggle backed by a device-only Android preference (not the game config). */
    View prefToggle(String label, final String key, boolean def) {
        return Ui.switchRow(this, label, prefs.getBoolean(key, def),
            new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                    prefs.edit().putBoolean(key, on).apply();
                }
            });
    }

    /** One-tap coherent graphics preset; the screen is rebuilt to show it. */
    Button presetButton(String label, final String scale, final String shadows,
            final String crowd, final String dof, final String ani) {
        Button b = button(label, false);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                config.set("svr_render_scale", scale);
                config.set("wwe12_shadows", shadows);
                config.set("wwe12_crowd", crowd);
                config.set("wwe12_dof", dof);
                config.set("bd_anisotropy", ani);
                config.set("wwe12_60fps", "false");
                config.set("wwe12_frame_mode", "original");
                config.save();
                recreate();
            }
        });
        return b;
    }

    /**
     * Default false: the switch shows off while the key is missing.
     */
    View toggle(String label, final String key) {
        return toggle(label, key, false);
    }

    /** Safe GPU mode = one switch for the GPU mitigations. */
    View safeGpuToggle() {
        boolean on = "false".equals(config.get("svr_readback_defer_streak", "true"))
            && "false".equals(config.get("svr_reuse_constant_blocks", "true"));
        return Ui.switchRow(this,
            "Safe GPU mode (if the game stops with a graphics device lost)", on,
            new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton b, boolean safe) {
                    config.set("svr_readback_defer_streak", safe ? "false" : "true");
                    config.set("svr_reuse_constant_blocks", safe ? "false" : "true");
                    config.set("svr_geometry_sample_min", safe ? "32768" : "4096");
                    config.save();
                }
            });
    }

    /**
     * Only the literal "true" shows as on, so any other stored text shows as off. Each flip
     * rewrites the whole config file.
     */
    View toggle(String label, final String key, boolean def) {
        boolean on = "true".equals(config.get(key, def ? "true" : "false"));
        return Ui.switchRow(this, label, on, new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton b, boolean checked) {
                config.set(key, checked ? "true" : "false");
                config.save();
            }
        });
    }

    LinearLayout dropRow(String label, Spinner spinner) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(text(label, 12, Color.GRAY, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(4);
        box.addView(spinner, lp);
        return box;
    }

    /**
     * The spinner is set to the stored value, or values[0] when the key is missing. The comparison
     * in the listener avoids a save when the spinner reports a value that is already stored, as it
     * does once after setup.
     */
    View choice(String label, final String key, String[] labels, final String[] values) {
        Spinner sp = Ui.spinner(this, labels);
        String cur = config.get(key, values[0]);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(cur)) sp.setSelection(i);
        }
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p,
                    View v, int pos, long id) {
                if (!values[pos].equals(config.get(key, ""))) {
                    config.set(key, values[pos]);
                    config.save();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        return dropRow(label, sp);
    }

    /** The three frame modes: original, 30 in matches, and the 60 fps entrances. */
    View frameRateChoice() {
        String[] labels = {
            "Original (entrances at 30)",
            "30 in matches (experimental, easier on slow phones)",
            "60 in entrances (heavier)" };
        final String[] values = { "original", "30", "60_entrances" };
        String cur = config.get("wwe12_frame_mode", "");
        if (cur.isEmpty()) cur = "true".equals(config.get("wwe12_60fps", "false"))
            ? "60_entrances" : "original";
        Spinner sp = Ui.spinner(this, labels);
        for (int i = 0; i < values.length; i++) if (values[i].equals(cur)) sp.setSelection(i);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p,
                    View v, int pos, long id) {
                // A file without wwe12_frame_mode compares "" here, so the first report after
                // setup stores the derived mode.
                if (!values[pos].equals(config.get("wwe12_frame_mode", ""))) {
                    config.set("wwe12_frame_mode", values[pos]);
                    // Keep the legacy key coherent.
                    config.set("wwe12_60fps", pos == 2 ? "true" : "false");
                    config.save();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        return dropRow("Frame rate", sp);
    }

    /**
     * No comparison before writing: the spinner's report after setup writes the value that is
     * already stored, which changes nothing.
     */
    View prefChoice(String label, final String key, String[] labels, final int[] values, int def) {
        Spinner sp = Ui.spinner(this, labels);
        int cur = prefs.getInt(key, def);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == cur) sp.setSelection(i);
        }
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p,
                    View v, int pos, long id) {
                prefs.edit().putInt(key, values[pos]).apply();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        return dropRow(label, sp);
    }

    /**
     * "?" when the package info cannot be read, so the header still builds.
     */
    String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Rebuilds the whole driver panel. Position 0 with id "" is the system driver. The stored
     * gpu_driver id is looked up among the listed drivers, and an id no longer listed falls back
     * to position 0.
     */
    void buildDriverPanel() {
        driverBox.removeAllViews();
        final List<DriverManager.Driver> drivers = DriverManager.list(this);
        driverBox.addView(text("GPU: " + gpuName(), 12, Color.LTGRAY, false));
        // A notice, not a refusal: the game still starts on these chips.
        if (gpuLooksUnsupported())
            driverBox.addView(text("This GPU looks like a Mali / Tensor / Exynos chip. The " +
                "game works on some of them (the textures Mali cannot read are converted, " +
                "slower loadings), but it is still early. Custom drivers only exist for " +
                "Snapdragon / Adreno: leave this on the system driver.", 12, Ui.ORANGE, false));
        driverBox.addView(text("Driver used by the game", 13, Color.LTGRAY, false));
        // ids and labels are one longer than the driver list to hold the system entry at index 0.
        final String[] ids = new String[drivers.size() + 1];
        String[] labels = new String[drivers.size() + 1];
        ids[0] = "";
        labels[0] = "System driver (default)";
        String current = prefs.getString("gpu_driver", "");
        int sel = 0;
        for (int i = 0; i < drivers.size(); i++) {
            ids[i + 1] = drivers.get(i).id;
            labels[i + 1] = drivers.get(i).toString();
            if (drivers.get(i).id.equals(current)) sel = i + 1;
        }
        Spinner sp = Ui.spinner(this, labels);
        sp.setSelection(sel);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p,
                    View v, int pos, long id) {
                // The spinner's first report after setup carries the stored id, so it matches was
                // and no rebuild runs. A real change rebuilds the panel so the DELETE button
                // appears or disappears with the choice.
                String was = prefs.getString("gpu_driver", "");
                DriverManager.select(LauncherActivity.this, ids[pos]);
                // DELETE follows the choice; the spinner's first report of the stored id rebuilds
                // nothing.
                if (!ids[pos].equals(was)) buildDriverPanel();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        driverBox.addView(sp);
        Button imp = button("IMPORT DRIVER (.zip)", false);
        imp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(i, PICK_DRIVER);
            }
        });
        driverBox.addView(imp);
        // DELETE is offered only when the stored id matched a listed driver, never for the system
        // driver.
        if (sel > 0) {
            final String delId = ids[sel];
            Button del = button("DELETE THIS DRIVER", false);
            del.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    DriverManager.remove(LauncherActivity.this, delId);
                    buildDriverPanel();
                }
            });
            driverBox.addView(del);
        }
        driverBox.addView(prefToggle("Xiaomi HyperOS fix for Turnip drivers (try it if the picture is broken)",
            "turnip_ubwc_hint", false));
        driverBox.addView(text("If the game shows a black screen, try a recent Turnip driver " +
            "(Adreno only). Takes effect at the next PLAY. The log tells which driver was " +
            "really used.", 12, Color.GRAY, false));
    }

    /**
     * Build.SOC_MODEL exists only from API 31. It is left out when empty or "unknown", giving text
     * such as "Maker Model (hardware)" or "Maker Model (hardware, soc)".
     */
    static String gpuName() {
        String soc = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : "";
        return Build.MANUFACTURER + " " + Build.MODEL + " ("
            + Build.HARDWARE + (soc.isEmpty() || soc.equals("unknown") ? "" : ", " + soc) + ")";
    }

    /**
     * Lower-cases hardware, SoC model and board into one string and looks for the listed
     * chip-family fragments anywhere in it. The match is on substrings, so a hardware string such
     * as "mt6893" matches "mt6". The result only adds a notice above the spinner.
     */
    static boolean gpuLooksUnsupported() {
        String soc = Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : "";
        String id = (Build.HARDWARE + " " + soc + " " + Build.BOARD).toLowerCase();
        return id.contains("exynos") || id.contains("s5e")
            || id.contains("tensor") || id.contains("gs101") || id.contains("gs201")
            || id.contains("zuma")
            || id.contains("mt6") || id.contains("mt8") || id.contains("mediatek")
            || id.contains("kirin") || id.contains("unisoc");
    }

    /** Result of the device check, run off the UI thread. */
    volatile DeviceCheck device;

    /** Reads the device checks off the UI thread and fills the banner. */
    void checkDevice() {
        final File root = getExternalFilesDir(null);
        new Thread(new Runnable() {
            @Override public void run() {
                final DeviceCheck c = new DeviceCheck(LauncherActivity.this, root);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        device = c;
                        deviceBox.removeAllViews();
                        if (!c.ok()) {
                            LinearLayout box = panel(deviceBox,
                                c.blockers.isEmpty() ? "THIS PHONE MAY STRUGGLE"
                                    : "THIS PHONE CANNOT RUN THE GAME");
                            box.setBackground(Ui.alert(LauncherActivity.this,
                                c.blockers.isEmpty() ? Ui.ORANGE : Ui.RED));
                            for (String s : c.blockers)
                                box.addView(text("\u2022 " + s, 14, Ui.RED, false));
                            for (String s : c.warnings)
                                box.addView(text("\u2022 " + s, 14, Ui.ORANGE, false));
                        }
                        // The measured summary stays visible.
                        deviceBox.addView(text(c.summary, 11, Color.GRAY, false));
                    }
                });
            }
        }).start();
    }

    // - DLC -----------------------------------------------------------------

    /** Rebuilds the DLC list. */
    void buildDlcPanel() {
        dlcBox.removeAllViews();
        List<GameFiles.Dlc> dlcs = GameFiles.listDlc(this);
        dlcBox.addView(text(dlcs.isEmpty() ? "No DLC yet." : dlcs.size() + " DLC package(s):",
            14, Color.WHITE, false));
        for (final GameFiles.Dlc d : dlcs) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(text(d.file.getName() + "\n"
                + GameFiles.formatSize(d.file.length())
                + (d.installed ? ", installed" : ", installed at the next start"),
                12, Color.LTGRAY, false),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button rm = button("REMOVE", false);
            rm.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    new AlertDialog.Builder(LauncherActivity.this)
                        .setMessage("Remove " + d.file.getName()
                            + "? Its wrestlers and items leave the game.")
                        .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dlg, int w) {
                                // Checked when the removal is confirmed, so a game started while
                                // the dialog was open still blocks it.
                                if (GameFiles.gameRunning(LauncherActivity.this)) {
                                    Toast.makeText(LauncherActivity.this,
                                        "Close the game first.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                GameFiles.removeDlc(LauncherActivity.this, d);
                                buildDlcPanel();
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
                }
            });
            row.addView(rm);
            dlcBox.addView(row);
        }
        dlcStatus = text("", 12, YELLOW, false);
        dlcBox.addView(dlcStatus);
        Button add = button("ADD DLC...", false);
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                // EXTRA_ALLOW_MULTIPLE lets the picker return several files, which arrive as
                // ClipData in addDlc.
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(i, PICK_DLC);
            }
        });
        dlcBox.addView(add);
        Button addFolder = button("ADD DLC FROM A FOLDER...", false);
        addFolder.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(i, PICK_DLC_FOLDER);
            }
        });
        dlcBox.addView(addFolder);
    }

    /** Checks the picked files, confirms collisions, copies them all. */
    void addDlc(Intent data, boolean fromFolder) {
        final List<Uri> files = new ArrayList<>();
        // A folder pick yields ONE tree uri: its subtree is walked below.
        final Uri tree = fromFolder ? data.getData() : null;
        if (fromFolder && tree == null) return;
        if (!fromFolder) {
            // Several files come back as ClipData and one file as getData; both forms are handled.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    files.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) files.add(data.getData());
        }
        if (tree == null && files.isEmpty()) return;
        // Refused while the game is running, before any thread starts.
        if (GameFiles.gameRunning(this)) {
            Toast.makeText(this, "Close the game first.", Toast.LENGTH_LONG).show();
            return;
        }
        dlcStatus.setText(tree != null ? "Looking in the folder..." : "Checking...");
        new Thread(new Runnable() {
            @Override public void run() {
                // Passes a limit of 5000 to the tree walk.
                if (tree != null) files.addAll(GameFiles.treeFiles(LauncherActivity.this, tree, 5000));
                final List<GameFiles.Pick> picks = GameFiles.checkDlc(LauncherActivity.this, files);
                StringBuilder dup = new StringBuilder();
                int count = 0;
                for (GameFiles.Pick p : picks) {
                    if (p.exists) { count++; dup.append("\n").append(p.name); }
                }
                // No collisions: copy at once on this worker thread without asking.
                if (count == 0) {
                    copyDlc(picks, false, fromFolder);
                    return;
                }
                final int n = count;
                final String names = dup.toString();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        new AlertDialog.Builder(LauncherActivity.this)
                            .setMessage(n + (n == 1 ? " DLC is" : " DLCs are")
                                + " already in the dlc folder:" + names
                                + "\n\nReplace " + (n == 1 ? "it?" : "them?"))
                            .setPositiveButton("Replace", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dlg, int w) {
                                    startCopy(picks, true, fromFolder);
                                }
                            })
                            .setNegativeButton("Keep", new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dlg, int w) {
                                    startCopy(picks, false, fromFolder);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // Dismissing the dialog copies nothing and clears the status line.
                                @Override public void onCancel(DialogInterface dlg) {
                                    dlcStatus.setText("");
                                }
                            })
                            .show();
                    }
                });
            }
        }).start();
    }

    /**
     * Called from the dialog on the UI thread: shows the status, then copies on a new thread.
     */
    void startCopy(final List<GameFiles.Pick> picks, final boolean replace, final boolean fromFolder) {
        dlcStatus.setText("Copying...");
        new Thread(new Runnable() {
            @Override public void run() { copyDlc(picks, replace, fromFolder); }
        }).start();
    }

    /**
     * Runs on a worker thread. Each progress update is posted to the UI thread. Once the copy
     * returns, the list is rebuilt first and the report is set afterwards, so it lands on the new
     * status view.
     */
    void copyDlc(List<GameFiles.Pick> picks, boolean replace, boolean fromFolder) {
        // Folder picks pass 0 and file picks pass 6.
        final String report = GameFiles.addDlc(this, picks, replace, fromFolder ? 0 : 6,
            new GameFiles.Progress() {
                @Override public void progress(final String what) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            dlcStatus.setText("Copying " + what);
                        }
                    });
                }
            });
        runOnUiThread(new Runnable() {
            @Override public void run() {
                buildDlcPanel();
                dlcStatus.setText(report);
            }
        });
    }

    // - Game ISO -------------------------------------------------------------

    void pickIso() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Pass the common ISO MIME types; the user filters visually.
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "application/x-iso9660-image", "application/octet-stream", "application/x-cd-image"
        });
        startActivityForResult(i, PICK_ISO);
    }

    /**
     * Dispatches on the request code. DLC results return early, then driver imports, and only a
     * successful ISO pick with data reaches the code at the end.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == PICK_DLC || req == PICK_DLC_FOLDER) {
            if (res == RESULT_OK && data != null) addDlc(data, req == PICK_DLC_FOLDER);
            return;
        }
        // The imported driver is selected at once. On failure the exception message is shown. The
        // panel is rebuilt either way so the list matches the folder.
        if (req == PICK_DRIVER && res == RESULT_OK && data != null && data.getData() != null) {
            try {
                String id = DriverManager.importZip(this, data.getData());
                DriverManager.select(this, id);
                Toast.makeText(this, "Driver imported and selected.",
                    Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Import failed: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            }
            buildDriverPanel();
            return;
        }
        if (req != PICK_ISO || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            // A persisted grant lets the uri still open after a restart. When it fails the uri is
            // still stored, and startGame probes it before each launch.
            getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            // Some providers do not persist: the current access still works.
        }
        prefs.edit().putString("iso_uri", uri.toString())
            .putString("iso_name", displayName(uri)).apply();
        refreshGame();
    }

    /**
     * Asks the provider for its display name and falls back to the uri's last path segment when
     * there is no row or the query throws.
     */
    String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception e) { /* fall back to the uri tail */ }
        return uri.getLastPathSegment();
    }

    /**
     * Order of precedence: a picked ISO (both keys present), then a local game found in the game
     * folder, then the "no game" text. The forget button depends only on iso_uri.
     */
    void refreshGame() {
        String local = WWE12Activity.findLocalGame(getExternalFilesDir(null));
        String iso = prefs.getString("iso_name", null);
        forget.setVisibility(prefs.getString("iso_uri", null) != null ? View.VISIBLE : View.GONE);
        if (prefs.getString("iso_uri", null) != null && iso != null) {
            gameStatus.setText("Game: " + iso);
        } else if (local != null) {
            gameStatus.setText(local.toLowerCase().endsWith(".iso")
                ? "Game: " + new File(local).getName() + " (game folder)"
                : "Game: files copied into the game folder");
        } else {
            gameStatus.setText("No game yet: choose your WWE '12 ISO (Xbox 360).");
        }
    }

    /** The build needs the ARMv8.2 atomics: check up front. */
    static boolean cpuTooOld() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("Features")) return !(" " + line.substring(line.indexOf(':') + 1) + " ")
                    .contains(" atomics ");
            }
        } catch (Exception e) { /* cannot tell: do not block on a guess */ }
        return false;
    }

    /**
     * The gate shows when the check has finished and failed, and either there are blockers or the
     * warnings have not been dismissed for good. With blockers the dialog appears on every press;
     * the "don't ask again" button is offered only for warnings.
     */
    void play() {
        // Compatibility gate: warn before a doomed run, never after it.
        DeviceCheck c = device;
        if (c != null
                && !c.ok()
                && (!c.blockers.isEmpty() || !prefs.getBoolean("ignore_device_warning", false))) {
            StringBuilder msg = new StringBuilder();
            for (String s : c.blockers) msg.append("\u2022 ").append(s).append("\n\n");
            for (String s : c.warnings) msg.append("\u2022 ").append(s).append("\n\n");
            msg.append("The game may not start, or may run badly, on this phone.");
            AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("This phone may not run the game")
                .setMessage(msg.toString())
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("PLAY ANYWAY", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) { startGame(); }
                });
            if (c.blockers.isEmpty()) {
                b.setNeutralButton("PLAY, DON'T ASK AGAIN", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) {
                        prefs.edit().putBoolean("ignore_device_warning", true).apply();
                        startGame();
                    }
                });
            }
            b.show();
            return;
        }
        startGame();
    }

    /**
     * The checks run in order: CPU, then the picked ISO, then the local files. The picked ISO
     * takes priority over the game folder.
     */
    void startGame() {
        if (cpuTooOld()) {
            Toast.makeText(this, "This processor is too old for the game (ARMv8.2 needed).",
                Toast.LENGTH_LONG).show();
            return;
        }
        Intent i = new Intent(this, WWE12Activity.class);
        String iso = prefs.getString("iso_uri", null);
        if (iso != null) {
            // Probe the grant before handing it on: a revoked provider yields
            // a readable message here. Read-only.
            try (ParcelFileDescriptor pfd = getContentResolver()
                    .openFileDescriptor(Uri.parse(iso), "r")) {
                if (pfd == null) throw new IOException("no descriptor");
            } catch (Exception e) {
                Toast.makeText(this, "Cannot open the ISO any more: choose it again.",
                    Toast.LENGTH_LONG).show();
                prefs.edit().remove("iso_uri").remove("iso_name").apply();
                refreshGame();
                return;
            }
            i.putExtra(WWE12Activity.EXTRA_GAME_URI, iso);
        } else if (WWE12Activity.findLocalGame(getExternalFilesDir(null)) == null) {
            Toast.makeText(this, "Choose your WWE '12 ISO first.", Toast.LENGTH_LONG).show();
            return;
        } else {
            // Local files present: check they are all there before the boot.
            String missing = WWE12Activity.localGameProblem(getExternalFilesDir(null));
            if (missing != null) {
                new AlertDialog.Builder(this).setTitle("Game files incomplete")
                    .setMessage(missing).setPositiveButton("OK", null).show();
                return;
            }
        }
        // The shroud goes up before startActivity. onResume hides it when the launcher returns,
        // and a failed start hides it here.
        showLoading();
        try {
            startActivity(i);
        } catch (RuntimeException e) {
            hideLoading();
            Toast.makeText(this, "Could not start the game: " + e.getMessage(),
                Toast.LENGTH_LONG).show();
        }
    }

    /** Shares the last log as text. */
    void shareLog() {
        File dir = new File(getExternalFilesDir(null), "logs");
        File last = null;
        File[] logs = dir.listFiles();
        if (logs != null) for (File f : logs) {
            if (f.getName().endsWith(".log")
                && (last == null || f.lastModified() > last.lastModified())) last = f;
        }
        if (last == null) {
            Toast.makeText(this, "No log yet: play once first.", Toast.LENGTH_SHORT).show();
            return;
        }
        String body;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(last), "UTF-8"))) {
            // Head (boot) + tail (latest events); the shader diagnostics are
            // skipped and the middle is dropped when the tail grows too big.
            StringBuilder head = new StringBuilder();
            ArrayDeque<String> middle = new ArrayDeque<>();
            long midLen = 0;
            int kept = 0, dropped = 0;
            String line;
            while ((line = r.readLine()) != null) {
                if (line.contains("SvR pipeline: element")
                        || line.contains("vertex declaration 0x")
                        || line.contains("WWE12 shader 0x")) continue;
                // The filtered lines above never count toward the 150 head lines.
                if (kept++ < 150) head.append(line).append('\n');
                else {
                    middle.addLast(line);
                    // The size counts characters plus one for each newline, matching what is
                    // appended when the text is built.
                    midLen += line.length() + 1;
                    // Oldest lines leave first. Example: at 180 KiB + 40 characters, a new
                    // 100-character line is added and lines are removed from the front until the
                    // total is at most 180 KiB, with each removal counted in dropped.
                    while (midLen > 180 * 1024) {
                        midLen -= middle.removeFirst().length() + 1;
                        dropped++;
                    }
                }
            }
            // The marker appears only when lines were dropped, between the head and the kept tail.
            if (dropped > 0) head.append("\n[... ").append(dropped)
                .append(" lines left out ...]\n\n");
            for (String l : middle) head.append(l).append('\n');
            body = head.toString();
        } catch (Exception e) {
            body = "cannot read " + last + ": " + e;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "WWE12 Android log " + last.getName());
        send.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(send, "Share log"));
    }

    /**
     * A config file mutated in place: comments and any user hand-edit
     * round-trip.
     */
    static class Config {
        final File file;
        final List<String> lines = new ArrayList<>();

        Config(File file) {
            this.file = file;
            try (BufferedReader r = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = r.readLine()) != null) lines.add(line);
            } catch (Exception e) { /* first run: save() creates it */ }
        }

        /**
         * Returns the index of the first line whose trimmed text starts with the key and
         * continues, after optional spaces, with '='. A line such as "# svr_render_scale = 720"
         * starts with '#' and is not matched.
         */
        int find(String key) {
            for (int i = 0; i < lines.size(); i++) {
                // Match whole keys: "svr_render_scale" must not catch a
                // hypothetical "svr_render_scale_hq" line.
                String t = lines.get(i).trim();
                if (t.startsWith(key) && t.substring(key.length()).trim().startsWith("="))
                    return i;
            }
            return -1;
        }

        /**
         * Takes the text after the first '=', cuts an inline comment that starts with " #", and
         * removes every double quote. Example: user_language = "3" # German gives "3" and then 3.
         * A '#' with no space before it is kept.
         */
        String get(String key, String def) {
            int i = find(key);
            if (i < 0) return def;
            String v = lines.get(i).substring(lines.get(i).indexOf('=') + 1).trim();
            int hash = v.indexOf(" #");
            if (hash >= 0) v = v.substring(0, hash).trim();
            return v.replace("\"", "");
        }

        void set(String key, String value) {
            int i = find(key);
            // Numbers, booleans, quoted strings and arrays are written as they
            // are; anything else is quoted.
            String rhs = (value.matches("-?[0-9.]+") || value.equals("true")
                    || value.equals("false") || value.startsWith("\"")
                    || value.startsWith("["))
                ? value : "\"" + value + "\"";
            String line = key + " = " + rhs;
            // An existing line is replaced whole, dropping any comment at its end. A new key is
            // appended at the end of the file.
            if (i >= 0) lines.set(i, line);
            else lines.add(line);
        }

        /**
         * Rewrites the whole file from the list in UTF-8. Errors are ignored, leaving the file as
         * it was.
         */
        void save() {
            try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
                for (String l : lines) out.println(l);
            } catch (Exception e) {
                // Non fatal: the game runs on its defaults.
            }
        }
    }
}
