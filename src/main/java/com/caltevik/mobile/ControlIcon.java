/*
 * Draws a clickable round media-control button whose glyph is made of vector shapes, not text. The
 * icon string is stored as the view's text, painted transparent, and onDraw picks a shape for it
 * in a 48-unit square centred on the view. The constructor and style() set the ripple-backed
 * circle behind the button, and glassBar builds a rounded translucent row that can hold several of
 * them. The private helpers draw shared shapes with the one Paint field, and each drawing step
 * sets the paint style and stroke width it needs.
 */
package com.caltevik.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ControlIcon extends TextView {
    /**
     * One Paint is shared by onDraw and every helper, and its style, stroke width and text
     * settings carry over between calls, so each shape sets what it needs before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These are the kinds style() accepts, and any other value falls through to the PLAIN branch.
     */
    static final int PLAIN = 0;
    static final int GLASS = 1;
    static final int ACCENT = 2;

    ControlIcon(Context context, String icon, String description) {
        super(context);
        setText(icon);
        setContentDescription(description);
        // The text stays set so onDraw can read the icon key, but it is painted transparent so
        // only the vector shape shows.
        setTextColor(Color.TRANSPARENT);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Only the play and pause keys get a filled dark circle here, and every other key starts
        // with a transparent one.
        boolean primary = icon.equals("▶") || icon.equals("Ⅱ");
        circle.setColor(primary ? 0x8C000000 : Color.TRANSPARENT);
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), circle, null);
        setBackground(ripple);
        setClickable(true);
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest whole number; at
     * density 2.75, dp(6) is 16.5, which rounds to 17.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Contenedor translúcido y redondeado para agrupar controles. */
    static LinearLayout glassBar(Context context) {
        // Pixel sizes come straight from the context density, so at density 3 the corner radius is
        // 26 × 3 = 78 px.
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(4 * density);
        bar.setPadding(pad, 0, pad, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x9912161F);
        background.setCornerRadius(26 * density);
        // The stroke is at least one pixel wide even when the density is below 1.
        background.setStroke(Math.max(1, Math.round(density)), 0x2EFFFFFF);
        bar.setBackground(background);
        return bar;
    }

    /** Aplica el fondo circular según el tipo: PLAIN, GLASS o ACCENT. */
    ControlIcon style(int kind) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        if (kind == ACCENT) {
            circle.setOrientation(GradientDrawable.Orientation.TL_BR);
            circle.setColors(new int[]{RpTheme.c(0xFF35DCEE), RpTheme.c(0xFF0E86A6)});
            // Only the accent kind raises the view, and the other kinds leave elevation unchanged.
            setElevation(dp(6));
        } else if (kind == GLASS) {
            circle.setColor(0x7012161F);
            circle.setStroke(Math.max(1, dp(1)), 0x30FFFFFF);
        } else {
            circle.setColor(Color.TRANSPARENT);
        }
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), circle, null));
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When RpControls.draw reports that it handled this view, none of the built-in shapes are
        // drawn.
        if (RpControls.draw(this, canvas)) return;
        String icon = getText().toString();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Shapes are authored in a 48×48 space centred on the origin; a 96×120 px view gives scale
        // 2, so a shape spanning -15..15 covers 60 px.
        float scale = Math.min(getWidth(), getHeight()) / 48f;
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(scale, scale);
        paint.setColor(Color.WHITE);
        // Disabled buttons draw at alpha 110 of 255.
        paint.setAlpha(isEnabled() ? 255 : 110);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Keys are matched exactly, and any unknown key falls to the default branch and is drawn
        // as text.
        switch (icon) {
            case "CC":
                canvas.drawRoundRect(-15, -10.5f, 15, 10.5f, 3.5f, 3.5f, paint);
                canvas.drawLine(-9, -2, -3, -2, paint); canvas.drawLine(1, -2, 9, -2, paint);
                canvas.drawLine(-9, 4, 1, 4, paint); canvas.drawLine(5, 4, 9, 4, paint); break;
            case "Ⅱ":
                // The pause bars are filled; the FILL style stays on the paint only until the next
                // onDraw resets it.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(-10, -13, -3, 13, 2.5f, 2.5f, paint);
                canvas.drawRoundRect(3, -13, 10, 13, 2.5f, 2.5f, paint); break;
            case "▶":
                triangle(canvas, -7f, -12f, 13f, 0f, -7f, 12f, true); break;
            case "10↷": case "↶10":
                // Both skip keys share one drawing, which is mirrored horizontally for "↶10".
                skip(canvas, icon.equals("↶10")); break;
            case "⏮":
                triangle(canvas, 11, -10, -5, 0, 11, 10, true);
                paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(-12, -11, -8, 11, 2, 2, paint); break;
            case "⏭":
                triangle(canvas, -11, -10, 5, 0, -11, 10, true);
                paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(8, -11, 12, 11, 2, 2, paint); break;
            case "↻":
                // An arc of 285 degrees starting at -80 leaves a gap near the top, where the
                // arrowhead triangle sits.
                canvas.drawArc(new RectF(-12, -12, 12, 12), -80, 285, false, paint);
                triangle(canvas, 8f, -15f, 14f, -3f, 2f, -3f, true);
                break;
            case "▢": case "▣":
                canvas.drawRoundRect(-15, -10.5f, 15, 10.5f, 3f, 3f, paint);
                // "▢" gets a filled inner block, while "▣" instead gets two opposite corner
                // brackets.
                if (icon.equals("▢")) { paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(-9, -5f, 9, 5f, 1.5f, 1.5f, paint); }
                else { canvas.drawLine(-9, -4, -4, -4, paint); canvas.drawLine(-9, -4, -9, 1, paint);
                    canvas.drawLine(9, 4, 4, 4, paint); canvas.drawLine(9, 4, 9, -1, paint); } break;
            case "⛶":
                corners(canvas); break;
            case "⧉":
                canvas.drawRoundRect(-14, -11, 14, 9, 3.5f, 3.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(1, -1, 12, 7, 2, 2, paint); break;
            case "◖": case "♫": case "×":
                speaker(canvas, icon.equals("×")); break;
            case "‹":
                canvas.drawLine(5, -11, -5, 0, paint); canvas.drawLine(-5, 0, 5, 11, paint); break;
            case "list": {
                // Draws three rows at y = -9, 0 and 9, each a filled dot and a stroked line, so
                // the style is switched for each element inside the loop.
                for (int index = -1; index <= 1; index++) {
                    float y = index * 9;
                    paint.setStyle(Paint.Style.FILL); canvas.drawCircle(-12, y, 2f, paint);
                    paint.setStyle(Paint.Style.STROKE); canvas.drawLine(-5, y, 13, y, paint);
                }
                break; }
            case "⚙":
                canvas.drawCircle(0, 0, 9, paint); canvas.drawCircle(0, 0, 3, paint);
                // Eight spokes at 45-degree steps run from radius 11 to 15, just outside the ring
                // of radius 9.
                for (int index = 0; index < 8; index++) { double angle = index * Math.PI / 4;
                    canvas.drawLine((float) Math.cos(angle) * 11, (float) Math.sin(angle) * 11,
                        (float) Math.cos(angle) * 15, (float) Math.sin(angle) * 15, paint); } break;
            case "eye_off": case "eye": {
                Path eye = new Path();
                // Two cubic curves through (-16,0) and (16,0) form the almond eye outline, and
                // "eye_off" adds a diagonal slash across it.
                eye.moveTo(-16, 0); eye.cubicTo(-8, -12, 8, -12, 16, 0);
                eye.cubicTo(8, 12, -8, 12, -16, 0);
                canvas.drawPath(eye, paint); canvas.drawCircle(0, 0, 4, paint);
                if (icon.equals("eye_off")) canvas.drawLine(-17, 14, 17, -14, paint); break; }
            case "cast":
                canvas.drawRoundRect(-14, -10, 14, 10, 2, 2, paint);
                paint.setStyle(Paint.Style.FILL); canvas.drawCircle(-11, 8, 2, paint);
                paint.setStyle(Paint.Style.STROKE);
                // Two quarter arcs from 270 to 360 degrees around the lower-left dot form the
                // broadcast waves.
                canvas.drawArc(new RectF(-16, 1, -2, 15), 270, 90, false, paint);
                canvas.drawArc(new RectF(-18, -5, 5, 18), 270, 90, false, paint); break;
            case "✕":
                canvas.drawLine(-9, -9, 9, 9, paint); canvas.drawLine(9, -9, -9, 9, paint); break;
            case "⤡":
                canvas.drawLine(-13, -5, -5, -5, paint); canvas.drawLine(-5, -5, -5, -13, paint);
                canvas.drawLine(5, -13, 5, -5, paint); canvas.drawLine(5, -5, 13, -5, paint);
                canvas.drawLine(-13, 5, -5, 5, paint); canvas.drawLine(-5, 5, -5, 13, paint);
                canvas.drawLine(5, 13, 5, 5, paint); canvas.drawLine(5, 5, 13, 5, paint); break;
            // Any unknown key is drawn as centred text 18 units high.
            default: label(canvas, icon, 18); break;
        }
        // Balances the save made before the switch, undoing the translate and scale.
        canvas.restore();
    }

    /**
     * Draws a 270-degree circular arrow, puts an arrowhead where the arc ends, then writes "10" in
     * the middle.
     */
    private void skip(Canvas canvas, boolean mirrored) {
        canvas.save();
        if (mirrored) canvas.scale(-1f, 1f);
        canvas.drawArc(new RectF(-13, -13, 13, 13), -45, 270, false, paint);
        // The arc starts at -45 degrees and sweeps 270, so it ends at 225; the arrowhead is built
        // at that point on the radius-13 circle, about (-9.19, -9.19).
        double angle = Math.toRadians(225);
        float x = (float) (Math.cos(angle) * 13);
        float y = (float) (Math.sin(angle) * 13);
        // (nx, ny) is the tangent direction at that angle and (ux, uy) the radial one; the tip
        // sits 5 units along the tangent, and the base spans 4.5 units either side along the
        // radius.
        float nx = (float) -Math.sin(angle);
        float ny = (float) Math.cos(angle);
        float ux = (float) Math.cos(angle);
        float uy = (float) Math.sin(angle);
        Path arrow = new Path();
        arrow.moveTo(x + nx * 5, y + ny * 5);
        arrow.lineTo(x + ux * 4.5f, y + uy * 4.5f);
        arrow.lineTo(x - ux * 4.5f, y - uy * 4.5f);
        arrow.close();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawPath(arrow, paint);
        // The label is drawn after restore, so the mirrored variant still shows readable,
        // unmirrored digits.
        canvas.restore(); label(canvas, "10", 11);
    }

    private void speaker(Canvas canvas, boolean mute) {
        Path body = new Path();
        body.moveTo(-15, -5); body.lineTo(-9, -5); body.lineTo(-2, -11);
        body.lineTo(-2, 11); body.lineTo(-9, 5); body.lineTo(-15, 5); body.close();
        // The speaker body is filled and outlined with a thinner stroke, and the width is then set
        // back to 2.6 so later strokes keep the normal weight.
        paint.setStyle(Paint.Style.FILL_AND_STROKE); paint.setStrokeWidth(1.6f);
        canvas.drawPath(body, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.6f);
        // Mute draws an X to the right of the speaker; otherwise two nested 120-degree arcs act as
        // sound waves.
        if (mute) { canvas.drawLine(5, -6, 14, 6, paint); canvas.drawLine(14, -6, 5, 6, paint); }
        else {
            canvas.drawArc(new RectF(-5, -9, 13, 9), -60, 120, false, paint);
            canvas.drawArc(new RectF(0, -14, 20, 14), -60, 120, false, paint);
        }
    }

    private void label(Canvas canvas, String text, int size) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size);
        // Putting the baseline at -(ascent + descent) / 2 centres the glyph box on y = 0; with
        // ascent -14 and descent 4 the baseline is 5, so the text spans -9 to 9.
        canvas.drawText(text, 0, -(paint.ascent() + paint.descent()) / 2, paint);
    }

    private void triangle(Canvas canvas, float ax, float ay, float bx, float by, float cx, float cy, boolean fill) {
        Path path = new Path();
        path.moveTo(ax, ay); path.lineTo(bx, by); path.lineTo(cx, cy); path.close();
        // A true fill uses FILL_AND_STROKE, so the rounded stroke also softens the corners; every
        // shown call passes true.
        paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws four L-shaped brackets, one at each corner of a 28-unit square.
     */
    private void corners(Canvas canvas) {
        canvas.drawLine(-14, -5, -14, -14, paint); canvas.drawLine(-14, -14, -5, -14, paint);
        canvas.drawLine(5, -14, 14, -14, paint); canvas.drawLine(14, -14, 14, -5, paint);
        canvas.drawLine(-14, 5, -14, 14, paint); canvas.drawLine(-14, 14, -5, 14, paint);
        canvas.drawLine(5, 14, 14, 14, paint); canvas.drawLine(14, 14, 14, 5, paint);
    }
}
