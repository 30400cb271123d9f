package com.caltevik.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Barra de carga animada dibujada en Canvas: una cinta con una sonda luminosa que va y vuelve,
 * el logo (rp/rp_load_logo.png) acompañando a la sonda y, opcionalmente, el texto "Cargando..."
 * con puntos animados. Protegida contra excepciones: fallo gráfico = barra sin logo o sin fuente.
 */
public class RpLoadBar extends View
{
    private static final long CYCLE = 2600L;          // ida+vuelta de la sonda (ms)
    private static final long DOT_STEP = 450L;        // un punto más cada 450 ms

    private final float density;
    private final Paint pOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pSlot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pTrail = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pCore = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pLogo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final RectF slot = new RectF();
    private final RectF tmp = new RectF();
    private Bitmap logo;
    /**
     * Decoding is attempted once. An absent or undecodable logo stays null and is not retried on
     * every frame.
     */
    private boolean logoTried;
    /**
     * -1 forces the shader and text setup on the first draw.
     */
    private int lastW = -1, lastH = -1;
    protected boolean withText = false;

    public RpLoadBar(Context c)
    {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        init();
    }

    public RpLoadBar(Context c, AttributeSet a)
    {
        super(c, a);
        density = c.getResources().getDisplayMetrics().density;
        init();
    }

