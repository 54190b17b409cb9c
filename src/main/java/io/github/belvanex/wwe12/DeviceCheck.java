package io.github.belvanex.wwe12;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** What this phone has against what the game needs: blockers, warnings and a summary line. */
final class DeviceCheck {
    static final long GB = 1024L * 1024 * 1024;
    /** Where the cores' cpufreq folders are. */
    static File cpuDir = new File("/sys/devices/system/cpu");

    final List<String> blockers = new ArrayList<>();
    final List<String> warnings = new ArrayList<>();
    final String summary;

    DeviceCheck(Context context, File root) {
        long ram = totalRam(context);
        int mhz = fastestCoreMhz();
        long free = root != null ? root.getUsableSpace() : 0;
        if (LauncherActivity.cpuTooOld())
            blockers.add("The processor lacks the ARMv8.2 atomics that the game needs.");
        // The same limits as the first-run graphics tiers; 0 means the figure is unknown.
        long ramGb = Math.round(ram / (double) GB);
        if (ramGb > 0 && ramGb <= 4)
            warnings.add("Only " + ramGb + " GB of RAM: the game may close in big matches.");
        if (mhz > 0 && mhz < 2000)
            warnings.add("Slow processor (" + mhz + " MHz): expect a low frame rate.");
        if (free > 0 && free < 2 * GB)
            warnings.add("Less than 2 GB free for the game files ("
                + GameFiles.formatSize(free) + " free).");
        summary = String.format(Locale.US, "RAM %s, fastest core %s, free space %s",
            ram > 0 ? ramGb + " GB" : "unknown",
            mhz > 0 ? mhz + " MHz" : "unknown",
            free > 0 ? String.format(Locale.US, "%.1f GB", free / (double) GB) : "unknown");
    }

    boolean ok() {
        return blockers.isEmpty() && warnings.isEmpty();
    }

    /** Total RAM in bytes; 0 when unknown. */
    static long totalRam(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 0;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return Math.max(0, info.totalMem);
    }

    /** The highest cpuinfo_max_freq of the cores, in MHz; 0 when unreadable. */
    static int fastestCoreMhz() {
        int best = 0;
        File[] cores = cpuDir.listFiles();
        if (cores != null) for (File core : cores) {
            if (!core.getName().matches("cpu\\d+")) continue;
            try (BufferedReader r = new BufferedReader(
                    new FileReader(new File(core, "cpufreq/cpuinfo_max_freq")))) {
                best = Math.max(best, (int) (Long.parseLong(r.readLine().trim()) / 1000));
            } catch (Exception e) { /* this core does not say */ }
        }
        return best;
    }
}
