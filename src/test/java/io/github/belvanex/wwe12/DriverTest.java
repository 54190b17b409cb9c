/*
 * Tests the GPU driver tab. Zips are built on disk and returned through onActivityResult as a
 * picked document; the tests then check the drop-down, the saved gpu_driver preference, the driver
 * folders and the environment the game gets. Env replaces Os.setenv and Os.unsetenv with a static
 * map, so the variables exported by GameTest.play or DriverManager.exportEnvironment can be read
 * back.
 */
package io.github.belvanex.wwe12;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.system.Os;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static io.github.belvanex.wwe12.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DriverTest.Env.class)
public class DriverTest {
    /** Os.setenv does nothing under Robolectric: this keeps the environment it is given. */
    @Implements(Os.class)
    public static class Env {
        /**
         * Static, so values persist across activities and tests; assertions read the latest value
         * for each key.
         */
        static final Map<String, String> vars = new HashMap<>();
        @Implementation protected static void setenv(String k, String v, boolean overwrite) { vars.put(k, v); }
        @Implementation protected static void unsetenv(String k) { vars.remove(k); }
    }

    /** A zip of name, content pairs. */
    static Uri zip(String name, String... entries) throws Exception {
        File f = new File(ext(), "picked/" + name);
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // Entries alternate name and content, so the array needs an even length; a name ending
            // in / with empty content makes a directory entry.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes());
            }
        }
        return Uri.fromFile(f);
    }

    /**
     * A driver zip with meta.json: the drop-down shows its name and driverVersion joined, and
     * libraryName becomes the library exported to the game.
     */
    static final String[] TURNIP = {"meta.json", "{\"name\": \"Mesa Turnip\", \"driverVersion\": "
        + "\"v24.3.0\", \"libraryName\": \"libvulkan_freedreno.so\"}", "libvulkan_freedreno.so", "ELF"};

    /**
     * Imports the zip through the IMPORT button's document picker, then idles the main looper so
     * the import's result reaches the UI.
     */
    static LauncherActivity imported(Uri zip) {
        LauncherActivity a = launcher().get();
        a.showPage("DRIVER");
        click(a, "IMPORT DRIVER (.zip)");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivity().getAction());
        a.onActivityResult(LauncherActivity.PICK_DRIVER, -1, new Intent().setData(zip));
        idle();
        return a;
    }

    static Object spinnerShows(LauncherActivity a) {
        // The spinner is taken to be the third child of driverBox; its selected item is the label
        // the user sees.
        return ((Spinner) a.driverBox.getChildAt(2)).getSelectedItem();
    }

    @Test public void importSelectExportAndDelete() throws Exception {
        LauncherActivity a = imported(zip("turnip-24.zip", TURNIP));
        assertEquals("Driver imported and selected.", ShadowToast.getTextOfLatestToast());
        assertEquals("Mesa Turnip v24.3.0", spinnerShows(a));
        // The driver id is the zip's file name without .zip.
        assertEquals("turnip-24", prefs().getString("gpu_driver", null));
        assertNotNull(find(a, "DELETE THIS DRIVER"));
        gameFolder(true);
        GameTest.play();
        // Starting the game exports the driver's folder under the app's files directory, together
        // with its library name.
        assertEquals(new File(a.getFilesDir(), "drivers/turnip-24").getAbsolutePath(), Env.vars.get("REX_GPU_DRIVER_DIR"));
        assertEquals("libvulkan_freedreno.so", Env.vars.get("REX_GPU_DRIVER_LIB"));
        assertNull(Env.vars.get("TU_DEBUG"));
        click(a, "DELETE THIS DRIVER");
        assertEquals("System driver (default)", spinnerShows(a));
        assertEquals("", prefs().getString("gpu_driver", null));
        assertTrue(DriverManager.list(a).isEmpty());
        // commit writes the preference at once, so the following exportEnvironment reads it.
        prefs().edit().putBoolean("turnip_ubwc_hint", true).commit();
        DriverManager.exportEnvironment(a);
        // With no driver selected, only the UBWC hint is exported and the driver variables are
        // removed.
        assertEquals("noubwc", Env.vars.get("TU_DEBUG"));
        assertFalse(Env.vars.containsKey("REX_GPU_DRIVER_DIR") || Env.vars.containsKey("REX_GPU_DRIVER_LIB"));
        prefs().edit().putBoolean("turnip_ubwc_hint", false).commit();
        DriverManager.exportEnvironment(a);
        assertFalse(Env.vars.containsKey("TU_DEBUG"));
        // DELETE follows the drop-down, and the system driver has none.
        a.onActivityResult(LauncherActivity.PICK_DRIVER, -1, new Intent().setData(zip("turnip-24.zip", TURNIP)));
        // Two drivers give rows 0 (system), 1 and 2. Deleting row 2 leaves only plain, so the
        // button acts on the selected row.
        a.onActivityResult(LauncherActivity.PICK_DRIVER, -1, new Intent().setData(zip("plain.zip", "libx.so", "ELF")));
        pick(a, 2);
        click(a, "DELETE THIS DRIVER");
        assertEquals("plain", DriverManager.list(a).get(0).id);
        pick(a, 1);
        assertNotNull(find(a, "DELETE THIS DRIVER"));
        pick(a, 0);
        assertNull(find(a, "DELETE THIS DRIVER"));
        assertEquals(1, DriverManager.list(a).size());
    }

    static void pick(LauncherActivity a, int row) {
        ((Spinner) a.driverBox.getChildAt(2)).setSelection(row);
        idle();
    }

    @Test public void zipsWithoutALibraryOrWithEscapingPathsAreRefused() throws Exception {
        LauncherActivity a = imported(zip("readme.zip", "readme.txt", "hello"));
        // A zip with no .so is refused and nothing is kept.
        assertEquals("Import failed: no driver library (.so) in the zip", ShadowToast.getTextOfLatestToast());
        a.onActivityResult(LauncherActivity.PICK_DRIVER, -1, new Intent().setData(
            zip("evil.zip", "lib.so", "ELF", "../x.so", "ELF")));
        assertEquals("Import failed: the zip has a path outside its folder: ../x.so", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DriverManager.root(a).list().length);
        assertFalse(new File(DriverManager.root(a), "x.so").exists());
        assertEquals("System driver (default)", spinnerShows(a));
        // Without meta.json the .so is the library and the id names it.
        a.onActivityResult(LauncherActivity.PICK_DRIVER, -1, new Intent().setData(zip("plain.zip", "a/", "", "libx.so", "ELF")));
        // The directory entry a/ is skipped, and the id falls back to the zip's name.
        assertEquals("plain", spinnerShows(a));
        assertEquals("libx.so", DriverManager.selected(a).library);
    }

    @Test public void aFailingDriverOffersThePhonesDriver() throws Exception {
        ActivityController<LauncherActivity> c = launcher();
        c.get().onActivityResult(LauncherActivity.PICK_DRIVER, -1, new Intent().setData(zip("t.zip", TURNIP)));
        // Marks a run as started and leaves a run log with a Vulkan device failure; resuming the
        // launcher then judges that run.
        RunState.mark(c.get(), "started");
        write(new File(ext(), "logs/run.log"), "vk: createDevice failed (-3)\n".getBytes());
        c.pause().resume();
        assertEquals("This GPU driver does not work", shadowOf(dialog()).getTitle());
        // Positive switches back to the phone's driver: the preference is emptied and selected
        // returns null.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs().getString("gpu_driver", null));
        assertNull(DriverManager.selected(c.get()));
    }
}
