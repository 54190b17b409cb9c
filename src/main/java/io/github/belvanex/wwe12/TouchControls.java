package io.github.belvanex.wwe12;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.input.InputManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The pad on the screen, over the game: sticks, D-pad, face buttons, shoulders, BACK and START,
 * and the player's own buttons from the layout editor. In edit mode a touch moves a control.
 */
class TouchControls extends View implements InputManager.InputDeviceListener {
    // Pad buttons, as the game's runtime reads them.
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, START = 16, BACK = 32,
        LB = 256, RB = 512, A = 4096, B = 8192, X = 16384, Y = 32768, LT = 65536, RT = 131072;
    /** The buttons a custom button can hold, in the order the editor offers them. */
    static final String[] NAMES = {"LT", "RT", "LB", "RB", "A", "B", "X", "Y",
        "UP", "DOWN", "LEFT", "RIGHT", "BACK", "START"};
    static final int[] BITS = {LT, RT, LB, RB, A, B, X, Y, UP, DOWN, LEFT, RIGHT, BACK, START};

    /** The view the game's rumble reaches. */
    static TouchControls current;

    static class Control {
        String name;
        int bits;          // 0 for a stick
        boolean custom;
        float x, y;        // centre, as a fraction of the view's width and height
        float radius;      // dp at 100 %
        float scale = 1;   // the editor's resize
        int pointer = -1;  // the finger on it
        float ax, ay;      // a stick's axes

        Control(String name, int bits, float x, float y, float radius) {
            this.name = name;
            this.bits = bits;
            this.x = x;
            this.y = y;
            this.radius = radius;
        }
    }

