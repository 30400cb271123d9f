/*
 * Plays a one-off intro video in a full-screen layer added over the activity's decor view, with
 * the system bars hidden while it shows. start makes one attempt per process and bails out quietly
 * on a missing or small file or any exception. Layer builds its MediaPlayer once its TextureView
 * surface exists and starts it when prepared. Completion, errors, the skip button, back, the
 * timeouts and going to the background all call end, which the ended flag makes run once. Removal
 * releases the player and surface and restores the bars, and detaching does the same without
 * animating.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Animación (mp4) que se muestra una sola vez por proceso sobre la Activity ya creada.
 *
 * Construido con MediaPlayer + TextureView y completamente protegido: cualquier fallo
 * (archivo ausente o demasiado pequeño, excepción) simplemente no hace nada. Se salta con el
 * botón o con atrás.
 */
final class RpIntro
{
    static final long START_TIMEOUT_MS = 5000L;
    static final long MAX_MS = 60000L;
    static boolean shown;

    private RpIntro() { }

    static void start(Activity a)
    {
        try
        {
            // shown is set before any check, so a missing file or a failure still uses up the
            // single attempt for this process.
            if (shown) return;
            shown = true;

            File vf = RpPanel.introFile(a);
            // Files under 10000 bytes are treated as absent.
            if (!vf.isFile() || vf.length() < 10000L) return;

            // The decor view is the window's top view, so the layer covers the whole window, not
            // just the activity's content view.
            ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
            Layer v = new Layer(a, vf);
            root.addView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Called after addView; immersive stores this decor view in bars so restoreBars can
            // later undo the flags.
            v.immersive(root);
        }
        catch (Throwable t) { /* animación opcional: ignorar cualquier fallo */ }
    }

