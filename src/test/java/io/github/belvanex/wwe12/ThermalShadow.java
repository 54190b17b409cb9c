/*
 * Lets thermal listeners that come with an executor be registered under Robolectric: each one is
 * wrapped so that every status change is handed to its executor before reaching the listener.
 */
package io.github.belvanex.wwe12;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/** Robolectric's PowerManager takes thermal listeners only without an executor: this takes both. */
@Implements(PowerManager.class)
public class ThermalShadow extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener l) {
        // The wrapped listener goes to ShadowPowerManager's executor-free registration, which ends
        // up running the original on the given executor.
        addThermalStatusListener((PowerManager.OnThermalStatusChangedListener) status -> executor.execute(() -> l.onThermalStatusChanged(status)));
    }
}
