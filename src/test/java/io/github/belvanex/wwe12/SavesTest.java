/*
 * Robolectric tests that drive the saves screen as a user would: it is opened from the launcher,
 * buttons are clicked by their text, confirmations are answered, and the main looper is pumped
 * until the activity's busy flag clears before its status line is read. Each test lays out save,
 * achievement and backup files under the app's external files directory with the shared helpers.
 * It then checks both the status text and the files left on disk. Backups are read back through
 * the activity's own backups() and info(), so the assertions depend on their newest-first order
 * and on the note stored with each backup.
 */
package io.github.belvanex.wwe12;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static io.github.belvanex.wwe12.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    /**
     * The save folder the screen manages; tests write SaveData.dat into it when a save must exist.
     */
    static File save() {
        return new File(ext(), "wwe12/B13EBABEBABEBABE/54510890");
    }

    /**
     * The achievements file lies outside the save folder, so tests can check that removing the
     * save leaves it in place.
     */
    static File ach() {
        return new File(ext(), "wwe12/achievements/54510890.toml");
    }

    /** MY SAVES, opened from the launcher's MANAGE MY SAVES. */
    static SavesActivity open() {
        LauncherActivity l = launcher().get();
        click(l, "MANAGE MY SAVES");
        // The click only records the launcher's intent; building the activity from
        // getNextStartedActivity hands it that same intent and runs its lifecycle through setup.
        return Robolectric.buildActivity(SavesActivity.class, shadowOf(l).getNextStartedActivity()).setup().get();
    }

    /** Clicks a button, says yes when asked, and returns the status once the job is done. */
    static String run(SavesActivity s, String button, boolean confirm) {
        click(s, button);
        // The dialog answered is the latest one shown, so confirm must be true only for buttons
        // that actually ask.
        if (confirm) answer(DialogInterface.BUTTON_POSITIVE);
        // The job runs in the background and posts back, so the status would still hold the
        // earlier text if it were read before busy turns false.
        waitFor(() -> !s.busy);
        return s.status.getText().toString();
    }

    static List<String> backups(SavesActivity s) {
        List<String> names = new ArrayList<>();
        // Element 1 of info is the label given when the backup was made, an empty string when none
        // was typed.
        for (File b : s.backups()) names.add(SavesActivity.info(b)[1]);
        return names;
    }

    @Test public void createBackupsNamedOrNot() throws Exception {
        SavesActivity s = open();
        // With no save folder at all, the screen shows its empty-state line and a backup reports
        // that there is nothing to copy.
        assertNotNull(find(s, "No save yet: play and save in the game."));
        assertEquals("Nothing to back up yet.", run(s, "CREATE A BACKUP", false));
        write(new File(save(), "SaveData.dat"), new byte[2048]);
        // rebuild makes the screen re-read the disk after the test's write; 2048 bytes are shown
        // as "2 KB".
        s.rebuild();
        assertNotNull(find(s, "2 KB, last saved "));
        ((EditText) s.label).setText("before the title match");
        String made = run(s, "CREATE A BACKUP", false);
        // The status ends with the new backup's name, shaped as yyyy-MM-dd_HH-mm-ss.
        assertTrue(made, made.matches("Backup created: \\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        // A second backup made straight after the first must also succeed.
        assertTrue(run(s, "CREATE A BACKUP", false).startsWith("Backup created: "));
        // Newest first: the second backup carries no label, so the label field no longer holds the
        // text once the first backup is made.
        assertEquals(Arrays.asList("", "before the title match"), backups(s));
        assertNotNull(find(s, "before the title match"));
        // An unlabeled backup shows a text starting with "-" in the list.
        assertNotNull(find(s, "-"));
    }

    @Test public void startFromScratchKeepsABackupAndTheAchievements() throws Exception {
        write(new File(save(), "SaveData.dat"), new byte[10]);
        write(ach(), "a = 1".getBytes());
        SavesActivity s = open();
        // Starting from scratch asks first, copies the save into an automatic backup and then
        // deletes the save folder.
        assertTrue(run(s, "START FROM SCRATCH", true).startsWith("Save removed. It was kept as "));
        assertFalse(save().exists());
        assertTrue(ach().exists());
        // The kept copy is listed with the note that marks automatic backups.
        assertNotNull(find(s, "automatic, before a change"));
    }

    @Test public void restoreReplacesTheSaveAndDeleteRemovesABackup() throws Exception {
        write(new File(save(), "SaveData.dat"), "old".getBytes());
        SavesActivity s = open();
        run(s, "CREATE A BACKUP", false);
        write(new File(save(), "SaveData.dat"), "new".getBytes());
        // extra.dat is not in the backup, so restore must empty the save folder rather than copy
        // over it; the listing check below proves it is gone.
        write(new File(save(), "extra.dat"), "new".getBytes());
        assertTrue(run(s, "RESTORE", true).startsWith("Backup restored. Your previous save was kept as "));
        assertEquals(Arrays.asList("SaveData.dat"), Arrays.asList(save().list()));
        assertEquals("old", read(new File(save(), "SaveData.dat")));
        // Two backups: the manual one and the automatic copy of the save that the restore
        // replaced.
        assertEquals(2, s.backups().size());
        assertEquals("Backup deleted.", run(s, "DELETE", true));
        assertEquals(1, s.backups().size());
        // A backup folder with a date-shaped name but no save inside.
        File empty = new File(ext(), "wwe12/SaveBackups/2000-01-01_00-00-00");
        empty.mkdirs();
        // restore returns its status directly when called on the main thread, without the busy
        // wait.
        assertEquals("This backup contains no save.", s.restore(empty));
    }

    @Test public void onlyTheTenNewestAutomaticBackupsStay() throws Exception {
        write(new File(save(), "SaveData.dat"), new byte[1]);
        SavesActivity s = open();
        File dir = new File(ext(), "wwe12/SaveBackups");
        for (int i = 10; i < 22; i++) {
            new File(dir, "2020-01-" + i).mkdirs();
            // writeInfo marks each folder automatic with an empty label.
            SavesActivity.writeInfo(new File(dir, "2020-01-" + i), "auto", "");
        }
        new File(dir, "2019-01-01").mkdirs(); // no note: manual
        // makeBackup(true, "") adds a 13th automatic backup, which triggers the pruning.
        s.makeBackup(true, "");
        List<String> left = new ArrayList<>(Arrays.asList(dir.list()));
        Collections.sort(left);
        // Of the 13 automatic backups the ten newest stay and 2020-01-10 to 2020-01-12 go, leaving
        // ten plus the unmarked manual folder: 11.
        assertEquals(11, left.size());
        assertEquals("2019-01-01", left.get(0));
        assertEquals("2020-01-13", left.get(1));
        File oldest = new File(dir, "2020-01-13");
        // The oldest kept backup gets content so restore has a save to copy.
        write(new File(oldest, "B13EBABEBABEBABE/54510890/SaveData.dat"), "oldest".getBytes());
        assertTrue(s.restore(oldest).startsWith("Backup restored. Your previous save was kept as "));
        assertEquals("oldest", read(new File(save(), "SaveData.dat")));
        // Restore adds one more automatic backup of the replaced save and pruning drops the oldest
        // again, so the count stays at 11.
        assertEquals(11, dir.list().length);
    }

    static Uri zip(String... names) throws Exception {
        // The file is named after the entry count, e.g. in3.zip, and each entry holds its own name
        // as bytes; the file Uri stands in for the picker's result.
        File f = new File(ext(), "picked/in" + names.length + ".zip");
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                z.putNextEntry(new ZipEntry(n));
                z.write(n.getBytes());
            }
        }
        return Uri.fromFile(f);
    }

    @Test public void exportAndAddBackupsAsZips() throws Exception {
        write(new File(save(), "SaveData.dat"), new byte[10]);
        SavesActivity s = open();
        run(s, "CREATE A BACKUP", false);
        // Export only launches the system document creator; the picker's reply is then played back
        // through onActivityResult with -1, RESULT_OK, and a file Uri.
        click(s, "EXPORT .ZIP");
        Intent create = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File out = new File(ext(), "out.zip");
        s.onActivityResult(SavesActivity.EXPORT_ZIP, -1, new Intent().setData(Uri.fromFile(out)));
        waitFor(() -> !s.busy);
        assertEquals("Backup exported.", s.status.getText().toString());
        try (ZipFile z = new ZipFile(out)) {
            // Entries keep their paths relative to the backup folder.
            assertNotNull(z.getEntry("B13EBABEBABEBABE/54510890/SaveData.dat"));
        }
        // Adding the exported zip back yields a new backup holding its single file.
        s.onActivityResult(SavesActivity.PICK_ZIP, -1, new Intent().setData(Uri.fromFile(out)));
        waitFor(() -> !s.busy);
        assertEquals("Backup added (1 files): restore it below to use it.", s.status.getText().toString());
        // Backslashes and leading folders are matched, "../" entries and other files skipped.
        s.onActivityResult(SavesActivity.PICK_ZIP, -1, new Intent().setData(zip(
            "PC\\SaveBackups\\x\\B13EBABEBABEBABE\\54510890\\a.dat", "top/B13EBABEBABEBABE/54510890/b.dat",
            "../B13EBABEBABEBABE/54510890/c.dat", "x/achievements/54510890.toml", "readme.txt")));
        // Three of the five entries count: a.dat, b.dat and the achievements file; the "../" entry
        // and readme.txt are skipped.
        waitFor(() -> !s.busy);
        assertEquals("Backup added (3 files): restore it below to use it.", s.status.getText().toString());
        // get(0) is the newest backup, the one just added.
        File added = s.backups().get(0);
        // Only a.dat and b.dat land in the save folder, whatever leading folders or separators
        // their entries had.
        assertEquals(new java.util.TreeSet<>(Arrays.asList("a.dat", "b.dat")),
            new java.util.TreeSet<>(Arrays.asList(new File(added, "B13EBABEBABEBABE/54510890").list())));
        // A zip without any matching entry adds no backup and says so.
        s.onActivityResult(SavesActivity.PICK_ZIP, -1, new Intent().setData(zip("readme.txt")));
        waitFor(() -> !s.busy);
        assertEquals("No WWE '12 save found in this zip.", s.status.getText().toString());
    }

    @Test public void xbox360SavesAreStagedUntilTheGameStarts() throws Exception {
        SavesActivity s = open();
        // Both files have the same magic and title value and differ only in their type value; the
        // status below counts the first as a save package and the second as a skipped file.
        File pkg = write(new File(ext(), "picked/SaveData"), stfs("CON ", 1, 0x54510890L));
        File dlc = write(new File(ext(), "picked/Dlc"), stfs("CON ", 2, 0x54510890L));
        click(s, "IMPORT XBOX 360 SAVE FILES");
        // The package pick's reply carries the chosen files as clip data.
        s.onActivityResult(SavesActivity.PICK_XBOX, -1, picked(Arrays.asList(pkg, dlc)));
        waitFor(() -> !s.busy);
        assertEquals("Ready: 1 save package(s) are installed the next time you start the game"
            + " (1 other file(s) skipped).", s.status.getText().toString());
        assertTrue(new File(ext(), "saves_import/1/SaveData").isFile());
        assertTrue(new File(ext(), "saves_import.txt").isFile());
        assertNotNull(find(s, "An Xbox 360 save waits for the next game start."));
        // While an import waits, both import buttons are off.
        assertFalse(find(s, "IMPORT XBOX 360 SAVE FILES").isEnabled());
        assertFalse(find(s, "IMPORT A WHOLE FOLDER").isEnabled());
        // Cancelling removes both the marker file and the staging folder.
        click(s, "CANCEL THE IMPORT");
        assertFalse(new File(ext(), "saves_import.txt").exists() || new File(ext(), "saves_import").exists());
        click(s, "IMPORT A WHOLE FOLDER");
        // The folder pick is served by Support.Tree over the same picked directory, which again
        // holds one package and one other file.
        s.onActivityResult(SavesActivity.PICK_XBOX_FOLDER, -1, pickedTree(new File(ext(), "picked")));
        waitFor(() -> !s.busy);
        assertTrue(s.status.getText().toString().startsWith("Ready: 1 save package(s)"));
        // The game's result: counts read, a bad line ends the reading.
        new File(ext(), "saves_import.txt").delete();
        // With the marker gone the screen reads this result: installed=2 and failed=1 are taken,
        // failed=x stops the reading, so failed=5 never counts.
        write(new File(ext(), "saves_import_result.txt"), "installed=2\nfailed=1\nfailed=x\nfailed=5\n".getBytes());
        s.rebuild();
        assertNotNull(find(s, "Last Xbox 360 import: 2 installed, 1 failed."));
        // Reading the result also clears the staging folder.
        assertFalse(new File(ext(), "saves_import").exists());
    }

    @Test public void buttonsThatChangeTheSaveAreOffWhileTheGameRuns() throws Exception {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        // The game is recognised by a running process with this name.
        game.processName = "io.github.belvanex.wwe12:game";
        SavesActivity s = open();
        // The process list is set after the screen opened, so rebuild is needed before the screen
        // shows the change.
        shadowOf(s.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
        write(new File(save(), "SaveData.dat"), new byte[1]);
        // A backup exists so that its RESTORE and DELETE buttons are on screen to check.
        s.makeBackup(false, "");
        s.rebuild();
        assertNotNull(find(s, "The game is running: close it to manage your saves."));
        for (String b : new String[] {"CREATE A BACKUP", "START FROM SCRATCH", "IMPORT XBOX 360 SAVE FILES",
                "IMPORT A WHOLE FOLDER", "ADD A BACKUP FROM A .ZIP", "RESTORE", "DELETE"})
            assertFalse(b, find(s, b).isEnabled());
        // Export only reads a backup, so it stays available while the game runs.
        assertTrue(find(s, "EXPORT .ZIP").isEnabled());
    }
}
