/*
 * Downloads an update APK to AppUpdater.apkFile and opens AppUpdater.installIntent's content URI
 * through the ContentResolver. The URI must give back the same bytes with the package-archive MIME
 * type, and refuse writes with a SecurityException.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The installer reads the downloaded update through AppUpdater.installIntent's content URI. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    @Test public void theInstallIntentOpensTheDownloadedApk() throws Exception {
        StandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        // The download is capped at RpApps.MAX_APK bytes.
        assertTrue(RpAssets.download("https://descargas.example/rplay/RPlay-0.85.0.apk", AppUpdater.apkFile(app), RpApps.MAX_APK, false));
        Intent install = AppUpdater.installIntent(app);
        byte[] read;
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            read = in.readAllBytes();
        }
        // Bytes read through the content URI equal the file on disk.
        assertArrayEquals(Files.readAllBytes(AppUpdater.apkFile(app).toPath()), read);
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(install.getData()));
        try {
            // Opening the URI for writing must throw.
            app.getContentResolver().openOutputStream(install.getData());
            fail();
        } catch (SecurityException readOnly) {
            // expected
        }
    }
}
