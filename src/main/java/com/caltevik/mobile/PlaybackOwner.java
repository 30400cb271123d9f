package com.caltevik.mobile;

// Coordina el único reproductor vivo: al reclamarlo otro dueño se detiene el anterior.
final class PlaybackOwner {
    private static Object owner;
    private static Runnable stop;

    /**
     * The state is swapped before the previous releaser runs, so if that releaser calls
     * release(oldOwner) the identity check keeps the new owner. A repeated claim by the current
     * owner changes nothing.
     */
    static void claim(Object candidate, Runnable releaser) {
        if (owner == candidate) return;
        Runnable previous = stop;
        owner = candidate;
        stop = releaser;
        if (previous != null) previous.run();
    }

    /**
     * A release from a stale owner is ignored. The stored releaser is dropped, not run.
     */
    static void release(Object candidate) {
        if (owner == candidate) {
            owner = null;
            stop = null;
        }
    }
}
