/*
 * Drives the launcher's DLC tab under Robolectric. Files are written under the external folder and
 * handed back to onActivityResult as if the user had picked them; the tests then read the status
 * text, the package list and the files on disk. Packages are built with stfs, whose arguments are
 * a magic, a content type and a title id, and WWE12 is the title id that the install paths use.
 * The add helper is the common path: it clicks ADD DLC..., answers the picker and waits for the
 * report, which arrives asynchronously.
 */
package io.github.belvanex.wwe12;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static io.github.belvanex.wwe12.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DlcTest {
    /**
     * Title id of this game; it reappears as the 54510890 folder of the install path checked
     * below, and a package of another title, such as 41560817, is refused.
     */
    static final long WWE12 = 0x54510890L;

    /**
     * Writes data to picked/<name> under the external folder so a test can offer it as a picked
     * file; the name becomes the package's shown name.
     */
    static File pick(String name, byte[] data) throws Exception {
        return write(new File(ext(), "picked/" + name), data);
    }

    static LauncherActivity dlcTab() {
        LauncherActivity a = launcher().get();
        click(a, "DLC");
        return a;
    }

    /** Picks the files with ADD DLC... and waits for the report. */
    static String add(LauncherActivity a, File... files) {
        // The picker must allow several files at once; result code -1 is Activity.RESULT_OK.
        click(a, "ADD DLC...");
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        a.onActivityResult(LauncherActivity.PICK_DLC, -1, picked(Arrays.asList(files)));
        // The wait ends on either outcome: a replace-or-keep dialog, or a report that opens with
        // No DLC or with a count of added packages; (?s) lets the pattern span the report's extra
        // lines.
        waitFor(() -> dialog() != null || a.dlcStatus.getText().toString().matches("(?s)(No DLC|\\d+ added).*"));
        return a.dlcStatus.getText().toString();
    }

    @Test public void addDlcFilesListsThemAndReportsRefusals() throws Exception {
        LauncherActivity a = dlcTab();
        assertNotNull(find(a, "No DLC yet."));
        // A valid header cut to 0x100 bytes, below the 0x364-byte minimum that refusalRules pins
        // down.
        byte[] tiny = Arrays.copyOf(stfs("CON ", 2, WWE12), 0x100);
        // Six files with one accepted: only the first is a whole package of this title with
        // content type 2, and the rest cover each refusal reason in the order the report lists
        // them.
        String report = add(a, pick("Legends Pack", stfs("LIVE", 2, WWE12)), pick("pack.zip", "PK\3\4".getBytes()),
            pick("tiny", tiny), pick("notes.txt", new byte[0x400]), pick("other", stfs("CON ", 2, 0x41560817)),
            pick("save", stfs("CON ", 1, WWE12)));
        assertEquals("1 added, 5 refused. They are installed the next time you start the game."
            + "\npack.zip: an archive (zip, rar or 7z): unpack it first\ntiny: too small to be a package"
            + "\nnotes.txt: not an Xbox 360 package (STFS)\nother: a package of another game (title 41560817)"
            + "\nsave: not a DLC (content type 00000001)", report);
        assertNotNull(find(a, "1 DLC package(s):"));
        assertNotNull(find(a, "Legends Pack\n1 KB, installed at the next start"));
        // An existing folder under the title's 00000002 content folder turns 'installed at the
        // next start' into 'installed' once the panel is rebuilt.
        new File(ext(), "wwe12/0000000000000000/54510890/00000002/Legends Pack").mkdirs();
        a.buildDlcPanel();
        assertNotNull(find(a, "Legends Pack\n1 KB, installed"));
        // With nothing accepted, the report opens with No DLC added instead of a count.
        assertEquals("No DLC added.\nx.rar: an archive (zip, rar or 7z): unpack it first",
            add(a, pick("x.rar", "Rar!".getBytes())));
    }

    @Test public void aPackageAlreadyThereIsReplacedOrKept() throws Exception {
        LauncherActivity a = dlcTab();
        add(a, pick("Pack", stfs("PIRS", 2, WWE12)));
        byte[] newer = stfs("PIRS", 2, WWE12);
        // The new copy differs from the first only at byte 0x3ff, so the value left in dlc/Pack
        // shows whether it was replaced.
        newer[0x3ff] = 7;
        File again = pick("Pack", newer);
        add(a, again);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("1 DLC is already in the dlc folder:\nPack"));
        // Negative keeps the copy already there: the byte stays 0 and nothing counts as added.
        answer(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> a.dlcStatus.getText().toString().startsWith("No DLC added."));
        assertEquals(0, read(new File(ext(), "dlc/Pack")).charAt(0x3ff));
        add(a, again);
        // Positive overwrites it and counts as one added package.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> a.dlcStatus.getText().toString().startsWith("1 added, 0 refused."));
        assertEquals(7, read(new File(ext(), "dlc/Pack")).charAt(0x3ff));
    }

    @Test public void addDlcFromAFolderWalksItsTree() throws Exception {
        LauncherActivity a = dlcTab();
        File dir = new File(ext(), "usb");
        // Nesting two folders deep checks that the walk descends into subfolders; readme.txt
        // becomes the single refusal.
        write(new File(dir, "deep/er/Pack One"), stfs("CON ", 2, WWE12));
        write(new File(dir, "Pack Two"), stfs("LIVE", 2, WWE12));
        write(new File(dir, "readme.txt"), "hi".getBytes());
        click(a, "ADD DLC FROM A FOLDER...");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).getNextStartedActivity().getAction());
        a.onActivityResult(LauncherActivity.PICK_DLC_FOLDER, -1, pickedTree(dir));
        waitFor(() -> a.dlcStatus.getText().toString().startsWith("2 added"));
        assertEquals("2 added, 1 refused. They are installed the next time you start the game.", a.dlcStatus.getText());
        assertNotNull(find(a, "2 DLC package(s):"));
    }

    @Test public void removeTakesThePackageAndItsInstall() throws Exception {
        LauncherActivity a = dlcTab();
        add(a, pick("Pack", stfs("CON ", 2, WWE12)));
        File installed = new File(ext(), "wwe12/0000000000000000/54510890/00000002/Pack");
        // The install folder and its header under Headers/00000002 both belong to the package and
        // must go with it.
        File header = write(new File(ext(), "wwe12/0000000000000000/54510890/Headers/00000002/Pack.header"), new byte[1]);
        write(new File(installed, "content"), new byte[1]);
        click(a, "REMOVE");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(ext(), "dlc/Pack").exists() || installed.exists() || header.exists());
        assertNotNull(find(a, "No DLC yet."));
    }

    @Test public void nothingChangesWhileTheGameRuns() throws Exception {
        LauncherActivity a = dlcTab();
        add(a, pick("Pack", stfs("CON ", 2, WWE12)));
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo();
        game.processName = "io.github.belvanex.wwe12:game";
        // A running process named with the :game suffix counts as the game being open, and both
        // adding and removing then stop with a toast.
        shadowOf(a.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(game));
        a.onActivityResult(LauncherActivity.PICK_DLC, -1, picked(Arrays.asList(pick("B", stfs("CON ", 2, WWE12)))));
        assertEquals("Close the game first.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(a, "REMOVE");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Close the game first.", ShadowToast.getTextOfLatestToast());
        // Only the first package remains: B was never copied and Pack was not removed.
        assertEquals(Arrays.asList("Pack"), Arrays.asList(new File(ext(), "dlc").list()));
    }

    @Test public void refusalRules() {
        // An empty read is reported as unopenable before any size or magic check.
        assertEquals("could not be opened", GameFiles.refusalReason(new byte[0]));
        assertEquals("an archive (zip, rar or 7z): unpack it first", GameFiles.refusalReason("7z\u00bc\u00af".getBytes()));
        // 0x363 bytes is one short of the smallest accepted size; 0x364 passes with no reason
        // returned.
        assertEquals("too small to be a package", GameFiles.refusalReason(Arrays.copyOf(stfs("CON ", 2, WWE12), 0x363)));
        assertNull(GameFiles.refusalReason(Arrays.copyOf(stfs("CON ", 2, WWE12), 0x364)));
    }
}
