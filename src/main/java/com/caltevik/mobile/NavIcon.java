/*
 * Draws a stroked line icon on a View, choosing the shape by the integer kind and the colour from
 * a tintable field. RpControls.header gets the first chance to draw. When it returns true, nothing
 * else is painted. Otherwise each shape is laid out on a 32-unit grid, so its coordinates stay
 * fixed whatever the view size.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NavIcon extends View {
    /**
     * One Paint is reused for every draw. Colour, style, width, cap and join are all set again in
     * onDraw before use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int kind;
    private int color;

    NavIcon(Context context, int kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
    }

    /**
     * Redraws only when the colour actually changes, so repeated calls with the same value cost
     * nothing.
     */
    void tint(int value) {
        if (value != color) {
            color = value;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (RpControls.header(this, kind, color, canvas)) return;
        // Icons are drawn on a 32x32 grid, scaled to the shorter side and centred. A 96x64 view
        // gets scale 2 and an x offset of 16. The stroke width scales with it.
        float scale = Math.min(getWidth(), getHeight()) / 32f;
        // Saving first lets restoreToCount undo the translate and scale, so the canvas state
        // passed in is unchanged after drawing.
        int save = canvas.save();
        canvas.translate((getWidth() - 32f * scale) / 2f, (getHeight() - 32f * scale) / 2f);
        canvas.scale(scale, scale);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units: at scale 2 the visible stroke is 4.8 pixels.
        paint.setStrokeWidth(2.4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Kinds 0 to 4, 6 and 7 have their own shapes. Kind 5 and any other value fall through to
        // the magnifying glass.
        if (kind == 0) {
            // House
            Path roof = new Path();
            roof.moveTo(4, 14); roof.lineTo(16, 5); roof.lineTo(28, 14);
            canvas.drawPath(roof, paint);
            canvas.drawRoundRect(7, 13, 25, 27, 2, 2, paint);
            canvas.drawRect(14, 19, 18, 27, paint);
        } else if (kind == 1) {
            // TV with play button
            canvas.drawRoundRect(4, 9, 28, 25, 3, 3, paint);
            canvas.drawLine(13, 5, 16, 9, paint);
            canvas.drawLine(19, 5, 16, 9, paint);
            Path play = new Path();
            play.moveTo(14, 13); play.lineTo(21, 17); play.lineTo(14, 21); play.close();
            canvas.drawPath(play, paint);
        } else if (kind == 2) {
            // Clapperboard
            canvas.drawRoundRect(5, 11, 27, 27, 2, 2, paint);
            canvas.drawLine(5, 16, 27, 16, paint);
            canvas.drawLine(8, 6, 27, 6, paint);
            canvas.drawLine(8, 6, 5, 11, paint);
            canvas.drawLine(15, 6, 12, 11, paint);
            canvas.drawLine(23, 6, 20, 11, paint);
        } else if (kind == 3) {
            // Sheet with text lines
            canvas.drawRoundRect(7, 5, 25, 27, 3, 3, paint);
            canvas.drawLine(11, 11, 21, 11, paint);
            canvas.drawLine(11, 16, 21, 16, paint);
            canvas.drawLine(11, 21, 18, 21, paint);
        } else if (kind == 4) {
            // Person
            canvas.drawCircle(16, 10, 5, paint);
            Path shoulders = new Path();
            shoulders.moveTo(6, 27); shoulders.cubicTo(6, 17, 26, 17, 26, 27);
            canvas.drawPath(shoulders, paint);
        } else if (kind == 7) {
            // Download arrow into tray
            canvas.drawLine(16, 5, 16, 19, paint);
            canvas.drawLine(9, 13, 16, 20, paint);
            canvas.drawLine(23, 13, 16, 20, paint);
            canvas.drawLine(6, 22, 6, 27, paint);
            canvas.drawLine(6, 27, 26, 27, paint);
            canvas.drawLine(26, 27, 26, 22, paint);
        } else if (kind == 6) {
            // Grid of four tiles
            canvas.drawRoundRect(5, 5, 14, 14, 2.5f, 2.5f, paint);
            canvas.drawRoundRect(18, 5, 27, 14, 2.5f, 2.5f, paint);
            canvas.drawRoundRect(5, 18, 14, 27, 2.5f, 2.5f, paint);
            canvas.drawRoundRect(18, 18, 27, 27, 2.5f, 2.5f, paint);
        } else {
            // Magnifying glass
            canvas.drawCircle(14, 14, 7, paint);
            canvas.drawLine(19, 19, 27, 27, paint);
        }
        canvas.restoreToCount(save);
    }
}
