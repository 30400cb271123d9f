/*
 * Draws a rounded track with a gradient fill and a round thumb, and lets the user drag the thumb
 * over a fixed 0–1000 scale. Touches map the finger's x into that scale and notify the Listener as
 * onStart, then onScrub for each move, then onStop. setProgress clamps and redraws without
 * notifying. onDraw, move and onSizeChanged inset the track by the same 9 dp on each side.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

// Barra de avance con gradiente y cursor arrastrable.
final class ProgressTrack extends View {
    /**
     * onStop gets the final value, or -1 when the gesture was cancelled.
     */
    interface Listener {
        void onStart();
        void onScrub(int value);
        void onStop(int value);
    }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int max = 1000;
    private int progress;
    private boolean dragging;
    private Listener listener;

    ProgressTrack(Context context) {
        super(context);
        track.setColor(0x52FFFFFF);
        dot.setColor(0xFFFFFFFF);
        glow.setColor(RpTheme.colorFor(0x5519BFD2));
        setContentDescription("Barra de avance");
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    void setListener(Listener listener) { this.listener = listener; }

    void setProgress(int value) {
        progress = Math.max(0, Math.min(max, value));
        invalidate();
    }

    int getProgress() { return progress; }

    /**
     * Width follows the parent spec with 200 dp preferred. Height is always 34 dp, whatever the
     * spec says.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) dp(200), widthMeasureSpec);
        setMeasuredDimension(width, (int) dp(34));
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float pad = dp(9);
        fill.setShader(new LinearGradient(pad, 0, Math.max(dp(10), w - pad),
                0, RpTheme.colorFor(0xFF3EE3F4), RpTheme.colorFor(0xFF19BFD2), Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas canvas) {
        float pad = dp(9);
        float right = getWidth() - pad;
        float y = getHeight() / 2f;
        float radius = dp(dragging ? 3.5f : 2.5f);
        rect.set(pad, y - radius, right, y + radius);
        canvas.drawRoundRect(rect, radius, radius, track);
        // Example: with width 218 px, padding 9 px and progress 500, the thumb sits at 9 + 200 *
        // 500 / 1000 = 109 px.
        float x = pad + (right - pad) * progress / (float) max;
        // The fill is kept at least two radii wide so its rounded ends still draw at progress 0.
        rect.set(pad, y - radius, Math.max(pad + radius * 2, x), y + radius);
        canvas.drawRoundRect(rect, radius, radius, fill);
        if (dragging) canvas.drawCircle(x, y, dp(15), glow);
        canvas.drawCircle(x, y, dp(dragging ? 9 : 6.5f), dot);
    }

    private void move(float x) {
        float pad = dp(9);
        float right = getWidth() - pad;
        // A view no wider than twice the padding gives 0 instead of dividing by zero or a negative
        // width. Touches outside the track clamp to 0 or max.
        float fraction = right <= pad ? 0 : (x - pad) / (right - pad);
        progress = Math.round(Math.max(0, Math.min(1, fraction)) * max);
        invalidate();
        if (listener != null) listener.onScrub(progress);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps scrolling parents from taking the gesture away mid-drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                if (listener != null) listener.onStart();
                move(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) move(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                // The release point is applied once more, so a last onScrub comes before onStop
                // with the same value.
                move(event.getX());
                dragging = false;
                invalidate();
                if (listener != null) listener.onStop(progress);
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                if (listener != null) listener.onStop(-1);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
