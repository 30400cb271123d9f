/*
 * Frees disk space in a single background pass per process. start launches a low-priority daemon
 * thread that optionally sleeps and then calls clean. clean runs three sweeps and sums the bytes
 * they delete: used or day-old installer files in the update cache folder; day-old .tmp, .part and
 * .next leftovers in the artwork cache and the files directory; and idle catalog_ folders of
 * accounts other than the one Api reports. Each sweep is wrapped separately, so a failure in one
 * does not stop the others.
 */
package com.caltevik.mobile;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;

/*
 * Onbellek temizligi: eski guncelleme kurucu dosyalari, yarim kalmis
 * .tmp/.part/.next dosyalari ve baska hesaplarin eski vitrin onbellekleri.
 */
final class RpCache {
    static final long DAY_MS = 86400000L;
    /* Baska hesaplarin vitrin onbellegi 30 gun dokunulmazsa silinir
       (gecerli hesabin klasorune dokunulmaz). */
    static final long OTHER_ACCOUNT_MS = 30L * DAY_MS;
    /**
     * Set on the first accepted call, so later calls return at once for the rest of the process.
     */
    static volatile boolean started;

    private RpCache() {}

    static void start(final Context context, final long delayMs) {
        try {
            if (started || context == null) {
                return;
            }
            started = true;
            final Context app = context.getApplicationContext();
            Thread worker = new Thread(new Runnable() {
                public void run() {
                    try {
                        // A zero or negative delay starts cleaning immediately.
                        if (delayMs > 0L) {
                            Thread.sleep(delayMs);
                        }
                        // The timestamp is taken after the sleep, so file ages are measured when
                        // cleaning actually runs.
                        clean(app, System.currentTimeMillis());
                    } catch (Throwable ignored) {
                    }
                }
            }, "rp-cache");
            worker.setDaemon(true);
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        } catch (Throwable ignored) {
        }
    }

    /* Donus degeri temizlenen bayt sayisidir. */
    static long clean(Context context, long now) {
        long freed = 0L;
        try {
            freed += installers(context, now);
        } catch (Throwable ignored) {
        }
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                File artwork = new File(cacheDir, "artwork");
                // The leftovers sweep of the files directory also covers the rp_logo.img.tmp
                // staging file that RpBrand writes.
                freed += leftovers(artwork, now);
            }
            freed += leftovers(context.getFilesDir(), now);
        } catch (Throwable ignored) {
        }
        try {
            freed += otherAccounts(context, now);
        } catch (Throwable ignored) {
        }
        return freed;
    }

    /**
     * An installer written 20 minutes ago, before the last package update, is deleted; one written
     * 5 minutes ago stays until it is a day old.
     */
    static long installers(Context context, long now) {
        long freed = 0L;
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return freed;
        }
        File[] items = new File(cacheDir, "update").listFiles();
        if (items == null) {
            return freed;
        }
        // Paket dosyadan sonra guncellendiyse kurucu kullanilmis sayilir.
        long lastInstall = 0L;
        try {
            lastInstall = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Throwable ignored) {
        }
        for (int i = 0; i < items.length; i++) {
            File file = items[i];
            if (!file.isFile()) {
                continue;
            }
            long age = now - file.lastModified();
            // The ten-minute floor keeps a file that was just written from being judged consumed.
            boolean consumed = lastInstall > 0 && lastInstall > file.lastModified() && age > 10L * 60L * 1000L;
            if (consumed || age > DAY_MS) {
                long size = file.length();
                // Size is read before deleting and counted only when the delete succeeds.
                if (file.delete()) {
                    freed += size;
                }
            }
        }
        return freed;
    }

    // Bir gunden eski .tmp/.part/.next kalintilarini siler.
    static long leftovers(File directory, long now) {
        long freed = 0L;
        File[] items = directory == null ? null : directory.listFiles();
        if (items == null) {
            return freed;
        }
        for (int i = 0; i < items.length; i++) {
            File file = items[i];
            String name = file.getName();
            if (!file.isFile() || !(name.endsWith(".tmp") || name.endsWith(".part") || name.endsWith(".next"))) {
                continue;
            }
            // Files exactly one day old are kept; only strictly older ones are removed.
            if (now - file.lastModified() <= DAY_MS) {
                continue;
            }
            long size = file.length();
            if (file.delete()) {
                freed += size;
            }
        }
        return freed;
    }

    // Hesap klasorunun adi: SHA-256 ozetinin ilk 12 baytinin hex hali.
    static String catalogDir(String user) {
        try {
            // Twelve digest bytes give 24 lowercase hex digits after the catalog_ prefix; the
            // fallback uses String.hashCode instead.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(user.getBytes("UTF-8"));
            String digits = "0123456789abcdef";
            StringBuilder hex = new StringBuilder("catalog_");
            for (int i = 0; i < 12; i++) {
                int value = hash[i] & 0xFF;
                // High nibble first, then low, so byte 0xAB becomes "ab".
                hex.append(digits.charAt(value >> 4)).append(digits.charAt(value & 15));
            }
            return hex.toString();
        } catch (Throwable ignored) {
            return "catalog_" + Integer.toHexString(user.hashCode());
        }
    }

    /* Gecerli hesabin (yeni ve eski adli) klasorleri disindaki, yalniz dosya
       iceren ve OTHER_ACCOUNT_MS boyunca degismemis vitrin klasorlerini siler. */
    static long otherAccounts(Context context, long now) {
        long freed = 0L;
        File files = context.getFilesDir();
        File[] dirs = files == null ? null : files.listFiles();
        if (dirs == null) {
            return freed;
        }
        Api auth = new Api(context);
        String current = auth.user();
        // An empty current user leaves keep and legacy empty, so every catalog_ folder becomes a
        // candidate.
        String keep = current.length() > 0 ? catalogDir(current) : "";
        // legacy uses the same format as the catalogDir fallback, so the current account's folder
        // is kept under either naming.
        String legacy = current.length() > 0 ? "catalog_" + Integer.toHexString(current.hashCode()) : "";
        for (int d = 0; d < dirs.length; d++) {
            File dir = dirs[d];
            String name = dir.getName();
            if (!dir.isDirectory() || !name.startsWith("catalog_") || name.equals(keep) || name.equals(legacy)) {
                continue;
            }
            File[] items = dir.listFiles();
            if (items == null) {
                continue;
            }
            // Alt klasor iceren klasorler silinmez.
            long newest = dir.lastModified();
            boolean plain = true;
            for (int i = 0; i < items.length; i++) {
                newest = Math.max(newest, items[i].lastModified());
                if (!items[i].isFile()) {
                    plain = false;
                }
            }
            // A files-only folder last touched 31 days ago is emptied; one touched 29 days ago is
            // kept.
            if (plain && now - newest >= OTHER_ACCOUNT_MS) {
                for (int i = 0; i < items.length; i++) {
                    long size = items[i].length();
                    if (items[i].delete()) {
                        freed += size;
                    }
                }
                // The folder delete succeeds only if every file was removed; otherwise the folder
                // stays for a later pass.
                dir.delete();
            }
        }
        return freed;
    }
}