    static final class Layer extends FrameLayout
        implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                   MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener,
                   View.OnKeyListener, Runnable
    {
        final File vf;
        final TextureView tv;
        /**
         * Created in onSurfaceTextureAvailable and set back to null by release.
         */
        MediaPlayer mp;
        Surface sfc;
        View bars;
        int barsBefore, barsDuring;
        /**
         * playing becomes true only after start() succeeds; ended is never cleared and turns every
         * later callback into a no-op.
         */
        boolean playing, ended;
        int vw, vh;

        Layer(Context c, File vf)
        {
            super(c);
            this.vf = vf;

            setBackgroundColor(0xFF000000);
            // A clickable view consumes touches, so taps on the black area do not reach the
            // activity underneath.
            setClickable(true);
            setFocusable(true);
            setFocusableInTouchMode(true);
            // The key listener only receives keys while the layer has focus, which
            // onAttachedToWindow requests.
            setOnKeyListener(this);

            tv = new TextureView(c);
            tv.setSurfaceTextureListener(this);
            addView(tv, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            float dp = c.getResources().getDisplayMetrics().density;
            TextView skip = new TextView(c);
            skip.setText("Saltar  \u203A");
            skip.setTextSize(14);
            skip.setTextColor(0xFFFFFFFF);
            skip.setPadding((int) (16 * dp), (int) (9 * dp), (int) (16 * dp), (int) (9 * dp));
            GradientDrawable sb = new GradientDrawable();
            sb.setColor(0x99000000);
            sb.setCornerRadius(22 * dp);
            sb.setStroke(Math.max(1, (int) dp), 0x55ffffff);
            skip.setBackground(sb);
            skip.setOnClickListener(this);
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
            slp.setMargins(0, 0, (int) (18 * dp), (int) (64 * dp));
            addView(skip, slp);

            // ventana de seguridad por si el vídeo nunca llega a arrancar
            postDelayed(this, START_TIMEOUT_MS);
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();
            try { requestFocus(); } catch (Throwable ignore) { /* ignore */ }
        }

        @Override
        public void run()
        {
            // One Runnable serves both deadlines: the START_TIMEOUT_MS one posted in the
            // constructor, and the MAX_MS one that replaces it in onPrepared.
            if (!ended)
            {
                if (!playing) end(false);   // nunca arrancó a tiempo: quitar sin animar
                else end(true);              // tiempo máximo agotado: cerrar con fundido
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h)
        {
            // Skips a second player if the surface is reported again, and skips setup after the
            // layer has already ended.
            if (ended || mp != null) return;
            try
            {
                sfc = new Surface(st);
                mp = new MediaPlayer();
                mp.setDataSource(vf.getPath());
                mp.setSurface(sfc);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setOnPreparedListener(this);
                mp.setOnCompletionListener(this);
                mp.setOnErrorListener(this);
                mp.setOnVideoSizeChangedListener(this);
                mp.prepareAsync();
            }
            catch (Throwable t) { end(false); }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h)
        {
            fit();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st)
        {
            release();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) { }

        @Override
        public void onPrepared(MediaPlayer player)
        {
            if (ended) return;
            try
            {
                vw = player.getVideoWidth();
                vh = player.getVideoHeight();
                fit();
                player.start();
                playing = true;
                // cierre duro por seguridad tras MAX_MS
                removeCallbacks(this);
                postDelayed(this, MAX_MS);
            }
            catch (Throwable t) { end(false); }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer player, int w, int h)
        {
            vw = w;
            vh = h;
            fit();
        }

        @Override
        public void onCompletion(MediaPlayer player)
        {
            end(true);
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra)
        {
            end(false);
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onClick(View v)
        {
            end(true);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                // Both key-down and key-up of back are consumed, so the activity never sees
                // either; only the up event closes the layer.
                if (event.getAction() == KeyEvent.ACTION_UP) end(true);
                return true;
            }
            return false;
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility)
        {
            super.onWindowVisibilityChanged(visibility);
            // la app se fue detrás en mitad del vídeo: quitar sin animar
            if (visibility != VISIBLE && playing && !ended) end(false);
        }

        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();
            // ya no dibujamos nada: cortar el vídeo y devolver las barras cuanto antes, sin animar
            ended = true;
            removeCallbacks(this);
            release();
            restoreBars();
        }

        /**
         * Escala el TextureView según el aspect ratio del vídeo: si vídeo y pantalla comparten
         * orientación lo amplía hasta llenarla; si no, lo encaja (letterbox/pillarbox).
         */
        void fit()
        {
            try
            {
                int W = tv.getWidth();
                int H = tv.getHeight();
                // Returns until both the view is laid out and the video size is known; fit is
                // called on prepare, on video size change and on surface size change, so whichever
                // comes last applies the transform.
                if (W <= 0 || H <= 0 || vw <= 0 || vh <= 0) return;

                float sx = 1f, sy = 1f;
                float videoAspect = (float) vw / vh;
                float viewAspect = (float) W / H;
                // The TextureView stretches the frame to the view, and these scales restore the
                // aspect. For a 1920x1080 video on a 2400x1080 view: 1.778 < 2.222, so sy = 1.25
                // and the top and bottom are cropped. On a 1080x2400 view the orientations differ:
                // sy = 0.45 / 1.778 ≈ 0.253, giving bars above and below.
                if ((vw >= vh) == (W >= H))
                {
                    if (videoAspect > viewAspect) { sx = videoAspect / viewAspect; sy = 1f; }
                    else                          { sy = viewAspect / videoAspect; sx = 1f; }
                }
                else
                {
                    if (videoAspect > viewAspect) { sy = viewAspect / videoAspect; sx = 1f; }
                    else                          { sx = videoAspect / viewAspect; sy = 1f; }
                }

                Matrix m = new Matrix();
                // Scaling about the centre keeps the crop or the bars symmetric.
                m.setScale(sx, sy, W / 2f, H / 2f);
                tv.setTransform(m);
            }
            catch (Throwable t) { /* solo estética */ }
        }

        /** Oculta la barra de estado y la de navegación mientras el vídeo corre, sin crear ninguna ventana. */
        void immersive(View dv)
        {
            try
            {
                // Saved so restoreBars can put back exactly the flags present before the intro.
                barsBefore = dv.getSystemUiVisibility();
                barsDuring = barsBefore
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // las barras solo reaparecen temporalmente al deslizar desde el borde
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                dv.setSystemUiVisibility(barsDuring);
                // bars is set only after the flags were applied, so if immersive throws,
                // restoreBars does nothing.
                bars = dv;
            }
            catch (Throwable t) { /* ignore */ }
        }

        void restoreBars()
        {
            // Clearing bars first makes the restore one-shot, since both remove and
            // onDetachedFromWindow call it.
            View d = bars;
            bars = null;
            if (d == null) return;
            try
            {
                // solo restaura si nadie ha cambiado las barras mientras tanto
                if (d.getSystemUiVisibility() == barsDuring)
                {
                    d.setSystemUiVisibility(barsBefore);
                }
            }
            catch (Throwable t) { /* ignore */ }
        }

        void release()
        {
            // The field is cleared before releasing, so repeated calls from end, surface
            // destruction and detach release the player only once.
            MediaPlayer m = mp;
            mp = null;
            if (m != null)
            {
                // Listeners are detached first so no late prepare, completion or error callback
                // reaches the layer while it is torn down.
                try { m.setOnCompletionListener(null); m.setOnErrorListener(null); m.setOnPreparedListener(null); } catch (Throwable t) { /* ignore */ }
                try { m.reset(); } catch (Throwable t) { /* ignore */ }
                try { m.release(); } catch (Throwable t) { /* ignore */ }
            }
            Surface s = sfc;
            sfc = null;
            if (s != null) { try { s.release(); } catch (Throwable t) { /* ignore */ } }
        }

        void end(boolean animated)
        {
            if (ended) return;
            ended = true;
            removeCallbacks(this);
            // Muting at once silences the audio during the 220 ms fade while the last frames still
            // show.
            try { if (mp != null && playing) mp.setVolume(0f, 0f); } catch (Throwable t) { /* ignore */ }
            if (animated)
            {
                try
                {
                    // The fade's end action calls remove; the return skips the immediate removal
                    // below.
                    animate().alpha(0f).setDuration(220L).withEndAction(new Remove(this)).start();
                    return;
                }
                catch (Throwable t) { /* caer al cierre inmediato */ }
            }
            // Reached for non-animated ends and when setting up the fade throws.
            remove();
        }

        void remove()
        {
            release();
            restoreBars();
            try
            {
                ViewGroup p = (ViewGroup) getParent();
                // Removing the layer detaches it, which triggers onDetachedFromWindow, whose
                // release and restoreBars find nothing left to do.
                if (p != null) p.removeView(this);
            }
            catch (Throwable t) { /* ignore */ }
        }
    }

    /**
     * Runnable used as the fade's end action, so the layer is removed only after its alpha reaches
     * zero.
     */
    static final class Remove implements Runnable
    {
        final Layer v;
        Remove(Layer v) { this.v = v; }
        @Override public void run() { v.remove(); }
    }
}
