/*
 * Builds PlayerActivity intents with the extras the app's screens pass (url, title, kind, base,
 * item and, for movies, resumePosition). intent() starts the StandIn server and saves the "prueba"
 * credentials before the activity reads them. open() brings the activity up with Robolectric, and
 * player() reads its private libvlc player by reflection. waitFor() advances the main looper
 * clock, and find(), described() and text() search the view tree for assertions.
 */
package com.caltevik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** Opens PlayerActivity with the extras the app's screens give it, against the stand-in server. */
final class PlayerHarness {
    /**
     * Host the StandIn server answers for; media paths follow it as /kind/user/password/id.ext.
     */
    static final String BASE = "http://tv.example:8080";

    private PlayerHarness() {
    }

    static Intent intent(String url, String title, String kind, String item) {
        // The server must be running and the credentials saved before the activity starts, because
        // it reads them when it is created.
        standin.StandIn.start();
        new Api(RuntimeEnvironment.getApplication()).credentials("prueba", "1234");
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("url", url).putExtra("title", title).putExtra("kind", kind).putExtra("base", BASE)
                .putExtra("item", item);
    }

    static Intent movie(int id, long resumeMs) {
        // For id 1001 the URL is BASE + "/movie/prueba/1234/1001.mp4" and the item is
        // {"stream_id":1001,"name":"Película 1001"}.
        return intent(BASE + "/movie/prueba/1234/" + id + ".mp4", "Película " + id, "movie",
                "{\"stream_id\":" + id + ",\"name\":\"Película " + id + "\"}").putExtra("resumePosition", resumeMs);
    }

    static ActivityController<PlayerActivity> open(Intent intent) {
        // setup() runs create, start, post-create, resume and makes the activity visible.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    static MediaPlayer player(PlayerActivity activity) {
        // Reads the private field "player" by name, so renaming it in PlayerActivity breaks these
        // tests.
        return ReflectionHelpers.getField(activity, "player");
    }

    /** Runs the main looper in 100 ms steps of its clock until the condition holds (30 s real at most). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is real time, but each pass advances the looper clock by 100 ms and sleeps
        // only 2 ms, so virtual time runs far ahead. The 3 s progress check needs about 30 passes.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Sin " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
    }

    static View find(View view, Predicate<View> test) {
        // Depth-first, parent before children, so the first match in layout order wins, the root
        // included.
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View described(View root, String description) {
        // Only an exact, visible content-description match counts.
        return find(root, v -> v.isShown() && description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    static TextView text(View root, String start) {
        // Matches visible TextViews whose text starts with the given prefix.
        return (TextView) find(root, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(start));
    }

    static void close(ActivityController<PlayerActivity> controller) {
        // The controller is null when open() threw; idle() then runs tasks that teardown posted.
        if (controller != null) controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
