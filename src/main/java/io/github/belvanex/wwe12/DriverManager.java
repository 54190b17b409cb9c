package io.github.belvanex.wwe12;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.system.Os;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Custom GPU drivers (Turnip-style zips) unpacked under files/drivers/, and the choice of one. */
final class DriverManager {
    private DriverManager() {}

    static class Driver {
        String id, name, version, library;
        File dir;

        @Override public String toString() {
            return name == null ? id : version == null ? name : name + " " + version;
        }
    }

    static File root(Context context) {
        return new File(context.getFilesDir(), "drivers");
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    /** Unpacks the picked zip into drivers/<id>, replacing a driver of the same id. */
    static String importZip(Context context, Uri uri) throws IOException {
        String id = GameFiles.safeName(GameFiles.displayName(context, uri));
        if (id.toLowerCase().endsWith(".zip")) id = id.substring(0, id.length() - 4);
        // Unpacked beside the drivers first, so a refused zip leaves nothing and an old driver of
        // the same id stays until the new one is whole.
        File tmp = new File(root(context), id + ".part");
        GameFiles.deleteTree(tmp);
        tmp.mkdirs();
        try (InputStream raw = context.getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(raw)) {
            String base = tmp.getCanonicalPath() + File.separator;
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                File dst = new File(tmp, e.getName());
                if (!dst.getCanonicalPath().startsWith(base))
                    throw new IOException("the zip has a path outside its folder: " + e.getName());
                if (e.isDirectory()) continue;
                dst.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = zip.read(buf)) > 0;) out.write(buf, 0, n);
                }
            }
            if (read(tmp, id).library == null)
                throw new IOException("no driver library (.so) in the zip");
        } catch (IOException | RuntimeException e) {
            GameFiles.deleteTree(tmp);
            throw e;
        }
        File dir = new File(root(context), id);
        GameFiles.deleteTree(dir);
        if (!tmp.renameTo(dir)) {
            GameFiles.deleteTree(tmp);
            throw new IOException("cannot write " + dir);
        }
        return id;
    }

    /** A driver folder: meta.json names it and its library, else its .so file is the library. */
    static Driver read(File dir, String id) {
        Driver d = new Driver();
        d.id = id;
        d.dir = dir;
        try {
            JSONObject meta = new JSONObject(
                new String(Files.readAllBytes(new File(dir, "meta.json").toPath()), "UTF-8"));
            d.name = meta.optString("name", null);
            d.version = meta.optString("driverVersion", null);
            d.library = meta.optString("libraryName", null);
        } catch (Exception e) { /* no meta.json: look for the library */ }
        if (d.library == null) {
            String[] names = dir.list();
            if (names != null) {
                Arrays.sort(names);
                for (String n : names) if (n.endsWith(".so")) { d.library = n; break; }
            }
        }
        if (d.library != null && !new File(dir, d.library).isFile()) d.library = null;
        return d;
    }

    static List<Driver> list(Context context) {
        List<Driver> out = new ArrayList<>();
        File[] dirs = root(context).listFiles();
        if (dirs == null) return out;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            if (!dir.isDirectory() || dir.getName().endsWith(".part")) continue;
            Driver d = read(dir, dir.getName());
            if (d.library != null) out.add(d);
        }
        return out;
    }

    static void select(Context context, String id) {
        prefs(context).edit().putString("gpu_driver", id).apply();
    }

    /** The chosen driver while it is installed; null for the phone's own driver. */
    static Driver selected(Context context) {
        String id = prefs(context).getString("gpu_driver", "");
        if (id.isEmpty()) return null;
        Driver d = read(new File(root(context), id), id);
        return d.library != null ? d : null;
    }

    static void remove(Context context, String id) {
        GameFiles.deleteTree(new File(root(context), id));
        if (id.equals(prefs(context).getString("gpu_driver", ""))) select(context, "");
    }

    /** Hands the choice to the game's runtime through its environment. */
    static void exportEnvironment(Context context) {
        try {
            Driver d = selected(context);
            if (d != null) {
                Os.setenv("REX_GPU_DRIVER_DIR", d.dir.getAbsolutePath(), true);
                Os.setenv("REX_GPU_DRIVER_LIB", d.library, true);
            } else {
                Os.unsetenv("REX_GPU_DRIVER_DIR");
                Os.unsetenv("REX_GPU_DRIVER_LIB");
            }
            if (prefs(context).getBoolean("turnip_ubwc_hint", false))
                Os.setenv("TU_DEBUG", "noubwc", true);
            else Os.unsetenv("TU_DEBUG");
        } catch (Exception e) {
            Log.e(WWE12Activity.TAG, "driver setenv failed", e);
        }
    }
}
