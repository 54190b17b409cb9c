/*
 * Builds the app's dark, yellow-accented widgets in code. It holds a palette and two typefaces,
 * factories for styled text, buttons, switch rows, spinners and cards, and custom drawables for
 * stripes, a slanted bar and a spinner arrow. panel appends an optional heading row and a Card to
 * a caller's column, then returns the Card so rows can be added; Card spaces those rows itself.
 * Loading is a full overlay with a title, an animated LoadingBar and tips that cycle on the main
 * looper until dismiss fades it out and removes it. Pixel sizes go through dp so they scale with
 * screen density.
 */
package io.github.belvanex.wwe12;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

final class Ui {
  static final int
      BG = Color.rgb(10, 10, 11),
      SIDE = Color.rgb(15, 15, 16),
      SURFACE = Color.rgb(22, 22, 24),
      SURFACE2 = Color.rgb(36, 36, 39),
      LINE = Color.rgb(58, 58, 63),
      YELLOW = Color.rgb(240, 191, 61),
      YELLOW_DIM = Color.rgb(150, 118, 34),
      TEXT = Color.rgb(243, 241, 236),
      SOFT = Color.rgb(196, 194, 188),
      MUTED = Color.rgb(150, 148, 142),
      RED = Color.rgb(224, 74, 70),
      ORANGE = Color.rgb(255, 176, 72),
      GREEN = Color.rgb(124, 204, 124);

