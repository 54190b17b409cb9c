/*
 * Shows each Updater install progress message in the status view and re-enables the install button
 * when a step reports an error, so the tap that disabled it can be repeated.
 */
package io.github.belvanex.wwe12;

import android.widget.Button;
import android.widget.TextView;

class InstallProgressListener implements Updater.Progress {
    final TextView status;

    final Button go;

    final InstallClickListener owner;

    InstallProgressListener(final InstallClickListener owner, final TextView status, final Button go) {
        this.status = status;
        this.go = go;
        this.owner = owner;
    }
    @Override
    public void progress(final String msg, final boolean done, final boolean error) {
        status.setText(msg);
        if (error) go.setEnabled(true);
    }
}
