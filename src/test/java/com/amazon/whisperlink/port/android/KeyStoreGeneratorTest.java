/*
 * Tests KeyStoreGenerator and SecurityManagerFactory on the Robolectric application. Key store and
 * trust store paths must sit under the app's files directory, and looking a path up again must not
 * rewrite the file. After a garbage key store is written, init must rebuild a loadable BKS store
 * that holds a "wpmain" key entry whose certificate is signed with SHA-256 and RSA.
 */
package com.amazon.whisperlink.port.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreGeneratorTest {
    @Test
    public void makesReusesAndRecreatesTheStores() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File keyStore = KeyStoreGenerator.getKeyStorePath(context);
        File trustStore = KeyStoreGenerator.getTrustStorePath(context);
        assertEquals(new File(context.getFilesDir(), "keystores/KeyStore.ks"), keyStore);
        assertEquals(new File(context.getFilesDir(), "keystores/TrustStore.ks"), trustStore);
        // Comparing lastModified before and after a second lookup shows that the lookup leaves an
        // existing file untouched.
        long made = keyStore.lastModified();
        assertEquals(keyStore, KeyStoreGenerator.getKeyStorePath(context));
        assertEquals(made, keyStore.lastModified());

        // A store that can't be loaded is made again when the managers are initialized.
        try (FileOutputStream out = new FileOutputStream(keyStore)) {
            out.write("not a key store".getBytes("UTF-8"));
        }
        SecurityManagerFactory.getInstance().init(context);
        assertNotNull(SecurityManagerFactory.getInstance().getKeyManagers());
        // One trust manager is expected from the rebuilt stores.
        assertEquals(1, SecurityManagerFactory.getInstance().getTrustManagers().length);
        KeyStore loaded = KeyStore.getInstance("BKS");
        try (FileInputStream in = new FileInputStream(KeyStoreGenerator.getKeyStorePath(context))) {
            // Loading with getPassword succeeds only if init replaced the garbage bytes with a
            // real BKS store.
            loaded.load(in, KeyStoreGenerator.getPassword(context).toCharArray());
        }
        assertTrue(loaded.isKeyEntry("wpmain"));
        assertEquals("SHA256WITHRSA", ((X509Certificate) loaded.getCertificate("wpmain")).getSigAlgName());
    }
}
