package io.github.belvanex.wwe12;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

/** SDLActivity host for the game. */
public class WWE12Activity extends SDLActivity {
    static final String TAG = "WWE12";
    static final String EXTRA_GAME = "io.github.belvanex.wwe12.GAME";
    static final String EXTRA_GAME_URI = "io.github.belvanex.wwe12.GAME_URI";

    /* Picked ISO kept open as a descriptor for the game to read. */
    static ParcelFileDescriptor pickedIso;

    TempMonitor tempMonitor;
    ThermalWatch thermalWatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the folder, seed files and environment are in place before
        // SDL loads the native libraries.
        prepareFolder(this, getExternalFilesDir(null));
        // A crash or a killed process leaves the mark at "started"; only a finishing onDestroy
        // sets "clean".
        RunState.mark(this, "started"); /* stays "started" unless the activity finishes cleanly */
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        // Touch controls default to on, with opacity 50 and size 100 when no preference is stored.
        if (prefs.getBoolean("touch_controls", true)) {
            addContentView(new TouchControls(this, prefs.getInt("touch_opacity", 50),
                prefs.getInt("touch_size", 100)), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        GameLoading.start(this);
        if (prefs.getBoolean("temp_counter", true)) tempMonitor = new TempMonitor(this);
        // The thermal watch is created only on Android 10 (Q) and later.
        if (prefs.getBoolean("thermal_warning", true) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            thermalWatch = new ThermalWatch(this);
    }

    static void prepareFolder(Context context, File root) {
        // A null root (external storage unavailable) skips everything, the environment variables
        // and DriverManager included.
        if (root == null) return;
        new File(root, "game").mkdirs();
        // The config is copied only when absent, so user edits survive restarts.
        copyAssetIfMissing(context, "wwe12.toml", new File(root, "wwe12.toml"));
        /* The seeds are replaced with the APK's copies on every start. */
        new File(root, "pipelines_seed.w12p").delete();
        copyAssetIfMissing(context, "pipelines_seed.w12p", new File(root, "pipelines_seed.w12p"));
        new File(root, "declarations_seed.w12d").delete();
        copyAssetIfMissing(context, "declarations_seed.w12d",
            new File(root, "declarations_seed.w12d"));
        try {
            // true overwrites any value already set in the process.
            Os.setenv("REX_APP_DIR", root.getAbsolutePath(), true);
            Os.setenv("XDG_DATA_HOME", root.getAbsolutePath(), true);
            Os.setenv("REX_NATIVE_LIB_DIR", context.getApplicationInfo().nativeLibraryDir, true);
            Os.setenv("PLUME_PIPELINE_CACHE",
                new File(context.getCacheDir(), "vk_pipelines.bin").getAbsolutePath(), true);
            Os.setenv("SDL_ORIENTATIONS", "LandscapeLeft LandscapeRight", true);
        } catch (Exception e) {
            // A failed setenv is only logged; the driver environment is still exported.
            Log.e(TAG, "setenv failed", e);
        }
        DriverManager.exportEnvironment(context);
    }

    static void copyAssetIfMissing(Context context, String asset, File dest) {
        // An existing file is never overwritten.
        if (dest.exists()) return;
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        } catch (Exception e) {
            Log.e(TAG, "cannot copy " + asset, e);
            // A partial copy is removed so the next start copies it again.
            dest.delete();
        }
    }

    /** Game data under <root>/game: the folder itself when it holds
        default.xex, otherwise the first ISO in it; null when neither. */
    static String findLocalGame(File root) {
        if (root == null) return null;
        File game = new File(root, "game");
        // default.xex is checked first, so an ISO beside it is ignored.
        if (new File(game, "default.xex").isFile()) return game.getAbsolutePath();
        // listFiles returns null for a missing or unreadable folder. Its order is unspecified, so
        // "first ISO" is whichever it lists first.
        File[] files = game.listFiles();
        if (files != null) for (File f : files)
            if (f.isFile() && f.getName().toLowerCase().endsWith(".iso"))
                return f.getAbsolutePath();
        return null;
    }

    /** Finds a direct child whatever its case. */
    static File childIgnoreCase(File parent, String name) {
        File[] entries = parent.listFiles();
        if (entries != null) for (File e : entries)
            if (e.getName().equalsIgnoreCase(name)) return e;
        return null;
    }

    /** A game folder with default.xex but no startup pac boots to a black
        screen: names the fix when such a folder is the one in play. null for
        a valid folder, an ISO, or no local game at all. */
    static String localGameProblem(File root) {
        String game = findLocalGame(root);
        // Only an extracted folder is checked; an ISO or no game means nothing to report.
        if (game == null || game.toLowerCase().endsWith(".iso")) return null;
        File gameDir = new File(game);
        File pac = childIgnoreCase(gameDir, "pac");
        // Names match in any case, so PAC/_STARTUP.PAC passes. The startup entry only has to
        // exist.
        if (pac != null && pac.isDirectory() && childIgnoreCase(pac, "_startup.pac") != null)
            return null;
        boolean iso = false;
        File[] files = gameDir.listFiles();
        if (files != null) for (File f : files)
            if (f.isFile() && f.getName().toLowerCase().endsWith(".iso")) iso = true;
        return "The game folder has default.xex but not the pac folder (pac/_startup.pac): " +
            "the game would stay on a black screen.\n\n" +
            "Copy the whole extracted disc into\n" + game + "\n" +
            "or empty that folder" +
            (iso ? " (it also holds an ISO, which is ignored while default.xex is there)" : "") +
            " and choose your ISO with CHOOSE MY ISO.";
    }

    /** Opens the picked ISO, closing the one kept before, and returns a
        /proc/self/fd path to it; null on failure. */
    static String openPickedIso(Context context, Uri uri) {
        try {
            // Only one picked ISO is held at a time. If closing or opening throws, the field is
            // cleared.
            if (pickedIso != null) pickedIso.close();
            pickedIso = context.getContentResolver().openFileDescriptor(uri, "r");
            // The descriptor has to stay open for this /proc/self/fd path to resolve, which is why
            // it is kept in a static field.
            return pickedIso != null ? "/proc/self/fd/" + pickedIso.getFd() : null;
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + uri, e);
            pickedIso = null;
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        if (tempMonitor != null) tempMonitor.stop();
        if (thermalWatch != null) thermalWatch.stop();
        // A configuration change is not a finish, so the run stays marked "started" across it.
        if (isFinishing()) RunState.mark(this, "clean");
        super.onDestroy();
        /* End the process once the activity finishes; no-op on a configuration change. */
        if (isFinishing()) System.exit(0);
    }

    protected String[] getLibraries() {
        // Loaded in this order. SDL takes the last entry as the library holding the main function.
        return new String[] {"c++_shared", "rexruntime", "wwe12"};
    }

    protected String getMainFunction() {
        return "main";
    }

    @Override
    protected String[] getArguments() {
        /* A picked ISO first, then a path from the launcher, then the local game folder. */
        String game = null;
        if (getIntent() != null) {
            // A picked URI wins outright. If it cannot be opened, EXTRA_GAME is not tried and the
            // local folder is used instead.
            String pickedUri = getIntent().getStringExtra(EXTRA_GAME_URI);
            if (pickedUri != null) game = openPickedIso(this, Uri.parse(pickedUri));
            else game = getIntent().getStringExtra(EXTRA_GAME);
        }
        if (game == null) game = findLocalGame(getExternalFilesDir(null));
        Log.i(TAG, "game data: " + (game != null ? game : "NOT FOUND"));
        // With no game found, the game starts with no arguments.
        return game != null ? new String[] {"--game_data_root=" + game} : new String[0];
    }
}
