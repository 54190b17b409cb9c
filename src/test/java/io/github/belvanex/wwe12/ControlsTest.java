package io.github.belvanex.wwe12;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static io.github.belvanex.wwe12.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    static void connectPad() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
            .addInputDevice(new InputDevice.Builder().setId(7).setName("Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD).build());
    }

    static TouchControls controls(android.app.Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof TouchControls) return (TouchControls) content.getChildAt(i);
        return null;
    }

    static TouchControls.Control control(TouchControls t, String name) {
        for (TouchControls.Control c : t.controls) if (c.name.equals(name)) return c;
        return null;
    }

    /** Sends a touch event with fingers 0..n-1 at the given points; the last one acts. */
    static void touch(View v, int action, float[]... at) {
        int n = at.length;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] xy = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            xy[i] = new MotionEvent.PointerCoords();
            xy[i].x = at[i][0];
            xy[i].y = at[i][1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
            action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, p, xy, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static float[] at(TouchControls t, String name, float dx, float dy) {
        TouchControls.Control c = control(t, name);
        return new float[] {c.x * t.getWidth() + dx * t.radiusPx(c), c.y * t.getHeight() + dy * t.radiusPx(c)};
    }

    static Vibrator vibrator() {
        return RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
    }

    @Test public void touchesReachThePadWithDeadZoneAndSensitivity() throws Exception {
        gameFolder(true);
        prefs().edit().putInt("touch_opacity", 70).putInt("touch_size", 85)
            .putInt("touch_deadzone", 20).putInt("touch_sens", 130).commit();
        TouchControls t = controls(GameTest.play().get());
        assertEquals(View.VISIBLE, t.getVisibility());
        assertEquals(70, t.opacity);
        assertEquals(85 * 64 / 100f, t.radiusPx(control(t, "LS")), 0.01);
        touch(t, MotionEvent.ACTION_DOWN, at(t, "A", 0, 0));
        assertEquals(TouchControls.A, t.buttons);
        assertEquals(20, shadowOf(vibrator()).getMilliseconds());
        float[] a = at(t, "A", 0.2f, 0);
        touch(t, MotionEvent.ACTION_POINTER_DOWN, a, at(t, "LS", 0.1f, 0));
        assertArrayEquals(new float[4], t.axes, 0f); // inside the dead zone
        touch(t, MotionEvent.ACTION_MOVE, a, at(t, "LS", 0.5f, 0));
        assertEquals((0.5f - 0.2f) / 0.8f * 1.3f, t.axes[0], 1e-4);
        touch(t, MotionEvent.ACTION_MOVE, a, at(t, "LS", 0, -2));
        assertArrayEquals(new float[] {0, 1, 0, 0}, t.axes, 1e-4f); // up, clamped to 1
        assertEquals(TouchControls.A, t.buttons);
        touch(t, MotionEvent.ACTION_POINTER_UP, a, at(t, "LS", 0, -2));
        assertArrayEquals(new float[4], t.axes, 0f);
        touch(t, MotionEvent.ACTION_MOVE, at(t, "A", 3, 0)); // slid off
        assertEquals(0, t.buttons);
    }

    @Test public void controlsHideWhileAGamepadIsConnected() throws Exception {
        gameFolder(true);
        ActivityController<WWE12Activity> c = GameTest.play();
        WWE12Activity g = c.get();
        RunState.mark(g, "ok");
        // A pad connected mid-game comes with a configuration change: the game screen stays.
        connectPad();
        Configuration pad = new Configuration(g.getResources().getConfiguration());
        pad.keyboard = Configuration.KEYBOARD_QWERTY;
        pad.navigation = Configuration.NAVIGATION_DPAD;
        c.configurationChange(pad);
        controls(g).onInputDeviceAdded(7);
        assertSame(g, c.get());
        assertEquals(View.GONE, controls(g).getVisibility());
        assertEquals("ok", RunState.take(g));
        assertEquals(1, GameTest.logged("SDL").split("would start main").length - 1);
        TouchControls t = controls(GameTest.play().get());
        assertEquals(View.GONE, t.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).removeInputDevice(7);
        t.onInputDeviceRemoved(7);
        assertEquals(View.VISIBLE, t.getVisibility());
        connectPad();
        prefs().edit().putBoolean("touch_always", true).commit();
        t.onInputDeviceAdded(7);
        assertEquals(View.VISIBLE, t.getVisibility());
        prefs().edit().putBoolean("touch_controls", false).commit();
        assertNull(controls(GameTest.play().get()));
    }

    @Test public void editedLayoutIsUsedByTheGame() throws Exception {
        gameFolder(true);
        LauncherActivity l = launcher().get();
        l.showPage("CONTROLS");
        click(l, "EDIT BUTTON LAYOUT");
        Intent edit = shadowOf(l).getNextStartedActivity();
        LayoutEditorActivity e = Robolectric.buildActivity(LayoutEditorActivity.class, edit).setup().get();
        TouchControls t = e.controls;
        float[] from = at(t, "A", 0, 0);
        touch(t, MotionEvent.ACTION_DOWN, from);
        touch(t, MotionEvent.ACTION_MOVE, new float[] {from[0] - 60, from[1] - 50});
        touch(t, MotionEvent.ACTION_UP, new float[] {from[0] - 60, from[1] - 50});
        assertEquals(0, t.buttons); // edit mode: nothing reaches the game
        float x = control(t, "A").x, y = control(t, "A").y;
        click(e, "BIGGER");
        click(e, "DELETE");
        assertNotNull(control(t, "A")); // the pad's own controls stay
        click(e, "ADD");
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(4);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(control(t, "LT+A"));
        click(e, "SAVE");
        assertTrue(e.isFinishing());
        // Leaving without SAVE keeps the saved layout.
        ActivityController<LayoutEditorActivity> other = Robolectric.buildActivity(LayoutEditorActivity.class).setup();
        click(other.get(), "RESET");
        other.get().finish();

        TouchControls game = controls(GameTest.play().get());
        assertEquals(x, control(game, "A").x, 1e-6);
        assertEquals(y, control(game, "A").y, 1e-6);
        assertEquals(1.15f, control(game, "A").scale, 1e-6);
        touch(game, MotionEvent.ACTION_DOWN, at(game, "LT+A", 0, 0));
        assertEquals(TouchControls.LT | TouchControls.A, game.buttons);
        // The custom button is deleted in the editor.
        e = Robolectric.buildActivity(LayoutEditorActivity.class).setup().get();
        touch(e.controls, MotionEvent.ACTION_DOWN, at(e.controls, "LT+A", 0, 0));
        click(e, "DELETE");
        assertNull(control(e.controls, "LT+A"));
    }

    @Test public void rumbleFollowsTheSwitchAndStrength() throws Exception {
        gameFolder(true);
        prefs().edit().putBoolean("touch_rumble", false).commit();
        GameTest.play();
        TouchControls.rumble(1, 300);
        assertFalse(shadowOf(vibrator()).isVibrating());
        prefs().edit().putBoolean("touch_rumble", true).putInt("touch_vib_strength", 50).commit();
        TouchControls.rumble(1, 300);
        assertEquals(300, shadowOf(vibrator()).getMilliseconds());
        assertTrue(shadowOf(vibrator()).isVibrating());
    }
}