  static final Typeface HEADING = Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC);
  static final Typeface BODY = Typeface.create("sans-serif", Typeface.NORMAL);

  private Ui() {}

  /**
   * Converts dp to whole pixels by adding 0.5 before truncating, which rounds the value. For
   * example, 10dp at density 2.75 gives 27.5 + 0.5 = 28.
   */
  static int dp(Context c, float v) {
    return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
  }

  static TextView text(Context c, String s, int sizeSp, int color, boolean heading) {
    TextView tv = new TextView(c);
    tv.setText(s);
    tv.setTextSize(sizeSp);
    // Stock white, light gray and gray map to the palette's TEXT, SOFT and MUTED, so callers can
    // pass framework colors. Any other color is used unchanged.
    tv.setTextColor(color == Color.WHITE ? TEXT : color == Color.LTGRAY ? SOFT
            : color == Color.GRAY ? MUTED : color);
    tv.setTypeface(heading ? HEADING : BODY);
    if (heading) tv.setLetterSpacing(0.02f);
    tv.setLineSpacing(0, 1.12f);
    return tv;
  }

  /**
   * A section card: optional heading with a yellow slanted end-cap bar and a
   * letterspaced title, followed by a flat card. Returns the card so callers
   * can add rows to it.
   */
  static LinearLayout panel(Context c, LinearLayout parent, String title) {
    // These params belong to the card. They get a top margin only when there is no heading,
    // because the heading row's own margins already separate the card from the card above.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    if (title != null) {
      LinearLayout head = new LinearLayout(c);
      head.setOrientation(LinearLayout.HORIZONTAL);
      head.setGravity(Gravity.CENTER_VERTICAL);
      View bar = new View(c);
      // Normal and pressed colors are the same, so the bar never changes on press. The 4dp skew
      // slants the right edge of the 8x16dp bar.
      bar.setBackground(new Slant(YELLOW, YELLOW, dp(c, 4)));
      head.addView(bar, new LinearLayout.LayoutParams(dp(c, 8), dp(c, 16)));
      TextView tv = text(c, title, 15, YELLOW, true);
      tv.setLetterSpacing(0.06f);
      tv.setPadding(dp(c, 8), 0, 0, 0);
      head.addView(tv);
      LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      hp.topMargin = dp(c, 18);
      hp.bottomMargin = dp(c, 8);
      // The heading is added before the card so it sits directly above the card in the parent
      // column.
      parent.addView(head, hp);
    } else {
      // No heading: 18dp gap below the previous card.
      lp.topMargin = dp(c, 18);
    }
    // Card's addView override gives the rows that callers add later a default gap.
    Card card = new Card(c);
    parent.addView(card, lp);
    return card;
  }

  /** Filled primary button vs outlined secondary button. */
  static Button button(Context c, String label, boolean primary) {
    // Disabling the button fades it to 45% alpha, and enabling it restores full opacity.
    Button b = new Button(c) {
      @Override public void setEnabled(boolean e) { super.setEnabled(e); setAlpha(e ? 1f : 0.45f); }
    };
    b.setText(label);
    b.setAllCaps(false);
    b.setTypeface(HEADING);
    b.setTextSize(primary ? 24f : 15f);
    b.setLetterSpacing(0.04f);
    b.setTextColor(primary ? Color.BLACK : TEXT);
    // Both the TextView minimum and the View minimum are set, so neither one lets the button
    // shrink below 60dp (primary) or 48dp.
    b.setMinHeight(dp(c, primary ? 60 : 48));
    b.setMinimumHeight(dp(c, primary ? 60 : 48));
    b.setPadding(dp(c, 14), 0, dp(c, 14), 0);
    GradientDrawable content = new GradientDrawable();
    content.setCornerRadius(dp(c, 9));
    if (primary) {
      content.setColor(YELLOW);
    } else {
      content.setColor(SURFACE2);
      content.setStroke(dp(c, 1), LINE);
    }
    // Rounded ripple mask; pressed/focused tint overlays the fill.
    GradientDrawable mask = new GradientDrawable();
    mask.setColor(Color.WHITE);
    mask.setCornerRadius(dp(c, 9));
    // The ripple is translucent black over the yellow primary fill and translucent yellow over the
    // dark secondary fill. The mask keeps the ripple inside the same 9dp rounded shape.
    b.setBackground(new RippleDrawable(
        ColorStateList.valueOf(primary ? Color.argb(80, 0, 0, 0) : Color.argb(100, 240, 191, 61)),
        content, mask));
    b.setStateListAnimator(null); // kill elevation animation
    return b;
  }

  /** Themed switch row; tapping anywhere (label or switch) toggles. */
  static View switchRow(Context c, String label, boolean checked,
                        CompoundButton.OnCheckedChangeListener l) {
    LinearLayout row = new LinearLayout(c);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(dp(c, 44));
    TextView tv = text(c, label, 14, TEXT, false);
    row.addView(tv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    Switch sw = new Switch(c);
    // ColorStateList uses the first row that matches. The empty second row matches any state, so
    // it must stay last: checked picks the first color, and anything else picks the second.
    int[][] st = {{android.R.attr.state_checked}, {}};
    sw.setThumbTintList(new ColorStateList(st, new int[] {YELLOW, Color.rgb(190, 190, 190)}));
    sw.setTrackTintList(new ColorStateList(st, new int[] {Color.argb(130, 240, 191, 61),
                                                          Color.rgb(72, 72, 77)}));
    sw.setChecked(checked);
    sw.setOnCheckedChangeListener(l);
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    sp.leftMargin = dp(c, 10);
    row.addView(sw, sp);
    // Tapping the row toggles the switch, which fires listener l just as a direct tap on the
    // switch does.
    row.setOnClickListener(v -> sw.toggle());
    return row;
  }

  /** Themed spinner. */
  static Spinner spinner(Context c, String[] items) {
    Spinner sp = new Spinner(c);
    sp.setBackground(box(c, SURFACE2));
    sp.setPopupBackgroundDrawable(box(c, SURFACE2));
    sp.setPadding(dp(c, 12), 0, dp(c, 10), 0);
    ArrayAdapter<String> ad = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item,
                                                       items) {
      // Styles the closed spinner's visible item and puts an 11dp yellow arrow on its right.
      // getDropDownView styles the popup rows separately.
      @Override public View getView(int p, View cv, ViewGroup pr) {
        TextView tv = (TextView) super.getView(p, cv, pr);
        tv.setTextColor(TEXT);
        tv.setTextSize(15f);
        tv.setTypeface(BODY);
        tv.setPadding(0, dp(c, 11), 0, dp(c, 11));
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null, new Arrow(dp(c, 11)), null);
        return tv;
      }
      @Override public View getDropDownView(int p, View cv, ViewGroup pr) {
        TextView tv = (TextView) super.getDropDownView(p, cv, pr);
        tv.setTextColor(TEXT);
        tv.setTextSize(15f);
        tv.setTypeface(BODY);
        tv.setBackgroundColor(SURFACE2);
        tv.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        return tv;
      }
    };
    ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sp.setAdapter(ad);
    return sp;
  }

  /**
   * Rounded, 1dp outlined fill shared by the spinner's field and its popup.
   */
  static GradientDrawable box(Context c, int fill) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(c, 9));
    d.setStroke(dp(c, 1), LINE);
    return d;
  }

  /**
   * Same card fill as Card, but with a thicker 2dp outline in the caller's color and a 10dp
   * radius.
   */
  static GradientDrawable alert(Context c, int strokeColor) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(SURFACE);
    d.setCornerRadius(dp(c, 10));
    d.setStroke(dp(c, 2), strokeColor);
    return d;
  }

  /** Plain view filled with static caution stripes. */
  static View stripe(Context c, int size) {
    View v = new View(c);
    // Stripe width is 1.4 times size in dp. For example, size 10 gives 14dp stripes repeating
    // every 28dp.
    v.setBackground(new Stripes(dp(c, size * 1.4f)));
    return v;
  }

  /** Dark field with sliding caution stripes. */
  static class LoadingBar extends View {
    final Stripes stripes;
    final Path clip = new Path();
    final RectF rect = new RectF();
    ValueAnimator anim;
    final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    final float step;

    LoadingBar(Context c) {
      super(c);
      stripes = new Stripes(dp(c, 11));
      // Equals the Stripes period (2 x 11dp). Animating the phase from 0 to step and then wrapping
      // gives a seamless loop, because a shift of one whole period draws the same image.
      step = dp(c, 22); // one stripe period
      border.setStyle(Paint.Style.STROKE);
      border.setStrokeWidth(dp(c, 1.5f));
      border.setColor(YELLOW_DIM);
    }

    @Override protected void onDraw(Canvas canvas) {
      // A radius of half the height gives pill-shaped ends.
      float r = getHeight() / 2f;
      rect.set(0, 0, getWidth(), getHeight());
      clip.reset();
      clip.addRoundRect(rect, r, r, Path.Direction.CW);
      canvas.save();
      canvas.clipPath(clip);
      stripes.setBounds(0, 0, getWidth(), getHeight());
      stripes.draw(canvas);
      canvas.restore();
      // The stroke is centred on the path, so insetting by half its width keeps the whole border
      // inside the view. For example, a 1.5dp stroke is inset 0.75dp.
      rect.inset(border.getStrokeWidth() / 2f, border.getStrokeWidth() / 2f);
      canvas.drawRoundRect(rect, r, r, border);
    }

    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // The animator is created on attach and cancelled on detach, so it runs only while the view
      // is in a window. Each attach makes a fresh animator.
      anim = ValueAnimator.ofFloat(0f, 1f);
      anim.setDuration(900);
      anim.setRepeatCount(ValueAnimator.INFINITE);
      anim.setInterpolator(new LinearInterpolator());
      anim.addUpdateListener(a -> {
        stripes.setPhase((Float) a.getAnimatedValue() * step);
        invalidate();
      });
      anim.start();
    }

    @Override protected void onDetachedFromWindow() {
      if (anim != null) anim.cancel();
      super.onDetachedFromWindow();
    }
  }

  /** Full-viewport loading screen with rotating tips. */
  static class Loading extends FrameLayout {
    /**
     * Must be non-null, because the constructor and rotate both read tips.length.
     */
    String[] tips;
    int index;
    TextView tip;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable rotate = new Runnable() {
      @Override public void run() {
        // Stops for good once the overlay is dismissing or detached, or when there are fewer than
        // two tips. Otherwise it fades the tip out over 200ms, swaps the text when the fade ends,
        // fades it back in, and reposts itself every 4500ms.
        if (dismissing || !isAttachedToWindow() || tips.length < 2) return;
        // Wraps around; with three tips the index goes 0, 1, 2, 0.
        index = (index + 1) % tips.length;
        tip.animate().alpha(0f).setDuration(200).withEndAction(() -> {
          tip.setText(tips[index]);
          tip.animate().alpha(1f).setDuration(200).start();
        }).start();
        handler.postDelayed(this, 4500);
      }
    };
    boolean dismissing;

    Loading(Context c, String title, String[] tips) {
      super(c);
      this.tips = tips;
      setBackgroundColor(Color.argb(250, 10, 10, 11));
      // Being clickable makes the overlay consume touches, so taps don't reach the views beneath
      // it.
      setClickable(true);
      LinearLayout col = new LinearLayout(c);
      col.setOrientation(LinearLayout.VERTICAL);
      col.setGravity(Gravity.CENTER_HORIZONTAL);
      col.setPadding(dp(c, 28), dp(c, 28), dp(c, 28), dp(c, 28));
      TextView brand = text(c, "WWE '12 PC", 15, MUTED, true);
      brand.setLetterSpacing(0.2f);
      col.addView(brand);
      TextView heading = text(c, title, 36, YELLOW, true);
      heading.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      hp.topMargin = dp(c, 6);
      col.addView(heading, hp);
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(c, 280), dp(c, 14));
      bp.topMargin = dp(c, 20);
      col.addView(new LoadingBar(c), bp);
      // An empty tips array shows an empty tip line.
      tip = text(c, tips.length > 0 ? tips[0] : "", 13, SOFT, false);
      tip.setGravity(Gravity.CENTER);
      tip.setMaxWidth(dp(c, 340));
      LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      tp.topMargin = dp(c, 24);
      col.addView(tip, tp);
      addView(col, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The constructor posts nothing, so rotation starts only here. Removing any pending rotate
     * first keeps repeated calls from running two chains at once.
     */
    void startTips() {
      handler.removeCallbacks(rotate);
      handler.postDelayed(rotate, 4500);
    }

    /**
     * Calling this again has no effect. The flag also stops rotate, the view fades over 300ms, and
     * then it removes itself from whatever parent it has by then.
     */
    void dismiss() {
      if (dismissing) return;
      dismissing = true;
      handler.removeCallbacks(rotate);
      animate().alpha(0f).setDuration(300).withEndAction(() -> {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
      }).start();
    }
  }

  /** Yellow/black diagonal stripes. */
  static class Stripes extends Drawable {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    final float width;
    float phase;

    Stripes(float stripeWidth) {
      width = stripeWidth;
    }

    void setPhase(float px) {
      phase = px;
    }

    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      canvas.save();
      canvas.clipRect(b);
      // Paints a dark base first, then yellow stripes over it. The clip keeps the slanted stripes
      // inside the bounds.
      p.setColor(Color.rgb(16, 16, 17));
      canvas.drawRect(b, p);
      p.setColor(YELLOW);
      // Each stripe's top edge is shifted right by the full height, so the slant is 45 degrees
      // whatever the height.
      float skew = b.height(); // 45-degree slant
      float period = width * 2;
      // The first stripe starts one skew and one period left of the bounds, then moves by phase
      // mod period. This keeps the left edge covered as the phase moves, and the loop runs until
      // it passes the right edge. Example: width 11 gives period 22; a phase of 30 adds 8.
      for (float x = b.left - skew - period + phase % period; x < b.right + period; x += period) {
        path.reset();
        path.moveTo(x, b.bottom);
        path.lineTo(x + width, b.bottom);
        path.lineTo(x + width + skew, b.top);
        path.lineTo(x + skew, b.top);
        path.close();
        canvas.drawPath(path, p);
      }
      canvas.restore();
    }

    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    /**
     * Reports opaque because draw fills the entire bounds. Alpha and color filters are ignored.
     */
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
  }

  /** Parallelogram background: skewed fill with a pressed color flip. */
  static class Slant extends Drawable {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    int color, pressedColor;
    final float skew;
    boolean pressed;

    Slant(int color, int pressedColor, float skewPx) {
      this.color = color;
      this.pressedColor = pressedColor;
      skew = skewPx;
    }

    void setColor(int color, int pressedColor) {
      this.color = color;
      this.pressedColor = pressedColor;
      invalidateSelf();
    }

    /**
     * The top edge stops skew pixels short of the right, so the right side slants from there down
     * to the bottom-right corner.
     */
    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      path.reset();
      path.moveTo(b.left, b.top);
      path.lineTo(b.right - skew, b.top);
      path.lineTo(b.right, b.bottom);
      path.lineTo(b.left, b.bottom);
      path.close();
      p.setColor(pressed ? pressedColor : color);
      canvas.drawPath(path, p);
    }

    /**
     * Checks for state_pressed and returns true only when the pressed flag changes, which triggers
     * a redraw. isStateful returning true makes views pass their state here.
     */
    @Override protected boolean onStateChange(int[] stateSet) {
      boolean now = false;
      for (int s : stateSet) if (s == android.R.attr.state_pressed) now = true;
      if (now == pressed) return false;
      pressed = now;
      invalidateSelf();
      return true;
    }

    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public boolean isStateful() { return true; }
  }

  /** Yellow down-arrow triangle for the spinner indicator. */
  static class Arrow extends Drawable {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    final int size;

    Arrow(int px) {
      size = px;
      p.setColor(YELLOW);
    }

    @Override public void draw(Canvas canvas) {
      Rect b = getBounds();
      path.reset();
      // The triangle spans the full width at 25% of the height and points down to the centre at
      // 80% of the height.
      path.moveTo(b.left, b.top + b.height() * 0.25f);
      path.lineTo(b.right, b.top + b.height() * 0.25f);
      path.lineTo(b.centerX(), b.top + b.height() * 0.8f);
      path.close();
      canvas.drawPath(path, p);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /** Rounded, outlined vertical card that spaces its rows by a fixed gap. */
  static class Card extends LinearLayout {
    final int gap;

    Card(Context c) {
      super(c);
      setOrientation(VERTICAL);
      gap = dp(c, 10);
      int pad = dp(c, 14);
      setPadding(pad, pad, pad, pad);
      GradientDrawable d = new GradientDrawable();
      d.setColor(SURFACE);
      d.setCornerRadius(dp(c, 10));
      d.setStroke(dp(c, 1), LINE);
      setBackground(d);
    }

    /**
     * Plain addView(child) calls also reach this overload with default params. Any child after the
     * first whose LinearLayout params have a zero top margin gets a 10dp gap, written into the
     * caller's params object. Explicit nonzero margins are kept.
     */
    @Override public void addView(View child, int index, ViewGroup.LayoutParams params) {
      // Default spacing for rows after the first that have no explicit top margin.
      if (getChildCount() > 0 && params instanceof LayoutParams
          && ((LayoutParams) params).topMargin == 0)
        ((LayoutParams) params).topMargin = gap;
      super.addView(child, index, params);
    }
  }
}
