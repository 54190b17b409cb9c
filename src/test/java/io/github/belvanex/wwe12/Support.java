/*
 * Helpers shared by the app's tests, all rooted in the external files directory from ext().
 * launcher() and click() put screens in front of the tests, find() looks them up by text prefix,
 * and waitFor() pumps the main looper so background work can post its results back. write, read
 * and stfs build the files the app reads, while picked and pickedTree imitate the system pickers'
 * replies; pickedTree serves a real folder through the Tree provider.
 */
package io.github.belvanex.wwe12;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's start, screens searched by text, files, picks and waits. */
final class Support {
    static File ext() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** The launcher, started from the manifest as the app's icon does, its phone check done. */
    static ActivityController<LauncherActivity> launcher() {
        // lastPage is static, so it is reset to PLAY before each start.
        LauncherActivity.lastPage = "PLAY";
        Intent icon = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("io.github.belvanex.wwe12");
        ActivityController<LauncherActivity> c =
            Robolectric.buildActivity(LauncherActivity.class, icon).setup();
        // The launcher fills in device later, so callers receive it only once that check has
        // finished.
        waitFor(() -> c.get().device != null);
        return c;
    }

    static LauncherActivity.Config config() {
        return new LauncherActivity.Config(new File(ext(), "wwe12.toml"));
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("launcher", 0);
    }

    /** A game folder with default.xex and, when asked, pac/_startup.pac. */
    static File gameFolder(boolean whole) throws IOException {
        File game = new File(ext(), "game");
        write(new File(game, "default.xex"), new byte[4]);
        if (whole) write(new File(game, "pac/_startup.pac"), new byte[4]);
        return game;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (background work posts back). */
    static void waitFor(BooleanSupplier done) {
        // A deadline of 30 seconds, 30,000,000,000 ns, after which the wait fails with "timed
        // out".
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            // Idling before each check lets callbacks already posted from background threads run.
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < end);
            // The short sleep gives background threads time to post their next step.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The shown view of that kind whose text starts with {@code text}; null when none. */
    static TextView find(View v, String text, Class<? extends TextView> kind) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matching is by prefix, and the first match in depth-first order wins.
        if (kind.isInstance(v) && ((TextView) v).getText().toString().startsWith(text))
            return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text, kind);
            if (t != null) return t;
        }
        return null;
    }

    static TextView find(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text, TextView.class);
    }

    /** Clicks the button with that text, else the text itself (a tab). */
    static void click(Activity a, String text) {
        // Buttons are searched first, so a label starting with the same text cannot take a
        // button's click.
        TextView t = find(a.getWindow().getDecorView(), text, android.widget.Button.class);
        if (t == null) t = find(a, text);
        assertTrue("no " + text, t != null);
        t.performClick();
        // Idling runs whatever the click posted, such as an opened dialog or a started activity.
        idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void answer(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static File write(File f, byte[] data) throws IOException {
        // Missing parent folders are created and an existing file is overwritten.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** An Xbox 360 package header: STFS magic, content type and title. */
    static byte[] stfs(String magic, long type, long title) {
        // 0x400 zero bytes with the 4-byte magic at the start and the two values at fixed offsets.
        byte[] b = new byte[0x400];
        System.arraycopy(magic.getBytes(), 0, b, 0, 4);
        put(b, 0x344, type);
        put(b, 0x360, title);
        return b;
    }

    static void put(byte[] b, int at, long v) {
        // Writes the low 32 bits big-endian: v = 1 at 0x344 gives bytes 00 00 00 01.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (24 - 8 * i));
    }

    /** A picker's result of several files. */
    static Intent picked(List<File> files) {
        Intent data = new Intent();
        // The first file creates the clip data and the rest are added as items, so the list must
        // not be empty.
        data.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(files.get(0))));
        for (File f : files.subList(1, files.size()))
            data.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(f)));
        return data;
    }

    /** A picked folder tree, served by {@link Tree} under the authority "tree". */
    static Intent pickedTree(File dir) {
        // The folder lives in a static field because the provider instance is created by
        // Robolectric, not by this method.
        Tree.root = dir;
        Robolectric.setupContentProvider(Tree.class, "tree");
        // Tree id "." is the picked folder itself, so child document ids come out as "./name".
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri("tree", "."));
    }

    /** Documents of a folder, with document ids relative to it. */
    public static class Tree extends ContentProvider {
        static File root;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // In document Uris built by DocumentsContract, segment 3 is the document id, e.g.
            // "./SaveData".
            List<String> seg = uri.getPathSegments();
            // Values are placed by position, so they fill the projection's first columns in order:
            // name alone for one document, id then MIME type for children.
            MatrixCursor c = new MatrixCursor(p);
            if (!seg.get(seg.size() - 1).equals("children")) {
                c.addRow(new Object[] {new File(seg.get(3)).getName()});
                return c;
            }
            // listFiles gives null for a document that is not a folder, and the cursor then stays
            // empty.
            File[] kids = new File(root, seg.get(3)).listFiles();
            if (kids != null) for (File k : kids)
                c.addRow(new Object[] {seg.get(3) + "/" + k.getName(), k.isDirectory()
                    ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The file is opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(root, uri.getPathSegments().get(3)),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