    final SharedPreferences prefs;
    final int opacity, size;
    final List<Control> controls = new ArrayList<>();
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), label = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** State sent to the game: buttons, and left x, left y, right x, right y (up is positive). */
    int buttons;
    final float[] axes = new float[4];
    boolean editing;
    Control selected;
    float grabX, grabY;

    TouchControls(Context context, int opacity, int size) {
        super(context);
        this.opacity = opacity;
        this.size = size;
        prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTypeface(Ui.HEADING);
        load(prefs.getString("touch_layout", null));
        current = this;
    }

    static List<Control> defaults() {
        List<Control> c = new ArrayList<>();
        c.add(new Control("LS", 0, 0.13f, 0.62f, 64));
        c.add(new Control("RS", 0, 0.70f, 0.80f, 50));
        c.add(new Control("UP", UP, 0.30f, 0.68f, 24));
        c.add(new Control("DOWN", DOWN, 0.30f, 0.90f, 24));
        c.add(new Control("LEFT", LEFT, 0.25f, 0.79f, 24));
        c.add(new Control("RIGHT", RIGHT, 0.35f, 0.79f, 24));
        c.add(new Control("A", A, 0.88f, 0.78f, 30));
        c.add(new Control("B", B, 0.95f, 0.62f, 30));
        c.add(new Control("X", X, 0.81f, 0.62f, 30));
        c.add(new Control("Y", Y, 0.88f, 0.46f, 30));
        c.add(new Control("LB", LB, 0.09f, 0.27f, 30));
        c.add(new Control("RB", RB, 0.91f, 0.27f, 30));
        c.add(new Control("LT", LT, 0.09f, 0.10f, 30));
        c.add(new Control("RT", RT, 0.91f, 0.10f, 30));
        c.add(new Control("BACK", BACK, 0.43f, 0.08f, 24));
        c.add(new Control("START", START, 0.57f, 0.08f, 24));
        return c;
    }

    /** The defaults, with the places, sizes and custom buttons of a saved layout. */
    void load(String layout) {
        controls.clear();
        controls.addAll(defaults());
        if (layout == null) return;
        try {
            JSONArray saved = new JSONArray(layout);
            for (int i = 0; i < saved.length(); i++) {
                JSONObject o = saved.getJSONObject(i);
                Control c = null;
                if (o.optBoolean("custom")) {
                    c = new Control(o.getString("name"), o.getInt("bits"), 0, 0, 30);
                    c.custom = true;
                    controls.add(c);
                } else for (Control d : controls) if (d.name.equals(o.getString("name"))) c = d;
                if (c == null) continue;
                c.x = (float) o.getDouble("x");
                c.y = (float) o.getDouble("y");
                c.scale = (float) o.getDouble("scale");
            }
        } catch (Exception e) {
            android.util.Log.w(WWE12Activity.TAG, "bad button layout", e);
        }
    }

    String layout() {
        JSONArray out = new JSONArray();
        try {
            for (Control c : controls) {
                JSONObject o = new JSONObject().put("name", c.name).put("x", c.x)
                    .put("y", c.y).put("scale", c.scale);
                if (c.custom) o.put("custom", true).put("bits", c.bits);
                out.put(o);
            }
        } catch (Exception e) { /* numbers always fit */ }
        return out.toString();
    }

    float radiusPx(Control c) {
        return Ui.dp(getContext(), c.radius) * size / 100f * c.scale;
    }

    Control at(float px, float py) {
        Control best = null;
        double bestD = Double.MAX_VALUE;
        for (Control c : controls) {
            double d = Math.hypot(px - c.x * getWidth(), py - c.y * getHeight());
            if (d <= radiusPx(c) && d < bestD) { best = c; bestD = d; }
        }
        return best;
    }

    @Override protected void onDraw(Canvas canvas) {
        int alpha = opacity * 255 / 100;
        for (Control c : controls) {
            float cx = c.x * getWidth(), cy = c.y * getHeight(), r = radiusPx(c);
            boolean down = c.pointer >= 0;
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(down ? Ui.YELLOW : c.custom ? Ui.YELLOW_DIM : Ui.SURFACE2);
            fill.setAlpha(alpha);
            canvas.drawCircle(cx, cy, r, fill);
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(Ui.dp(getContext(), c == selected ? 3 : 1.5f));
            fill.setColor(c == selected ? Ui.GREEN : Ui.LINE);
            fill.setAlpha(c == selected ? 255 : alpha);
            canvas.drawCircle(cx, cy, r, fill);
            if (c.bits == 0) {
                // The knob follows the axes.
                fill.setStyle(Paint.Style.FILL);
                fill.setColor(Ui.SOFT);
                fill.setAlpha(alpha);
                canvas.drawCircle(cx + c.ax * r, cy - c.ay * r, r * 0.45f, fill);
            }
            label.setColor(down ? Color.BLACK : Ui.TEXT);
            label.setAlpha(Math.max(alpha, 160));
            label.setTextSize(Math.max(r * 0.5f, Ui.dp(getContext(), 10)));
            canvas.drawText(c.name, cx, cy + label.getTextSize() / 3, label);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked(), index = e.getActionIndex();
        if (editing) return edit(e, action);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Control c = at(e.getX(index), e.getY(index));
                if (c != null && c.pointer < 0) {
                    c.pointer = e.getPointerId(index);
                    if (c.bits == 0) moveStick(c, e.getX(index), e.getY(index));
                    else buzz("touch_haptics", 20, 0.5f);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) for (Control c : controls) {
                    if (c.pointer != e.getPointerId(i)) continue;
                    if (c.bits == 0) moveStick(c, e.getX(i), e.getY(i));
                    else if (Math.hypot(e.getX(i) - c.x * getWidth(), e.getY(i) - c.y * getHeight())
                            > radiusPx(c)) c.pointer = -1; // slid off
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                for (Control c : controls) {
                    if (action != MotionEvent.ACTION_CANCEL && c.pointer != e.getPointerId(index)) continue;
                    c.pointer = -1;
                    c.ax = c.ay = 0;
                }
                break;
            default:
                return true;
        }
        update();
        return true;
    }

    void moveStick(Control c, float px, float py) {
        float[] a = stick(px - c.x * getWidth(), c.y * getHeight() - py, radiusPx(c),
            prefs.getInt("touch_deadzone", 10), prefs.getInt("touch_sens", 100));
        c.ax = a[0];
        c.ay = a[1];
    }

    /** A stick's axes from the finger's offset (up is positive), its radius, dead zone and sensitivity. */
    static float[] stick(float dx, float dy, float radius, int deadzone, int sens) {
        float dist = (float) Math.hypot(dx, dy);
        if (dist == 0) return new float[2];
        float m = Math.min(1f, dist / radius), dz = deadzone / 100f;
        m = m <= dz ? 0 : (m - dz) / (1 - dz);
        m = Math.min(1f, m * sens / 100f);
        return new float[] {dx / dist * m, dy / dist * m};
    }

    /** Gathers the pad's state from the controls and sends it when it changed. */
    void update() {
        int b = 0;
        float[] a = new float[4];
        for (Control c : controls) {
            if (c.pointer < 0) continue;
            b |= c.bits;
            if (c.name.equals("LS")) { a[0] = c.ax; a[1] = c.ay; }
            if (c.name.equals("RS")) { a[2] = c.ax; a[3] = c.ay; }
        }
        invalidate();
        if (b == buttons && java.util.Arrays.equals(a, axes)) return;
        buttons = b;
        System.arraycopy(a, 0, axes, 0, 4);
        try {
            nativeSetPad(buttons, axes[0], axes[1], axes[2], axes[3]);
        } catch (UnsatisfiedLinkError ignored) {} // lib not loaded
    }

    /** Edit mode: a touch selects a control and drags it. */
    boolean edit(MotionEvent e, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            selected = at(e.getX(), e.getY());
            if (selected != null) {
                grabX = e.getX() - selected.x * getWidth();
                grabY = e.getY() - selected.y * getHeight();
            }
        } else if (action == MotionEvent.ACTION_MOVE && selected != null && getWidth() > 0) {
            selected.x = Math.max(0, Math.min(1, (e.getX() - grabX) / getWidth()));
            selected.y = Math.max(0, Math.min(1, (e.getY() - grabY) / getHeight()));
        }
        invalidate();
        return true;
    }

    /** A vibration scaled by "touch_vib_strength", when the switch {@code key} is on. */
    void buzz(String key, int ms, float strength) {
        if (!prefs.getBoolean(key, true)) return;
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        int amp = Math.round(255 * strength * prefs.getInt("touch_vib_strength", 100) / 100f);
        if (v != null && amp > 0) v.vibrate(VibrationEffect.createOneShot(ms, Math.min(255, amp)));
    }

    /** Called by the game's native side: rumble at strength 0..1 for a while. */
    static void rumble(float strength, int ms) {
        TouchControls t = current;
        if (t != null && ms > 0) t.buzz("touch_rumble", ms, strength);
    }

    /** The first connected input device that is a real gamepad or joystick; null when none. */
    static String realControllerName() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            if (d.supportsSource(InputDevice.SOURCE_GAMEPAD)
                    || d.supportsSource(InputDevice.SOURCE_JOYSTICK)) return d.getName();
        }
        return null;
    }

    /** Hidden while a real controller is connected, unless "touch_always". */
    void showOrHide() {
        boolean hide = !editing && !prefs.getBoolean("touch_always", false)
            && realControllerName() != null;
        setVisibility(hide ? GONE : VISIBLE);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        InputManager im = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (im != null) im.registerInputDeviceListener(this, null);
        showOrHide();
    }

    @Override protected void onDetachedFromWindow() {
        InputManager im = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
        if (im != null) im.unregisterInputDeviceListener(this);
        if (current == this) current = null;
        super.onDetachedFromWindow();
    }

    @Override public void onInputDeviceAdded(int id) { showOrHide(); }
    @Override public void onInputDeviceRemoved(int id) { showOrHide(); }
    @Override public void onInputDeviceChanged(int id) { showOrHide(); }

    // Pushes the pad's state into the native side.
    static native void nativeSetPad(int buttons, float lx, float ly, float rx, float ry);
}
