/*
 * Warns the user with a long toast when the platform's thermal status reaches severe, and uses
 * stronger wording at critical. The listener runs on the activity's main executor and adds the
 * latest battery reading from TempMonitor.lastTenths when one exists. lastWarning spaces warnings
 * at least two minutes apart. Call stop to remove the listener.
 */
package io.github.belvanex.wwe12;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.widget.Toast;

/**
 * Warns the user when Android's thermal service reports this phone is hot.
 * Throttled to at most one warning every two minutes.
 */
class ThermalWatch implements PowerManager.OnThermalStatusChangedListener {
    /**
     * Starts at 0, so the first severe callback always passes the two-minute check because the
     * wall-clock time is far above 120000 ms.
     */
    long lastWarning;
    final Activity activity;
    final PowerManager power;

    ThermalWatch(Activity act) {
        activity = act;
        power = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
        if (power != null) power.addThermalStatusListener(act.getMainExecutor(), this);
    }

    void stop() { if (power != null) power.removeThermalStatusListener(this); }

    @Override public void onThermalStatusChanged(int status) {
        if (status < PowerManager.THERMAL_STATUS_SEVERE) return;
        long now = System.currentTimeMillis();
        if (now - lastWarning < 120_000) return;
        lastWarning = now;

        int tenths = TempMonitor.lastTenths;
        // -1000 means no reading, which gives an empty suffix. A reading of 423 tenths becomes
        // 42.3f, which rounds to 42 and gives " (42C)".
        String temp = tenths > -1000 ? " (" + Math.round(tenths / 10f) + "C)" : "";
        String msg;
        if (status >= PowerManager.THERMAL_STATUS_CRITICAL)
            msg = "Phone too hot" + temp + ": stop playing for a while.";
        else
            msg = "Phone hot" + temp + ": Android slows the game. Pause, "
                + "or lower the graphics.";
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
