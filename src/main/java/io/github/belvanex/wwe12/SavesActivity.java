/*
 * Runs a screen that copies the game's save folder and achievements file into timestamped backup
 * folders, restores or deletes them, exports one as a zip through the document picker, and imports
 * zips or console save packages. Every button goes through action(), which ignores clicks while
 * busy, and destructive ones also pass through confirm(). All file work runs in work() on a
 * background thread, which then rebuilds the whole view tree on the UI thread and shows the job's
 * message. Console packages are only staged: importXbox copies them under importStage() and writes
 * that folder's path into importList(), whose existence the screen treats as a pending import,
 * while readResult() summarises importResult().
 */
package io.github.belvanex.wwe12;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// "My saves" screen: create and restore backups of the save (and achievements),
// and import Xbox 360 save packages picked through Android's file picker.
public class SavesActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the four pickers apart only
     * by these distinct values.
     */
    static final int PICK_XBOX = 1;
    static final int PICK_ZIP = 2;
    static final int EXPORT_ZIP = 3;
    static final int PICK_XBOX_FOLDER = 4;

    /**
     * How many automatic backups pruneAutomatic keeps, counting newest first; manual backups are
     * never counted or deleted by it.
     */
    static final int KEEP_AUTOMATIC = 10;

    /**
     * rebuild() empties and refills root, and it recreates status and label each time, so text set
     * on the old views before a rebuild is lost.
     */
    LinearLayout root;
    TextView status;
    EditText label;
    /**
     * True from the start of work() until its UI-thread callback; action() drops clicks and
     * onResume skips rebuilding while it is set.
     */
    boolean busy;
    /**
     * Name of the backup folder chosen for export, kept across the picker round trip because the
     * result intent carries only the target Uri.
     */
    String exporting;

    /**
     * The live save, the achievements file and the backups all sit under GameFiles.userData, so
     * backups live beside the save they copy.
     */
    File data() {
        return GameFiles.userData(this);
    }

    File saveDir() {
        return new File(data(), "B13EBABEBABEBABE/54510890");
    }

    File achFile() {
        return new File(data(), "achievements/54510890.toml");
    }

    File backupsDir() {
        return new File(data(), "SaveBackups");
    }

    /**
     * While this file exists an import counts as pending; it holds the absolute path of
     * importStage().
     */
    File importList() {
        return new File(GameFiles.appDir(this), "saves_import.txt");
    }

    File importResult() {
        return new File(GameFiles.appDir(this), "saves_import_result.txt");
    }

    File importStage() {
        return new File(GameFiles.appDir(this), "saves_import");
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Converts 16 dp to pixels; for example, density 2.75 gives 44 px of padding.
        float d = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * d);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(LauncherActivity.BG);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(LauncherActivity.BG);
        scroll.setFitsSystemWindows(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(LauncherActivity.BG));
        scroll.addView(root);
        setContentView(scroll);
        rebuild();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a picker resumes the activity after onActivityResult has already started
        // work(), so skipping this keeps "Working..." on screen; the job's own callback rebuilds
        // when it ends.
        if (!busy) rebuild();
    }

    void rebuild() {
        root.removeAllViews();
        root.addView(text("MY SAVES", 28, LauncherActivity.YELLOW, true));
        root.addView(text("A backup copies your save and your achievements (not the DLC). "
                + "Restoring, deleting or importing always backs up your current save first.",
                13, Color.LTGRAY, false));
        status = text("", 13, LauncherActivity.YELLOW, false);
        root.addView(status);
        // Disables most buttons while the game runs; work() checks again, since the game may start
        // after the screen is drawn.
        boolean running = GameFiles.gameRunning(this);
        if (running) root.addView(text("The game is running: close it to manage your saves.",
                14, 0xFFFF6E5A, true));

        // Current save and operations on it.
        LinearLayout cur = panel("CURRENT SAVE");
        if (saveDir().isDirectory()) {
            cur.addView(text(GameFiles.formatSize(GameFiles.size(saveDir()))
                    + ", last saved " + when(GameFiles.newest(saveDir())), 14, Color.WHITE, false));
        } else {
            cur.addView(text("No save yet: play and save in the game.", 14, Color.WHITE, false));
        }
        label = new EditText(this);
        label.setHint("Backup name (optional)");
        label.setHintTextColor(Color.GRAY);
        label.setTextColor(Color.WHITE);
        label.setInputType(InputType.TYPE_CLASS_TEXT);
        cur.addView(label);
        cur.addView(action("CREATE A BACKUP", running, new Runnable() {
            public void run() {
                // The name is read here on the UI thread, before the job moves to a background
                // thread.
                final String name = label.getText().toString().trim();
                work(new Job() {
                    public String run() throws IOException {
                        String made = makeBackup(false, name);
                        return made == null ? "Nothing to back up yet." : "Backup created: " + made;
                    }
                });
            }
        }));
        cur.addView(action("START FROM SCRATCH", running, new Runnable() {
            public void run() {
                confirm("Delete your current save and start from scratch? "
                        + "It is backed up first, so you can restore it.", new Job() {
                    public String run() throws IOException {
                        // Automatic backup with pruning. Null means neither save nor achievements
                        // exist, so nothing is deleted; only the save folder is removed, and the
                        // achievements file stays.
                        String kept = makeBackup(true, "");
                        if (kept == null) return "Nothing to delete.";
                        GameFiles.deleteTree(saveDir());
                        return "Save removed. It was kept as " + kept;
                    }
                });
            }
        }));

        // A pending import disables both console import buttons, because importXbox begins by
        // deleting the staging folder that the pending list points to.
        final boolean pending = importList().exists();

        // Import of files.
        LinearLayout imp = panel("IMPORT");
        if (pending) {
            imp.addView(text("An Xbox 360 save waits for the next game start.",
                    14, LauncherActivity.YELLOW, false));
        } else if (importResult().exists()) {
            imp.addView(text("Last Xbox 360 import: " + readResult(), 13, Color.LTGRAY, false));
        }
        imp.addView(text("Xbox 360 save: pick the save files copied from your console"
                + " (for example SaveData.dat, 00CreateSuperStar.cas). Packages with the same name"
                + " as yours are replaced, your other saves stay.", 12, Color.GRAY, false));
        imp.addView(action("IMPORT XBOX 360 SAVE FILES", running || pending, new Runnable() {
            public void run() {
                pick(PICK_XBOX, true);
            }
        }));
        imp.addView(action("IMPORT A WHOLE FOLDER", running || pending, new Runnable() {
            public void run() {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_XBOX_FOLDER);
            }
        }));
        // Cancelling removes the list file before the staged copies and redraws directly on the UI
        // thread, without work().
        if (pending) imp.addView(action("CANCEL THE IMPORT", running, new Runnable() {
            public void run() {
                importList().delete();
                GameFiles.deleteTree(importStage());
                rebuild();
            }
        }));
        imp.addView(text("Backup .zip: one exported here (from this phone, another phone, or zipped"
                + " from the PC version's SaveBackups folder). It is added to the list below; restore"
                + " it from there.", 12, Color.GRAY, false));
        imp.addView(action("ADD A BACKUP FROM A .ZIP", running, new Runnable() {
            public void run() {
                pick(PICK_ZIP, false);
            }
        }));

        // Backups, newest first.
        LinearLayout list = panel("BACKUPS");
        // Empty when the backups folder does not exist yet.
        List<File> backups = backups();
        if (backups.isEmpty()) list.addView(text("No backups yet.", 14, Color.WHITE, false));
        for (final File b : backups) {
            String[] info = info(b);
            String when = b.getName();
            // Turns a "yyyy-MM-dd_HH-mm-ss" name into "yyyy-MM-dd HH:mm:ss": index 10 becomes a
            // space, dashes in 11–18 become colons, and any "_2"-style suffix is dropped; names
            // shorter than 19 characters are shown as they are.
            if (when.length() >= 19) when = when.substring(0, 10) + " "
                    + when.substring(11, 19).replace('-', ':');
            list.addView(text(when + "  " + GameFiles.formatSize(GameFiles.size(b)),
                    14, Color.WHITE, true));
            list.addView(text("auto".equals(info[0]) ? "automatic, before a change"
                    : (info[1].isEmpty() ? "-" : info[1]), 12, Color.LTGRAY, false));
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(action("RESTORE", running, new Runnable() {
                public void run() {
                    confirm("Restore this backup? Your current save is backed up first.", new Job() {
                        public String run() throws IOException {
                            return restore(b);
                        }
                    });
                }
            }), weight());
            // Passes false so export stays enabled even while the game runs; it only reads the
            // backup folder.
            row.addView(action("EXPORT .ZIP", false, new Runnable() {
                public void run() {
                    exporting = b.getName();
                    Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    it.addCategory(Intent.CATEGORY_OPENABLE);
                    it.setType("application/zip");
                    it.putExtra(Intent.EXTRA_TITLE, "WWE12-save-" + b.getName() + ".zip");
                    startActivityForResult(it, EXPORT_ZIP);
                }
            }), weight());
            row.addView(action("DELETE", running, new Runnable() {
                public void run() {
                    confirm("Delete this backup for good?", new Job() {
                        public String run() {
                            GameFiles.deleteTree(b);
                            return "Backup deleted.";
                        }
                    });
                }
            }), weight());
            list.addView(row);
        }
    }

    /**
     * Width 0 with weight 1 splits a row equally among its buttons; the 4 margin is in raw pixels,
     * not dp.
     */
    LinearLayout.LayoutParams weight() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        int m = 4;
        lp.setMargins(m, m, m, m);
        return lp;
    }

    TextView text(String s, int sp, int color, boolean bold) {
        return Ui.text(this, s, sp, color, bold);
    }

    LinearLayout panel(String title) {
        return Ui.panel(this, root, title);
    }

    /**
     * setEnabled covers the game-running case; the busy check covers clicks during a job, since
     * busy does not disable buttons.
     */
    Button action(String label, boolean disabled, final Runnable onClick) {
        Button b = Ui.button(this, label, false);
        b.setEnabled(!disabled);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!busy) onClick.run();
            }
        });
        return b;
    }

    /**
     * The null negative listener only dismisses the dialog, and the job runs only on "Yes".
     */
    void confirm(String message, final Job job) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        work(job);
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    // Runs a job in the background; its message is shown on the rebuilt screen.
    void work(final Job job) {
        // Checked at run time, since confirm dialogs and pickers can outlast the state the screen
        // was drawn with.
        if (GameFiles.gameRunning(this)) {
            status.setText("The game is running: close it to manage your saves.");
            return;
        }
        busy = true;
        status.setText("Working...");
        // An IOException becomes a "Failed: " message instead of ending the app.
        new Thread(new Runnable() {
            public void run() {
                String msg;
                try {
                    msg = job.run();
                } catch (IOException e) {
                    msg = "Failed: " + e.getMessage();
                }
                final String result = msg;
                // rebuild() must come before setText because it replaces the status view, which
                // would otherwise wipe the result.
                runOnUiThread(new Runnable() {
                    public void run() {
                        busy = false;
                        rebuild();
                        status.setText(result);
                    }
                });
            }
        }).start();
    }

    interface Job {
        String run() throws IOException;
    }

    /**
     * Locale.US keeps the digits and format the same on every device; the output has minute
     * precision.
     */
    static String when(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
    }

    // The backups, newest first.
    List<File> backups() {
        // listFiles returns null for a missing folder, which leaves the list empty. Sorting names
        // in descending order is newest first, because "yyyy-MM-dd_HH-mm-ss" stamps sort like
        // time, and a suffixed "stamp_2" sorts before its base "stamp".
        File[] all = backupsDir().listFiles();
        List<File> dirs = new ArrayList<File>();
        if (all != null) for (File f : all) if (f.isDirectory()) dirs.add(f);
        Collections.sort(dirs, new Comparator<File>() {
            public int compare(File a, File b) {
                return b.getName().compareTo(a.getName());
            }
        });
        return dirs;
    }

    // {kind, note} => kind is "manual" or "auto".
    static String[] info(File dir) {
        // A missing backup.txt or missing lines keep these defaults, so such folders show as
        // manual with no note and are never pruned.
        String kind = "manual";
        String note = "";
        try (BufferedReader r = new BufferedReader(new FileReader(new File(dir, "backup.txt")))) {
            String k = r.readLine();
            String n = r.readLine();
            if (k != null) kind = k.trim();
            if (n != null) note = n.trim();
        } catch (IOException ignored) {
            // No note file.
        }
        return new String[] {kind, note};
    }

    // A fresh backup folder, named by date (uniqueness appended if needed).
    File newBackupDir() {
        // Second-resolution stamp; a second backup in the same second becomes "stamp_2", then
        // "stamp_3". The folder is not created here but by the first copy's mkdirs.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File dir = new File(backupsDir(), stamp);
        int i = 2;
        while (dir.exists()) dir = new File(backupsDir(), stamp + "_" + i++);
        return dir;
    }

    String makeBackup(boolean auto, String note) throws IOException {
        return makeBackup(auto, note, auto);
    }

    // Backs up the current save and achievements (null when there is nothing to back up).
    // prune is false only for restore(), which prunes once the chosen backup is copied.
    String makeBackup(boolean auto, String note, boolean prune) throws IOException {
        boolean hasSave = saveDir().isDirectory();
        boolean hasAch = achFile().isFile();
        // Returning before newBackupDir means an empty save leaves no empty backup folder behind.
        if (!hasSave && !hasAch) return null;
        File dir = newBackupDir();
        try {
            if (hasSave) copyTree(saveDir(),
                    new File(dir, "B13EBABEBABEBABE/54510890"));
            if (hasAch) copyFile(achFile(),
                    new File(dir, "achievements/" + achFile().getName()));
            writeInfo(dir, auto ? "auto" : "manual", note);
        } catch (IOException e) {
            // Removes the half-written folder so a partial backup never shows in the list, then
            // rethrows so work() reports the failure.
            GameFiles.deleteTree(dir);
            throw e;
        }
        // Runs after the new folder exists, so the new backup counts toward the kept automatic
        // ones.
        if (prune) pruneAutomatic();
        return dir.getName();
    }

    // backup.txt: line 1 kind ("manual" or "auto"), line 2 note.
    static void writeInfo(File backupDir, String kind, String note) throws IOException {
        try (OutputStream o = new FileOutputStream(new File(backupDir, "backup.txt"))) {
            o.write((kind + "\n" + note + "\n").getBytes("UTF-8"));
        }
    }

    void pruneAutomatic() {
        int kept = 0;
        for (File b : backups()) {
            // Walks newest first; because of &&, kept grows only for automatic backups. With 12
            // automatic ones, the 11th and 12th (the oldest) are deleted.
            if ("auto".equals(info(b)[0]) && ++kept > KEEP_AUTOMATIC) GameFiles.deleteTree(b);
        }
    }

    // Replaces the current save with a backup (its save, or its achievements).
    String restore(File backup) throws IOException {
        // Backups mirror the live layout, so these paths match what makeBackup wrote.
        File bSave = new File(backup, "B13EBABEBABEBABE/54510890");
        File bAch = new File(backup, "achievements/" + achFile().getName());
        if (!bSave.isDirectory() && !bAch.isFile()) return "This backup contains no save.";
        String kept = makeBackup(true, "", false);
        if (bSave.isDirectory()) {
            // Deleting first keeps files absent from the backup from surviving. Achievements are
            // overwritten only when the backup has them; otherwise the current file stays.
            GameFiles.deleteTree(saveDir());
            copyTree(bSave, saveDir());
        }
        if (bAch.isFile()) copyFile(bAch, achFile());
        pruneAutomatic();
        return (kept == null ? "Backup restored."
                : "Backup restored. Your previous save was kept as " + kept);
    }

    /**
     * Creates parent folders, copies in 64 KiB chunks until read returns -1, and gives the copy
     * the source's modification time.
     */
    static void copyFile(File src, File dst) throws IOException {
        dst.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int c;
            while ((c = in.read(buf)) > 0) out.write(buf, 0, c);
        }
        dst.setLastModified(src.lastModified());
    }

    /**
     * A plain file source is copied to dstDir as a file path. A folder whose listing fails
     * (listFiles null) is created but left empty.
     */
    static void copyTree(File src, File dstDir) throws IOException {
        if (src.isFile()) {
            copyFile(src, dstDir);
            return;
        }
        dstDir.mkdirs();
        File[] kids = src.listFiles();
        if (kids == null) return;
        for (File f : kids) copyTree(f, new File(dstDir, f.getName()));
    }

    // --- Picking files ---

    void pick(int request, boolean multiple) {
        // Any MIME type is accepted; the chosen files are checked later by content, not by type.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("*/*");
        if (multiple) it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(it, request);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers and empty results do nothing.
        if (result != RESULT_OK || data == null) return;
        // Export needs both the target Uri and the folder name kept in exporting.
        if (request == EXPORT_ZIP && data.getData() != null && exporting != null) {
            final File b = new File(backupsDir(), exporting);
            final Uri out = data.getData();
            work(new Job() {
                public String run() throws IOException {
                    exportZip(b, out);
                    return "Backup exported.";
                }
            });
        } else if (request == PICK_ZIP && data.getData() != null) {
            final Uri in = data.getData();
            work(new Job() {
                public String run() throws IOException {
                    return importZip(in);
                }
            });
        } else if (request == PICK_XBOX_FOLDER && data.getData() != null) {
            final Uri tree = data.getData();
            work(new Job() {
                public String run() throws IOException {
                    // The documents under the picked folder are listed by GameFiles.treeFiles and
                    // then go through the same checks as single picks.
                    return importXbox(GameFiles.treeFiles(SavesActivity.this, tree, 5000));
                }
            });
        } else if (request == PICK_XBOX) {
            final List<Uri> picked = new ArrayList<Uri>();
            // Multiple selections arrive as ClipData, and a single pick only in getData; with
            // neither, an empty list reaches importXbox.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    picked.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) {
                picked.add(data.getData());
            }
            work(new Job() {
                public String run() throws IOException {
                    return importXbox(picked);
                }
            });
        }
    }

    // --- Exporting a backup as a .zip ---

    void exportZip(File backup, Uri out) throws IOException {
        // openOutputStream can return null, which is reported as a failure; closing the
        // ZipOutputStream also closes this stream.
        OutputStream raw = getContentResolver().openOutputStream(out);
        if (raw == null) throw new IOException("cannot write there");
        try (ZipOutputStream z = new ZipOutputStream(raw)) {
            // The empty prefix makes entry names relative to the backup folder, such as
            // "backup.txt" or "achievements/54510890.toml".
            addToZip(z, backup, "");
        }
    }

    static void addToZip(ZipOutputStream z, File dir, String prefix) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        // Sorting gives the zip a stable entry order.
        Arrays.sort(kids);
        for (File f : kids) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                addToZip(z, f, name + "/");
            } else {
                ZipEntry entry = new ZipEntry(name);
                // Stores the file's modification time in the entry.
                entry.setTime(f.lastModified());
                z.putNextEntry(entry);
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[65536];
                    int c;
                    while ((c = in.read(buf)) > 0) z.write(buf, 0, c);
                }
                z.closeEntry();
            }
        }
    }

    // --- Importing a .zip as a backup ---

    // Extracts the save and achievements files of a zip into a new backup
    // (anything not touching the current save: the user restores it from the list).
    String importZip(Uri uri) throws IOException {
        // The folder only comes into being when the first matching entry is written; deleteTree
        // also runs when nothing was created.
        File dir = newBackupDir();
        int found = 0;
        InputStream raw = getContentResolver().openInputStream(uri);
        if (raw == null) throw new IOException("cannot open the zip");
        try (ZipInputStream z = new ZipInputStream(raw)) {
            ZipEntry entry;
            long total = 0;
            while ((entry = z.getNextEntry()) != null) {
                // Backslashes are turned into slashes so that names using either separator match
                // the paths below.
                String name = entry.getName().replace('\\', '/');
                if (entry.isDirectory() || name.contains("../")) continue;
                String rel;
                // The save path can sit anywhere in the entry name; everything before it is cut,
                // so "x/SaveBackups/y/B13EBABEBABEBABE/54510890/f" lands at
                // "B13EBABEBABEBABE/54510890/f".
                int at = name.indexOf("B13EBABEBABEBABE/54510890/");
                if (at >= 0) rel = name.substring(at);
                else if (name.endsWith("achievements/54510890.toml"))
                    rel = "achievements/54510890.toml";
                else continue;
                File dst = new File(dir, rel);
                dst.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[65536];
                    int c;
                    while ((c = z.read(buf)) > 0) {
                        total += c;
                        // 512 << 20 is 512 MiB, counted over all extracted entries together, not
                        // per entry.
                        if (total > (512 << 20)) throw new IOException("zip too big for a save");
                        out.write(buf, 0, c);
                    }
                }
                // Counts extracted files; directory entries and entries that match neither path
                // add nothing.
                found++;
            }
        } catch (IOException e) {
            GameFiles.deleteTree(dir);
            throw e;
        }
        if (found == 0) {
            GameFiles.deleteTree(dir);
            return "No WWE '12 save found in this zip.";
        }
        // Marked manual so pruneAutomatic never deletes an imported zip.
        writeInfo(dir, "manual", "imported zip");
        return "Backup added (" + found + " files): restore it below to use it.";
    }

    // --- Importing Xbox 360 save packages ---

    String importXbox(List<Uri> files) throws IOException {
        // Clears any earlier staging first, so only this pick is staged.
        GameFiles.deleteTree(importStage());
        int count = 0;
        int skipped = 0;
        for (Uri u : files) {
            byte[] head = GameFiles.head(this, u, 0x364);
            if (!GameFiles.isStfs(head) || GameFiles.contentType(head) != 0x1
                    || !GameFiles.forWwe12(head)) {
                // Only headers of at least 4 bytes count as skipped; shorter reads are dropped
                // without being counted.
                if (head.length >= 4) skipped++;
                continue;
            }
            // Each accepted package gets its own numbered subfolder (1, 2, ...), so files with the
            // same display name cannot overwrite each other.
            File dir = new File(importStage(), String.valueOf(++count));
            GameFiles.copy(this, u, new File(dir, GameFiles.safeName(
                    GameFiles.displayName(this, u))), null, "");
        }
        if (count == 0) {
            GameFiles.deleteTree(importStage());
            return "No WWE '12 save found in the picked files.";
        }
        // Safety backup of the current save before anything is installed.
        makeBackup(true, "");
        // Deleting the old result makes the screen show the pending notice instead of an earlier
        // outcome.
        importResult().delete();
        try (OutputStream o = new FileOutputStream(importList())) {
            // The list file holds one line: the staging folder's absolute path.
            o.write((importStage().getAbsolutePath() + "\n").getBytes("UTF-8"));
        }
        return "Ready: " + count + " save package(s) are installed the next time you start the game"
                + (skipped > 0 ? " (" + skipped + " other file(s) skipped)." : ".");
    }

    // Summary of the last import's result file.
    String readResult() {
        int installed = 0;
        int failed = 0;
        try (BufferedReader r = new BufferedReader(new FileReader(importResult()))) {
            String line;
            while ((line = r.readLine()) != null) {
                // 10 and 7 are the lengths of "installed=" and "failed="; for example,
                // "installed=3" gives 3. Bad numbers or a missing file are swallowed, and counts
                // not yet parsed stay at 0.
                if (line.startsWith("installed=")) installed = Integer.parseInt(line.substring(10).trim());
                else if (line.startsWith("failed=")) failed = Integer.parseInt(line.substring(7).trim());
            }
        } catch (Exception ignored) {
            // No result yet.
        }
        // Staged copies are removed only once no import is pending, so files waiting for the game
        // are kept.
        if (!importList().exists()) GameFiles.deleteTree(importStage());
        return installed + " installed, " + failed + " failed.";
    }
}
