package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (stubs/start): starts the stand-ins, launches the real MainActivity under
 * Robolectric (the app's host here), skips the intro video when it plays ("Saltar"), signs in as
 * a person would when -Dstart.user and -Dstart.pass are given (fills the login's two fields,
 * presses "Entrar", then "Continuar" on the welcome), opens each tab, and saves each screen it reaches as a PNG under target/screens/
 * (Robolectric's NATIVE graphics drawing the window into a bitmap), printing where.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-port-xhdpi")
public class Start {
    private static final String[] TABS = {"Canales", "Películas", "Series", "Cuenta"};
    private Activity activity;
    private int shots;
    private final File dir = new File("target/screens");

    @Test
    public void start() throws Exception {
        StandIn.start();
        StandIn.reset();
        dir.mkdirs();
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        String user = System.getProperty("start.user", "").trim();
        String pass = System.getProperty("start.pass", "").trim();

        warmUp();
        ActivityController<com.caltevik.mobile.MainActivity> controller =
                Robolectric.buildActivity(com.caltevik.mobile.MainActivity.class).setup();
        activity = controller.get();
        settle(20000);
        waitUntil(() -> text("Entrar") != null || tabsShown(), 30000);
        settle(15000);
        shot(tabsShown() ? "inicio" : "login");
        if (!user.isEmpty() && !tabsShown()) {
            List<EditText> fields = all(activity.getWindow().getDecorView(), EditText.class);
            fields.get(0).setText(user);
            fields.get(1).setText(pass);
            text("Entrar").performClick();
            waitUntil(() -> dialogShown() || tabsShown(), 30000);
            settle(15000);
            shot(dialogShown() ? "dialogo" : "entrada");
            if (dialogShown() && text("Continuar") != null) {
                click(text("Continuar"));
                settle(20000);
            }
            if (tabsShown()) shot("inicio");
        }
        if (tabsShown()) {
            for (String tab : TABS) {
                if (text(tab) == null) continue;
                click(text(tab));
                settle(20000);
                shot(tab);
            }
        }
        controller.pause().stop().destroy();
        System.out.println("Pantallas guardadas: " + shots + " en " + dir.getAbsolutePath());
    }

    /**
     * Native graphics look up java.nio classes once, on the thread that first needs them; done here
     * on the main thread, so the app's image threads don't do it with a loader that can't see them.
     */
    private static void warmUp() {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(0xff000000);
        java.nio.ByteBuffer pixels = java.nio.ByteBuffer.allocate(b.getByteCount());
        b.copyPixelsToBuffer(pixels);
        pixels.rewind();
        b.copyPixelsFromBuffer(pixels);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
    }

    /** The intro video covers the window until it ends; a person taps "Saltar". */
    private void skipIntro() throws Exception {
        for (TextView t : all(activity.getWindow().getDecorView(), TextView.class)) {
            if (t.isShown() && t.getText().toString().startsWith("Saltar")) {
                save("intro");
                click(t);
                settle(10000);
                return;
            }
        }
    }

    private boolean tabsShown() {
        return text("Inicio") != null && text("Cuenta") != null && text("Entrar") == null;
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static boolean dialogShown() {
        return dialog() != null;
    }

    /** A shown TextView with this text, in the dialog when one is shown, else in the activity. */
    private TextView text(String s) {
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
        for (TextView t : all(root, TextView.class)) if (t.isShown() && t.getText().toString().equals(s)) return t;
        return null;
    }

    private void click(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(50);
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void waitUntil(java.util.function.BooleanSupplier condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(50);
    }

    /** What a person sees, as text: shown views, their texts and whether images are set. */
    private String look() {
        StringBuilder s = new StringBuilder();
        describe(activity.getWindow().getDecorView(), s);
        Dialog d = dialog();
        if (d != null) describe(d.getWindow().getDecorView(), s.append("|dialog|"));
        return s.toString();
    }

    private static void describe(View v, StringBuilder s) {
        if (!v.isShown()) return;
        s.append(v.getClass().getSimpleName()).append(v.getWidth()).append('x').append(v.getHeight());
        if (v instanceof TextView) s.append('"').append(((TextView) v).getText()).append('"');
        if (v instanceof ImageView) s.append(((ImageView) v).getDrawable() == null ? "-" : "+");
        s.append(';');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), s);
        }
    }

    /** Idles until the screen stays the same for 1.5 s (images loaded, lists filled), at most maxMs. */
    private void settle(long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        String last = look();
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            idle(100);
            String now = look();
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince >= 1500) {
                return;
            }
        }
    }

    private static Bitmap draw(View v, int width, int height) {
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Saves what is shown, after the intro when it covers the window. */
    private void shot(String name) throws Exception {
        skipIntro();
        save(name);
    }

    /** Saves the window (and a shown dialog over it, dimmed behind) as target/screens/NN-name.png. */
    private void save(String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = draw(decor, decor.getWidth(), decor.getHeight());
        Dialog d = dialog();
        if (d != null) {
            Canvas c = new Canvas(screen);
            c.drawColor(0x99000000);
            Bitmap top = draw(d.getWindow().getDecorView(), screen.getWidth(), screen.getHeight());
            c.drawBitmap(top, (screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f, null);
        }
        String safe = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        File f = new File(dir, String.format(java.util.Locale.ROOT, "%02d-%s.png", ++shots, safe));
        try (FileOutputStream out = new FileOutputStream(f)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + f.getAbsolutePath());
    }
}
