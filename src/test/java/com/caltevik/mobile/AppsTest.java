/*
 * Checks the Mis Apps partner shelf on a signed-in MainActivity. A partner package that has a
 * launcher activity opens straight away. One that is not installed offers a download, and once the
 * user accepts, the APK is fetched into AppUpdater.apkFile and the installer opens on the
 * provider's URI.
 */
package com.caltevik.mobile;

import static com.caltevik.mobile.Robo.signIn;
import static com.caltevik.mobile.Robo.start;
import static com.caltevik.mobile.Robo.tap;
import static com.caltevik.mobile.Robo.text;
import static com.caltevik.mobile.Robo.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** "Mis Apps": an installed partner app launches; a missing one with an APK downloads and opens the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    @Test public void partnerAppsLaunchOrDownloadAndInstall() {
        MainActivity a = signIn(start());
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        // Install leave is granted up front, so accepting the offer goes straight to the installer
        // with no settings detour.
        pm.setCanRequestPackageInstalls(true);
        ComponentName radio = new ComponentName("com.caltevik.radio", "com.caltevik.radio.Inicio");
        // Registering a MAIN/LAUNCHER activity makes RP Radio count as installed; RP Música has
        // none, so it counts as missing.
        pm.addActivityIfNotPresent(radio);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(radio, launcher);
        waitFor(() -> text(a, "RP Radio") != null && text(a, "RP Música") != null);

        tap(a, "RP Radio");
        Intent launched = shadowOf(a).getNextStartedActivity();
        assertEquals("com.caltevik.radio", launched.getComponent().getPackageName());

        tap(a, "RP Música");
        // Tapping the missing app shows an offer dialog; its positive button starts the download.
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs in the background, so the test waits until some activity has been
        // started.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("content://com.caltevik.mobile.apk/update.apk", String.valueOf(install.getData()));
        // Requires more than 200 KiB on disk, so the installer is not handed an empty or truncated
        // file.
        assertTrue(AppUpdater.apkFile(a).length() > 200 * 1024);
    }
}
