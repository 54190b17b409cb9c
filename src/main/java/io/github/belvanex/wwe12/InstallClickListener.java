/*
 * Handles the tap on an update's install button. Without permission to install packages, it sends
 * the user to the system screen that grants it for this app and stops. Otherwise it disables the
 * button and hands the release to Updater.install, with an InstallProgressListener that writes
 * progress into the status view.
 */
package io.github.belvanex.wwe12;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

class InstallClickListener implements View.OnClickListener {
    final Button go;

    final Updater.Release release;

    final TextView status;

    final LauncherActivity activity;

    InstallClickListener(final LauncherActivity activity, final Button go, final Updater.Release release, final TextView status) {
        this.go = go;
        this.release = release;
        this.status = status;
        this.activity = activity;
    }
    @Override
    public void onClick(final View v) {
        if (!activity.getPackageManager()
                .canRequestPackageInstalls()) {
            Toast.makeText(activity,
                    "Allow \"Install unknown apps\" for WWE '12 PC, then come back and tap again.",
                    Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        // Disabled before the install starts so a second tap cannot start another one;
        // InstallProgressListener turns it back on only after an error.
        go.setEnabled(false);
        Updater.install(activity, release, new InstallProgressListener(this, status, go));
    }
}
