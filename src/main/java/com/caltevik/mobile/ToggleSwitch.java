/*
 * Draws a two-state switch whose look follows one value, progress: the track colour blends from
 * grey to green, the white thumb slides from left to right, and a check mark fades in on the
 * thumb. setChecked stores the state and either snaps progress to 0 or 1 or animates it over 160
 * ms, invalidating on each frame so onDraw repaints.
 */
package com.caltevik.mobile;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * Interruptor propio, del tamaño del estándar Android (52×32 dp), con pista
 * gris apagado y verde encendido, y una tilde dibujada sobre el pulgar.
 */
final class ToggleSwitch extends View {

    private static final int ON = 0xFF2ECC71;
    private static final int OFF = 0xFF4A5568;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path check = new Path();

    private boolean checked;
    /**
     * Kept apart from checked so that a new animation can start from wherever the previous one
     * stopped.
     */
    private float progress; // 0 = apagado, 1 = encendido
    private ValueAnimator animator;

    ToggleSwitch(Context context) {
        super(context);
        thumb.setColor(0xFFFFFFFF);
        mark.setStyle(Paint.Style.STROKE);
        mark.setStrokeCap(Paint.Cap.ROUND);
        mark.setStrokeJoin(Paint.Join.ROUND);
        mark.setColor(ON);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    boolean isChecked() {
        return checked;
    }

    void setChecked(boolean value, boolean animate) {
        checked = value;
        // Cancelling first stops an old animator from writing progress while the new one runs.
        if (animator != null) {
            animator.cancel();
        }
        float target = value ? 1f : 0f;
        // An animation on a view that is not shown would not be seen, so the value jumps straight
        // to the target.
        if (!animate || !isShown()) {
            progress = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(160);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the size is always 52×32 dp whatever the parent
        // offers.
        setMeasuredDimension((int) dp(52), (int) dp(32));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        track.setColor((int) new ArgbEvaluator().evaluate(progress, OFF, ON));
        // A disabled switch keeps its colour but draws the track dimmed to alpha 110.
        track.setAlpha(isEnabled() ? 255 : 110);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, h / 2f, h / 2f, track);

        float pad = dp(4);
        float diameter = h - pad * 2;
        float startX = pad + diameter / 2f;
        float endX = w - pad - diameter / 2f;
        // At density 1 (52×32 px), pad is 4, diameter 24, startX 16 and endX 36, so progress 0.5
        // puts the thumb centre at 26.
        float cx = startX + (endX - startX) * progress;
        canvas.drawCircle(cx, h / 2f, diameter / 2f, thumb);

        // Tilde: aparece al pasar el 55 %, dibujada a mano para escalar nítida.
        if (progress > 0.55f) {
            // The check is laid out on a grid about 20 units wide, and s scales that grid to the
            // thumb diameter.
            float s = diameter / 20f;
            mark.setStrokeWidth(Math.max(2f, dp(2)));
            // Alpha ramps from 0 at progress 0.55 to 255 at 1; for example, 0.775 gives 127.
            mark.setAlpha((int) (255 * Math.min(1f, (progress - 0.55f) / 0.45f)));
            check.reset();
            check.moveTo(cx - 4.5f * s, h / 2f + 0.3f * s);
            check.lineTo(cx - 1.2f * s, h / 2f + 3.6f * s);
            check.lineTo(cx + 4.8f * s, h / 2f - 3.6f * s);
            canvas.drawPath(check, mark);
        }
    }
}
