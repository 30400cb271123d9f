/*
 * Builds DetailActivity from intents carrying kind, base and an item JSON and checks what it shows
 * and starts. One test finds the item's name in the view tree and checks the brand_logo resource's
 * entry name, width in dp and generated id. The other checks that a resume request starts
 * PlayerActivity once and that recreating the screen does not start it again. find walks the view
 * tree depth first.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    @Test
    public void movieDetailShowsTitleAndBrandLogoFromBuiltResources() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("kind", "movie").putExtra("base", "http://tv.example:8080")
                .putExtra("item", "{\"stream_id\":7,\"name\":\"La Ruta Norte\",\"category_id\":\"10\"}");
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains("La Ruta Norte")));
        assertEquals("brand_logo", activity.getResources().getResourceEntryName(R.drawable.brand_logo));
        // Intrinsic width in pixels times 160 divided by densityDpi gives dp; at 320 dpi a
        // 344-pixel drawable gives 344*160/320 = 172. Integer division truncates any fraction.
        assertEquals(172, activity.getDrawable(R.drawable.brand_logo).getIntrinsicWidth() * 160
                / activity.getResources().getDisplayMetrics().densityDpi);
        // Pins the generated id value, so any resource change that shifts ids fails this test.
        assertEquals(0x7f070056, R.drawable.brand_logo);
    }

    @Test
    public void aResumeRequestPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("kind", "movie").putExtra("base", "http://tv.example:8080").putExtra("resume", true)
                .putExtra("item", "{\"stream_id\":1001,\"name\":\"El Último Guardián\"}");
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so the null check after recreate
        // only sees starts made after it.
        assertEquals(PlayerActivity.class.getName(), shadowOf(detail.get()).getNextStartedActivity().getComponent().getClassName());
        detail.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(detail.get()).getNextStartedActivity());
    }

    /**
     * Pre-order search: the view itself is tested before its children, and the first match stops
     * the walk.
     */
    private static boolean find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (find(group.getChildAt(i), test)) return true;
        }
        return false;
    }
}
