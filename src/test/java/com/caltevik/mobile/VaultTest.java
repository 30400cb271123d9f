/*
 * Checks that Vault.wrap seals a random 32-byte key so that unwrap returns it. The sealed text
 * must not hold the key's plain Base64, and unwrap must refuse both a tampered seal and unsealed
 * Base64.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Download keys sealed as DownloadManager stores them. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    @Test public void aWrappedKeyComesBackAndAForeignTextIsRefused() throws Exception {
        byte[] key = Vault.random(32);
        String sealed = Vault.wrap(key);
        // Sealing is more than Base64 encoding.
        assertFalse(sealed.contains(android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP)));
        assertArrayEquals(key, Vault.unwrap(sealed));
        // Replaces the last six characters with a different run, so the forged text always differs
        // from the sealed one.
        String forged = sealed.substring(0, sealed.length() - 6) + (sealed.endsWith("AAAAAA") ? "BBBBBB" : "AAAAAA");
        // Both the tampered seal and the bare Base64 key must throw.
        for (String foreign : new String[]{forged, android.util.Base64.encodeToString(key, android.util.Base64.NO_WRAP)}) {
            try {
                Vault.unwrap(foreign);
                fail(foreign);
            } catch (Exception refused) {
                // expected
            }
        }
    }
}
