/*
 * Holds process-wide app state: the application context, one main-thread Handler, a weak reference
 * to the main activity and weak references to each tracked activity. create records the main
 * activity and registers Tracker once. foreground then posts WATCH, which arms DEMO_TICK for when
 * a demo account's time runs out. kick logs out and closes the app's other activities on the main
 * thread. Most steps catch their own exceptions so one failing part does not stop the rest.
 */
package com.caltevik.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// Arranque de la app, seguimiento de las actividades abiertas y cierre de sesión.
final class RpApp {
    private RpApp() {
    }

    /**
     * Holds the application context, so this static field does not keep any activity alive.
     */
    static volatile Context app;
    static Handler handler;
    static WeakReference<Activity> main;
    static boolean tracking;
    /**
     * Every access locks the list itself.
     */
    static final ArrayList<WeakReference<Activity>> open = new ArrayList<>();

    static final Runnable DEMO_TICK = new Runnable() {
        @Override public void run() {
            try {
                Context context = app;
                if (context != null) {
                    RpMac.check(context, true);
                }
            } catch (Throwable ignored) {
            }
        }
    };

    // Programa la revisión de la cuenta demo para cuando venza su plazo.
    static final Runnable WATCH = new Runnable() {
        @Override public void run() {
            try {
                Context context = app;
                Handler local = handler();
                // Cancelling first keeps at most one DEMO_TICK pending, however often WATCH runs.
                local.removeCallbacks(DEMO_TICK);
                if (context == null) return;
                String user = new Api(context).user();
                // Nothing is scheduled without a signed-in user, when the user equals the one in
                // RpMac's preferences, or when RpDemo does not treat them as a demo user.
                if (user.length() == 0 || user.equals(RpMac.prefs(context).getString("user", "")) || !RpDemo.isDemoUser(context, user)) return;
                long until = RpDemo.until(context);
                if (until <= 0) return;
                // The extra 1500 ms lands the check just past the deadline. Example: a deadline 10
                // s ahead waits 11.5 s. One 500 ms past gives 1000 ms. One 5 s past gives -3500,
                // which is below -1000, so it waits 20 s.
                long msUntil = until - System.currentTimeMillis() + 1500;
                long wait = msUntil < -1000 ? 20000 : Math.max(1000, msUntil);
                local.postDelayed(DEMO_TICK, wait);
            } catch (Throwable ignored) {
            }
        }
    };


    /**
     * Lazy creation is synchronized, so callers on any thread share one Handler on the main
     * looper.
     */
    static synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Each step except RpCache.start has its own try, so a failing theme load or RpMac.begin does
     * not skip the later steps.
     */
    static void create(Activity activity) {
        try {
            main = new WeakReference<>(activity);
            app = activity.getApplicationContext();
            RpTheme.load(activity);
        } catch (Throwable ignored) {
        }
        try {
            RpMac.begin(activity);
        } catch (Throwable ignored) {
        }
        RpCache.start(activity, 20_000L);
        try {
            if (!tracking) {
                tracking = true;
                activity.getApplication().registerActivityLifecycleCallbacks(new Tracker());
            }
        } catch (Throwable ignored) {
        }
    }

    static void foreground(Context context) {
        try {
            // Fills in the context when foreground runs before create.
            if (app == null && context != null) app = context.getApplicationContext();
            RpMac.foreground(context);
        } catch (Throwable ignored) {
        }
        watch();
    }

    static void watch() {
        try {
            handler().post(WATCH);
        } catch (Throwable ignored) {
        }
    }

    /**
     * On the main thread, this cancels any pending DEMO_TICK and logs out through the main
     * activity if it is still alive. It then finishes every other live, unfinished activity whose
     * class is in this package, except MainActivity instances. It iterates a copy of open so
     * destroy callbacks can change the list meanwhile.
     */
    static void kick() {
        try {
            handler().post(new Runnable() {
                @Override public void run() {
                    try {
                        handler().removeCallbacks(DEMO_TICK);
                    } catch (Throwable ignored) {
                    }
                    Activity saved = null;
                    try {
                        if (main != null) saved = main.get();
                        if (saved instanceof MainActivity && !saved.isFinishing() && !saved.isDestroyed()) {
                            ((MainActivity) saved).rpLogout();
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        ArrayList<WeakReference<Activity>> local;
                        synchronized (open) {
                            local = new ArrayList<>(open);
                        }
                        for (int i = 0; i < local.size(); i++) {
                            Activity other = local.get(i).get();
                            if (other != null && other != saved && !(other instanceof MainActivity)
                                    && !other.isFinishing()
                                    && other.getClass().getName().startsWith("com.caltevik.mobile.")) {
                                other.finish();
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    static final class Tracker implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle saved) {
            try {
                synchronized (open) {
                    open.add(new WeakReference<>(activity));
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Walking from the end keeps indexes valid while removing both this activity and cleared
         * references.
         */
        @Override public void onActivityDestroyed(Activity activity) {
            try {
                synchronized (open) {
                    for (int i = open.size() - 1; i >= 0; i--) {
                        Activity other = open.get(i).get();
                        if (other == null || other == activity) open.remove(i);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        @Override public void onActivityResumed(Activity activity) {
            RpFont.install(activity);
        }

        @Override public void onActivityStarted(Activity activity) {
        }

        @Override public void onActivityPaused(Activity activity) {
        }

        @Override public void onActivityStopped(Activity activity) {
        }

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }
    }
}
