/*
 * Draws a translucent disc, a faint full ring and a 270° gradient arc rotated by angle, which a
 * repeating 950 ms animator advances on each frame. sync() runs the animator only while the view
 * is shown and has a window token, and stops it otherwise. The attach and both visibility
 * callbacks call sync(), while detaching cancels the animator directly.
 */
package com.caltevik.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Rotating-gradient spinner on a dark disc. */
final class LoadingRing extends View {
  private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF box = new RectF();
  private ValueAnimator spin;
  private float angle;

  LoadingRing(Context context) {
    super(context);
    disc.setColor(0x8c0b0f16);
    disc.setStyle(Paint.Style.FILL);
    base.setColor(0x2effffff);
    base.setStyle(Paint.Style.STROKE);
    arc.setStyle(Paint.Style.STROKE);
    arc.setStrokeCap(Paint.Cap.ROUND);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    // Stroke scales with width, with a 3 px minimum; 140 px wide gives a 10 px stroke and an arc
    // box inset by 37.8 px on each side.
    float stroke = Math.max(3f, width / 14f);
    base.setStrokeWidth(stroke);
    arc.setStrokeWidth(stroke);
    float inset = width * 0.27f;
    box.set(inset, inset, width - inset, height - inset);
    // Centred sweep from transparent at 0° to full colour at 75% of a turn, matching the 270° arc
    // so its tail fades out.
    arc.setShader(
        new SweepGradient(width / 2f, height / 2f,
            new int[] {RpTheme.c(0x0019bfd2), RpTheme.c(0xff6fe8f5)},
            new float[] {0f, 0.75f}));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float cx = getWidth() / 2f, cy = getHeight() / 2f;
    canvas.drawCircle(cx, cy, Math.min(cx, cy), disc);
    canvas.drawArc(box, 0, 360, false, base);
    canvas.save();
    // Rotating the canvas turns the gradient with the arc, so the bright end leads.
    canvas.rotate(angle, cx, cy);
    canvas.drawArc(box, 0, 270, false, arc);
    canvas.restore();
  }

  private void sync() {
    // isShown() requires this view and its ancestors to be visible; the token is null while
    // unattached.
    boolean active = isShown() && getWindowToken() != null;
    if (active && spin == null) {
      // A fresh animator is built on each restart; angle keeps its last value until the first
      // update.
      spin = ValueAnimator.ofFloat(0f, 360f);
      spin.setDuration(950);
      spin.setInterpolator(new LinearInterpolator());
      spin.setRepeatCount(ValueAnimator.INFINITE);
      spin.addUpdateListener(
          animation -> {
            angle = (float) animation.getAnimatedValue();
            invalidate();
          });
      spin.start();
    } else if (!active && spin != null) {
      spin.cancel();
      spin = null;
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    sync();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The window token is still set while detaching, so sync() would keep the animator running.
    if (spin != null) {
      spin.cancel();
      spin = null;
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    sync();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    sync();
  }
}