    private void init()
    {
        setFocusable(false);
        setClickable(false);
        pSlot.setColor(0xFF050505);
        pText.setColor(0xFFFFFFFF);
        Typeface tf = null;
        // If the font asset is missing, bold sans-serif is used.
        try { tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/LiberationSerif-Bold.ttf"); } catch (Throwable t) { /* default */ }
        pText.setTypeface(tf != null ? tf : Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }

    private Bitmap logo()
    {
        if (!logoTried)
        {
            logoTried = true;
            try
            {
                InputStream in = getContext().getAssets().open("rp/rp_load_logo.png");
                try { logo = BitmapFactory.decodeStream(in); } finally { in.close(); }
            }
            catch (Throwable t) { /* barra sin logo: la sonda se anima igual */ }
        }
        return logo;
    }

    @Override
    protected void onDraw(Canvas cv)
    {
        final int w = getWidth();
        final int h = getHeight();
        if (w <= 0 || h <= 0) return;
        final long now = SystemClock.uptimeMillis();
        final float d = density;
        // Capped at 320 dp, leaving 11 dp on each side. For example, a 300 dp wide view gets a 278
        // dp bar.
        final float barW = Math.min(320f * d, w - 22f * d);
        if (barW <= 0f) return;
        final float barH = 8f * d;
        final float inset = 2.2f * d;
        final float logoSize = 20f * d;

        final Bitmap lg = logo();
        // alto del logo escalado a 20 dp de ancho
        final float logoH = lg != null ? logoSize * lg.getHeight() / lg.getWidth() : logoSize;
        final float contentH = Math.max(logoH, barH);
        final float textH = withText ? 13f * d : 0f;
        final float gap = withText ? 7f * d : 0f;
        final float blockH = contentH + gap + textH;           // contenido + hueco + texto
        final float blockTop = (h - blockH) / 2f;              // bloque centrado: logo+barra, hueco, texto
        final float cy = blockTop + contentH / 2f;             // centro de logo y barra
        final float left = (w - barW) / 2f;
        bar.set(left, cy - barH / 2f, left + barW, cy + barH / 2f);
        slot.set(bar.left + inset, bar.top + inset, bar.right - inset, bar.bottom - inset);
        final float slotH = slot.height();
        final float r = slotH / 2f;

        // gradiente vertical de la cinta y estilo del texto, solo al cambiar de tamaño
        if (w != lastW || h != lastH)
        {
            lastW = w;
            lastH = h;
            pOuter.setShader(new LinearGradient(0, bar.top, 0, bar.bottom,
                new int[] { 0xFF5A5A5A, 0xFF3A3A3A, 0xFF262626 }, new float[] { 0f, 0.5f, 1f },
                Shader.TileMode.CLAMP));
            pText.setTextSize(13f * d);
            pText.setShadowLayer(2f * d, 0, 1f * d, 0xAA000000);
        }

        // 1 · cinta base + 2 · ranura
        cv.drawRoundRect(bar, barH / 2f, barH / 2f, pOuter);
        cv.drawRoundRect(slot, r, r, pSlot);

        // 3 · sonda (recortada a la ranura): cola verde + núcleo claro
        final float p = (now % CYCLE) / (float) CYCLE;
        final double ang = p * Math.PI * 2d;
        final float prog = (float) ((1d - Math.cos(ang)) / 2d);
        // The sign of s gives the direction, since s ≥ 0 while moving right. The tail is placed
        // behind the probe. trailW peaks at 42% of the slot width mid-way and falls to zero at the
        // ends.
        final float s = (float) Math.sin(ang);
        final float cx = slot.left + r + prog * (slot.width() - 2f * r);   // centro de la sonda
        final float trailW = slot.width() * 0.42f * Math.abs(s);
        final float tail = s >= 0f ? cx - trailW : cx + trailW;

        // Skipped near the turning points, where tail and centre almost coincide.
        if (trailW > d * 0.5f)
        {
            final float l1 = Math.min(cx, tail), r1 = Math.max(cx, tail);
            pTrail.setShader(new LinearGradient(tail, 0, cx, 0,
                new int[] { 0x0007FA39, 0x6607FA39, 0xFF07FA39 }, new float[] { 0f, 0.55f, 1f },
                Shader.TileMode.CLAMP));
            // rango de la cola acotado a la ranura
            tmp.set(Math.max(l1 - r, slot.left), slot.top, Math.min(r1 + r, slot.right), slot.bottom);
            cv.save();
            // The clip keeps the trail and core inside the slot. save/restore limits the clip to
            // this step.
            cv.clipRect(slot);
            tmp.set(l1, slot.top, r1, slot.bottom);
            cv.drawRoundRect(tmp, r, r, pTrail);
            // núcleo: transparente → casi blanco, de hasta 26 dp
            final float corePx = Math.min(trailW, d * 26f);
            // The core starts on the same side as the tail, so it brightens toward the probe
            // centre.
            final float c0 = s >= 0f ? cx - corePx : cx + corePx;
            pCore.setShader(new LinearGradient(c0, 0, cx, 0,
                0x00DFFFE6, 0xF0F2FFF5, Shader.TileMode.CLAMP));
            final float coreH = slot.height() * 0.42f;
            tmp.set(Math.min(c0, cx), cy - coreH / 2f, Math.max(c0, cx), cy + coreH / 2f);
            cv.drawRoundRect(tmp, coreH / 2f, coreH / 2f, pCore);
            cv.restore();
        }

        // 4 · resplandor radial alrededor de la sonda
        final float gr = d * 12f;
        // Drawn after restore, so the glow can spill past the bar edges.
        pGlow.setShader(new RadialGradient(cx, cy, gr,
            new int[] { 0x8807FA39, 0x3307FA39, 0x0007FA39 }, new float[] { 0f, 0.45f, 1f },
            Shader.TileMode.CLAMP));
        cv.drawCircle(cx, cy, gr, pGlow);

        // 5 · logo centrado sobre la sonda
        if (lg != null)
        {
            tmp.set(cx - logoSize / 2f, cy - logoH / 2f, cx + logoSize / 2f, cy + logoH / 2f);
            cv.drawBitmap(lg, null, tmp, pLogo);
        }

        // texto con puntos animados bajo la barra
        if (withText)
        {
            // Cycles 0 to 3 dots, one step every 450 ms.
            final int dots = (int) ((now / DOT_STEP) % 4);
            final String label = dots == 0 ? "Cargando" : dots == 1 ? "Cargando." : dots == 2 ? "Cargando.." : "Cargando...";
            // Measured on the longest label so the left edge stays fixed while the dots change.
            final float textW = pText.measureText("Cargando...");
            cv.drawText(label, (w - textW) / 2f, blockTop + contentH + gap + textH * 0.85f, pText);
        }

        // seguir animando mientras sea visible
        if (getVisibility() == View.VISIBLE) postInvalidateOnAnimation();
    }
}
