package io.github.belvanex.wwe12;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery temperature and publishes it to the native library.
 * Needs no permission.
 */
class TempMonitor extends BroadcastReceiver {
    /** Latest reading in tenths of a degree C; -1000 if none yet. */
    static volatile int lastTenths = -1000;

    final Context context;

    TempMonitor(Context ctx) {
        context = ctx;
        // Registering a receiver for the sticky battery action returns the
        // current status synchronously -> get an initial sample immediately.
        Intent sticky = ctx.registerReceiver(this,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A null return means no sticky status exists yet; the first live broadcast then supplies
        // the reading.
        if (sticky != null) onReceive(ctx, sticky);
    }

    void stop() {
        // unregisterReceiver throws if this receiver is not registered, so a repeated stop() is
        // swallowed here.
        try { context.unregisterReceiver(this); } catch (Exception ignored) {}
        // Resets to the -1000 "none" value, so ThermalWatch leaves the temperature out of its
        // text.
        publish(-1000);
    }

    @Override public void onReceive(Context c, Intent intent) {
        int t = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        // Integer.MIN_VALUE means the extra was absent. Readings must lie strictly between -50.0
        // and 150.0 C, so 387 passes as 38.7 C.
        if (t == Integer.MIN_VALUE || t <= -500 || t >= 1500) return; // bogus sample
        publish(t);
    }

    static void publish(int tenths) {
        // Set before the native call, so the Java-side value stays current even when the call
        // fails.
        lastTenths = tenths;
        try { nativeSetTemp(tenths); } catch (UnsatisfiedLinkError ignored) {} // lib not loaded
    }

    // Pushes the reading into the native side.
    static native void nativeSetTemp(int tenthsDegC);
}
