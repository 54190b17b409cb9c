/*
 * Stand-in for SDL's Android activity (org.libsdl.app.SDLActivity), the host of the native game,
 * which cannot be had here. It loads nothing that is here: it shows a black screen, tries the
 * libraries it is handed, and logs the main function and the arguments it would start.
 */
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

public class SDLActivity extends Activity {
    static final String TAG = "SDL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                Log.w(TAG, "library " + lib + " is absent here");
            }
        }
        Log.i(TAG, "would start " + getMainFunction() + " with "
            + Arrays.toString(getArguments()));
    }

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    protected String[] getArguments() {
        return new String[0];
    }
}
