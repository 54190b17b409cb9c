/*
 * Keeps a shelf of content packages under the app's external files directory. Picked documents are
 * read through the content resolver, and their first 0x364 bytes are vetted by refusalReason.
 * Acceptable ones are copied into dlc/ through a temporary .part file. listDlc rescans dlc/ using
 * each file's first four bytes, and marks a package installed when a directory named after its
 * first 42 filename characters exists under the user-data tree. removeDlc deletes that directory,
 * a matching header file and the package. checkDlc must run before addDlc, which acts only on the
 * why and exists fields that checkDlc filled.
 */
package io.github.belvanex.wwe12;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** What is inside the game's data directory: the DLC shelf, pick-time
 *  vetting, installing and removing. */
public class GameFiles {
    static final String PROFILE = "B13EBABEBABEBABE";
    static final String TITLE = "54510890";

    /**
     * All other paths in this class are built on the app-specific external files directory
     * returned here.
     */
    static File appDir(Context context) {
        return context.getExternalFilesDir(null);
    }
    static File userData(Context context) {
        return new File(appDir(context), "wwe12");
    }
    static File dlcDir(Context context) {
        return new File(appDir(context), "dlc");
    }

    /**
     * True when any process returned by the activity manager has a name ending in ':game'; a null
     * service or a null process list counts as not running.
     */
    static boolean gameRunning(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.endsWith(":game")) return true;
            }
        }
        return false;
    }

    /**
     * Prefers the provider's DISPLAY_NAME column. If the query throws, returns no row or a null
     * name, it falls back to the text after the last '/' in the URI's last path segment, so a
     * segment 'primary:Download/a.bin' yields 'a.bin', and to 'file' when there is no segment.
     */
    static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last != null ? last.substring(last.lastIndexOf('/') + 1) : "file";
    }

    /** Name for anything imported into DLC storage: path separators and
     *  other characters not allowed in file names become '_', and an
     *  empty or dot-only result falls back to "file". */
    static String safeName(String name) {
        // For example, ' dlc:pack?.bin ' becomes 'dlc_pack_.bin'. Trimming runs after the
        // replacement, so control characters are already '_' and only surrounding spaces are
        // trimmed.
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "file" : name;
    }

    /** Files under a picked folder, stopping after {@code cap} entries. */
    static List<Uri> treeFiles(Context context, Uri tree, int cap) {
        List<Uri> out = new ArrayList<>();
        // The one-element array is a counter shared by every level of the recursion, so the cap
        // limits entries across the whole tree, not per folder.
        walk(context, tree, DocumentsContract.getTreeDocumentId(tree), out, new int[]{0}, cap);
        return out;
    }

    /**
     * Depth-first listing of one folder's children. A failed query ends this folder's listing
     * silently, and whatever was already added to out stays there.
     */
    private static void walk(Context context, Uri tree, String parent,
                             List<Uri> out, int[] count, int cap) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        try (Cursor c = context.getContentResolver().query(children,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_MIME_TYPE},
                null, null, null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                // Folders count toward the cap as well as files. Once the count passes cap this
                // level returns, and each caller level also stops at its next row because the
                // shared count stays above cap.
                if (++count[0] > cap) return;
                String id = c.getString(0);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(1))) {
                    walk(context, tree, id, out, count, cap);
                } else {
                    out.add(DocumentsContract.buildDocumentUriUsingTree(tree, id));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** First {@code max} bytes of a file, for content sniffing. */
    static byte[] head(Context context, Uri source, int max) throws IOException {
        byte[] buf = new byte[max];
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            if (in == null) throw new IOException("cannot open");
            int got = 0;
            // A single read may return fewer bytes than asked, so it loops until max bytes arrive
            // or the stream ends.
            while (got < max) {
                int n = in.read(buf, got, max - got);
                if (n <= 0) break;
                got += n;
            }
            // A short stream gives a trimmed array, so callers must check its length; a 100-byte
            // file read with max 0x364 gives 100 bytes.
            return got == buf.length ? buf : Arrays.copyOf(buf, got);
        }
    }

    /** STFS packages carry one of these magics at offset 0. */
    static boolean isStfs(byte[] head) {
        // The four bytes are decoded as Latin-1 so each byte maps to exactly one char; input under
        // four bytes is never accepted.
        if (head.length < 4) return false;
        String magic = new String(head, 0, 4, StandardCharsets.ISO_8859_1);
        return magic.equals("CON ") || magic.equals("LIVE") || magic.equals("PIRS");
    }

    /** Big-endian u32 at offset. */
    static long be32(byte[] head, int offset) {
        // Each byte is masked with 0xFFL so it widens to long without sign extension; bytes 54 51
        // 08 90 give 0x54510890.
        return ((head[offset] & 0xFFL) << 24) | ((head[offset + 1] & 0xFFL) << 16)
                | ((head[offset + 2] & 0xFFL) << 8) | (head[offset + 3] & 0xFFL);
    }

    /** Content type at 0x344, or -1 if the header is too short. */
    static long contentType(byte[] head) {
        // 0x348 is the field offset plus four, the minimum length needed to read it.
        return head.length >= 0x348 ? be32(head, 0x344) : -1;
    }

    /** Package-metadata title id at 0x360. */
    static boolean forWwe12(byte[] head) {
        // Needs 0x364 bytes to cover the four-byte field at 0x360, and compares it with the value
        // that TITLE holds as text.
        return head.length >= 0x364 && be32(head, 0x360) == 0x54510890L;
    }

    /**
     * Receives status text during long copies; copy skips reporting when it is given null.
     */
    interface Progress { void progress(String text); }

    /**
     * Writes to '<target>.part' beside the target and renames only after the whole stream was
     * read, so an interrupted copy never sits under the final name; collect skips leftover .part
     * files.
     */
    static void copy(Context context, Uri source, File target,
                     Progress progress, String name) throws IOException {
        File tmp = new File(target.getParentFile(), target.getName() + ".part");
        target.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(tmp)) {
            if (in == null) throw new IOException("cannot open");
            // 1 MiB buffer. Progress fires whenever at least 8 MiB more has been copied since the
            // last report, so 1 MiB reads report at 8, 16, 24 MB.
            byte[] buf = new byte[1 << 20];
            int n;
            long total = 0, lastReport = 0;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                if (progress != null && total - lastReport >= 8L << 20) {
                    lastReport = total;
                    progress.progress(name + ": " + (total >> 20) + " MB");
                }
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        // Removing the old file before the rename is how a replacing import overwrites a shelf
        // entry of the same name.
        if (target.exists()) target.delete();
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("cannot write " + target.getName());
        }
    }

    /**
     * Children go first because a directory must be empty before it can be deleted. It also
     * returns true when the path is already gone, and a child that failed to delete shows up only
     * as a failure to delete its parent.
     */
    static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        return file.delete() || !file.exists();
    }

    /**
     * Recursive sum of file lengths; a missing path or unreadable directory adds 0.
     */
    static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) total += size(child);
        }
        return total;
    }

    /**
     * Latest modification time of any file below; directories' own timestamps are ignored, and a
     * tree with no files gives 0.
     */
    static long newest(File file) {
        if (file.isFile()) return file.lastModified();
        long latest = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) latest = Math.max(latest, newest(child));
        }
        return latest;
    }

    static String formatSize(long bytes) {
        // From 1 MiB upward it shows one decimal of MiB, so 1572864 gives '1.5 MB'. Below that it
        // rounds to whole KiB, so 1536 gives '2 KB'.
        if (bytes >= 1 << 20) {
            return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
        }
        return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
    }

    // ---- DLC management: a package's install name is the filename's
    //      first 42 characters. ------

    /** One DLC in the shelf. */
    static class Dlc {
        /**
         * Package file inside dlc/ or one of its subfolders.
         */
        File file;
        /**
         * Whether installedDir existed as a directory when the shelf was scanned.
         */
        boolean installed;
    }

    static String installName(File file) {
        String name = file.getName();
        // A 50-character name keeps characters 0 to 41.
        return name.length() > 42 ? name.substring(0, 42) : name;
    }

    /**
     * Resolves to wwe12/0000000000000000/<TITLE>/00000002/<install name>; collect tests this path
     * and removeDlc deletes it.
     */
    static File installedDir(Context context, File file) {
        return new File(userData(context), "0000000000000000/" + TITLE
                + "/00000002/" + installName(file));
    }

    /**
     * Recurses through dlc/ and its subfolders; a missing dlc/ gives an empty list.
     */
    static List<Dlc> listDlc(Context context) {
        List<Dlc> out = new ArrayList<>();
        collect(context, dlcDir(context), out);
        return out;
    }

    private static void collect(Context context, File dir, List<Dlc> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        // Sorting gives a stable shelf order, since listFiles returns entries in no fixed order.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(context, child, out);
                continue;
            }
            // Skips in-progress or failed copies, and files shorter than the header that
            // refusalReason requires.
            if (child.getName().endsWith(".part") || child.length() < 0x364) continue;
            // Only STFS content is DLC; anything else is skipped.
            try (FileInputStream in = new FileInputStream(child)) {
                byte[] magic = new byte[4];
                // Only four bytes are checked here, so a listed file's title and content type are
                // not re-verified.
                if (in.read(magic) != 4 || !isStfs(magic)) continue;
            } catch (IOException ignored) {
                continue;
            }
            Dlc dlc = new Dlc();
            dlc.file = child;
            dlc.installed = installedDir(context, child).isDirectory();
            out.add(dlc);
        }
    }

    /** Why these bytes cannot be one installable WWE12 DLC, or null. */
    static String refusalReason(byte[] head) {
        // Checks run from general to specific, and the first failing one names the reason.
        // Archives are tested before length, so even a tiny zip gets the unpack advice.
        if (head.length >= 4) {
            // Archive-format magics: a zip, a rar, a 7z.
            String magic = new String(head, 0, 4, StandardCharsets.ISO_8859_1);
            if (magic.startsWith("PK") || magic.equals("Rar!")
                    || magic.startsWith("7z")) {
                return "an archive (zip, rar or 7z): unpack it first";
            }
        }
        if (head.length < 0x364) {
            // Zero bytes means head read nothing at all; any other short length is a readable but
            // too-small file.
            return head.length == 0 ? "could not be opened" : "too small to be a package";
        }
        if (!isStfs(head)) return "not an Xbox 360 package (STFS)";
        if (!forWwe12(head)) {
            // %08X prints the 32-bit field as eight hex digits, so 0x1 shows as 00000001.
            return String.format("a package of another game (title %08X)", be32(head, 0x360));
        }
        // Only content type 2 is accepted; the -1 case cannot occur here because the length was
        // checked above.
        if (contentType(head) != 2) {
            return String.format("not a DLC (content type %08X)", contentType(head));
        }
        return null;
    }

    static class Pick {
        Uri uri;
        String name;
        String why;      // null: importable
        boolean exists;  // a DLC with this name is already in the shelf
    }

    /** Vet every picked uri up front, before a single byte is copied. */
    static List<Pick> checkDlc(Context context, List<Uri> uris) {
        List<Pick> out = new ArrayList<>();
        for (Uri uri : uris) {
            Pick pick = new Pick();
            pick.uri = uri;
            pick.name = safeName(displayName(context, uri));
            try {
                // 0x364 bytes cover every field refusalReason inspects, so no pick is copied
                // before it is vetted.
                pick.why = refusalReason(head(context, uri, 0x364));
            } catch (IOException e) {
                pick.why = "could not be opened";
            }
            // The shelf lookup is done only for importable picks, against the sanitized name at
            // the top level of dlc/.
            pick.exists = pick.why == null && new File(dlcDir(context), pick.name).exists();
            out.add(pick);
        }
        return out;
    }

    /** Copy the importable picks into dlc/, returning a summary for the
     *  result dialog (refusal reasons included, capped at {@code evidence}). */
    static String addDlc(Context context, List<Pick> picks, boolean replaceExisting,
                         int evidence, Progress progress) {
        // With evidence 2 and three refused picks, two reason lines are listed but the summary
        // says '3 refused'. Existing picks skipped without replaceExisting are not mentioned,
        // while every copy failure gets its own line.
        int added = 0, refused = 0;
        StringBuilder blocked = new StringBuilder();
        for (Pick pick : picks) {
            if (pick.why != null) {
                refused++;
                if (refused <= evidence) {
                    blocked.append('\n').append(pick.name).append(": ").append(pick.why);
                }
                continue;
            }
            if (pick.exists && !replaceExisting) continue;
            try {
                copy(context, pick.uri, new File(dlcDir(context), pick.name),
                        progress, pick.name);
                added++;
            } catch (IOException ignored) {
                blocked.append('\n').append(pick.name).append(": copy failed");
            }
        }
        // With nothing added the counts are dropped, and only the collected lines follow.
        if (added == 0) {
            return "No DLC added." + blocked;
        }
        return added + " added, " + refused + " refused"
                + ". They are installed the next time you start the game." + blocked;
    }

    /** Uninstall and delete. */
    static void removeDlc(Context context, Dlc dlc) {
        // The install name is taken from dlc.file before the package is deleted. The result of
        // each delete is ignored, and the Dlc object is not updated.
        String packageName = installName(dlc.file);
        deleteTree(installedDir(context, dlc.file));
        new File(userData(context),
                "0000000000000000/" + TITLE + "/Headers/00000002/" + packageName + ".header")
                .delete();
        dlc.file.delete();
    }
}
