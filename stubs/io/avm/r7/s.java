/*
 * Stand-in for the vendor's update-check SDK (io.avm.r7.s), which cannot be had here: no vendor
 * update service is present, so the check logs that and returns.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public class s {
    public static void g(Activity activity) {
        Log.i("AV-PORT-135224", "no vendor update service is present");
    }
}
