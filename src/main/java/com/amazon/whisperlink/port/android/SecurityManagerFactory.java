package com.amazon.whisperlink.port.android;

import android.content.Context;

import com.amazon.whisperlink.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Creates TrustManager and and KeyManager using the keystore and truststore
 * saved in the application directory
 */
public final class SecurityManagerFactory {
    private static final String TAG = "SecurityManagerFactory";

    // Bouncy Castle keystore type
    private static final String KEY_STORE_TYPE = "BKS";
    private static final String TRUST_STORE_TYPE = "BKS";
    private static final String BKS_KEYSTORE = "BKS";

    private static final String KEY_MANAGER_TYPE = KeyManagerFactory
            .getDefaultAlgorithm();
    private static final String TRUST_MANAGER_TYPE = TrustManagerFactory
            .getDefaultAlgorithm();

    /**
     * Created eagerly, so every caller of getInstance shares one set of key and trust managers.
     */
    private static SecurityManagerFactory instance = new SecurityManagerFactory();

    /**
     * This flag is set only after the key managers are built. If a run fails, the flag stays
     * false, and the next init call runs again, trust manager setup included.
     */
    private static boolean isInitialized = false;

    private KeyManager[] keyManagers;
    private SecureX509TrustManager trustManager = new SecureX509TrustManager();

    private SecurityManagerFactory() {
    }

    /**
     * @return The instance of SecurityManagerFactory
     */
    public static synchronized SecurityManagerFactory getInstance() {
        return instance;
    }

    /**
     * Opens the keystore in the app directory
     * 
     * @param ctx
     *            The application context
     * @throws Exception
     */
    private static InputStream getKeyStore(Context ctx) throws Exception {
        // The file location comes from KeyStoreGenerator. The caller owns the returned stream and
        // must close it.
        File keyStoreFile = KeyStoreGenerator.getKeyStorePath(ctx);
        FileInputStream fis = new FileInputStream(keyStoreFile);
        return fis;
    }

    /**
     * Opens the truststore in the app directory
     * 
     * @param ctx
     *            The application context
     * @throws Exception
     */
    private static InputStream getTrustStore(Context ctx) throws Exception {
        File trustStoreFile = KeyStoreGenerator.getTrustStorePath(ctx);
        FileInputStream fis = new FileInputStream(trustStoreFile);
        return fis;
    }

    /**
     * @return an array of KeyManager's
     */
    public KeyManager[] getKeyManagers() {
        // This is null until init has completed the key manager setup.
        return keyManagers;
    }

    /**
     * @return an array of TrustManager's
     */
    public TrustManager[] getTrustManagers() {
        // Each call returns a new array, but it always wraps the same shared trust manager
        // instance, even if that instance failed to initialize.
        X509TrustManager[] tms = new X509TrustManager[] {
                trustManager,
        };
        return tms;
    }

    /**
     * Initializes the Security managers. Must be called before using any of the
     * managers.
     */
    public synchronized void init(Context ctx) {
        // Once initialization has succeeded, later calls are ignored, whatever context they pass.
        if (isInitialized) {
            return;
        }

        // Initialize trustManager
        trustManager.init(ctx);

        // Initialize keyManager
        try {
            KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance(KEY_MANAGER_TYPE);
            KeyStore ks = loadKeyStore(ctx);

            // loadKeyStore reports every failure as null rather than throwing. The store is
            // cleared and loaded once more, and only one retry is made.
            if (ks == null) {
                // Attempt recovery by recreating keystore
                Log.warning(TAG, "Recreating keystore");
                KeyStoreGenerator.clearKeyStore(ctx);
                ks = loadKeyStore(ctx);
            }

            // The one password from KeyStoreGenerator both opens the store and unlocks the keys in
            // it.
            kmf.init(ks, KeyStoreGenerator.getPassword(ctx).toCharArray());
            keyManagers = kmf.getKeyManagers();

            // Any exception thrown before this line leaves the factory uninitialized, so init can
            // be retried.
            isInitialized = true;
            Log.info(TAG, "Finished initializing SecurityManagerFactory");
        } catch (Exception e) {
            Log.error(TAG, "Failed to initialize SecurityManagerFactory ", e);
        }
    }

    /**
     * @return Keystore generated from the BKS Keystore contained in the file,
     *         or null if it could not be loaded
     */
    private KeyStore loadKeyStore(Context ctx)
            throws Exception {
        // Any failure to open or load, including a missing file, returns null. The stream is
        // closed on every path.
        InputStream is = null;
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(BKS_KEYSTORE);
            is = getKeyStore(ctx);
            ks.load(is, KeyStoreGenerator.getPassword(ctx).toCharArray());
        } catch (Exception e) {
            Log.error(TAG, "Failed to load keystore", e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.error(TAG,
                            "Failed to close keystore file while initializing TrustManagerFactory ",
                            e);
                }
            }
        }
        return ks;
    }

    /**
     * X509 Trust manager for validating certificates. This trust manager first
     * attempts to validate the certificate using our trust store. If this fails
     * it falls back to a trust manager that accepts any certificate.
     */
    private static class SecureX509TrustManager implements X509TrustManager {
        /**
         * This stays null until init has found an X509TrustManager in the trust store factory.
         */
        private X509TrustManager localTrustManager = null;
        private X509TrustManager simpleTrustManager = new SimpleX509TrustManager();

        public void init(Context ctx) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance(TRUST_MANAGER_TYPE);

                KeyStore ts = loadTrustStore(ctx);

                // In case of load failure attempt recovery by recreating
                // truststore
                if (ts == null) {
                    Log.warning(TAG, "Recreating truststore");
                    KeyStoreGenerator.clearTrustStore(ctx);
                    ts = loadTrustStore(ctx);
                }

                tmf.init(ts);

                // Only the first X509TrustManager that the factory returns is kept.
                TrustManager[] tms = tmf.getTrustManagers();
                if (tms != null) {
                    for (TrustManager tm : tms) {
                        if (tm instanceof X509TrustManager) {
                            localTrustManager = (X509TrustManager) tm;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.error(TAG, "Failed to initialize TrustManagerFactory ", e);
            }
        }

        /**
         * @return Truststore generated from the BKS Keystore contained in the
         *         file, or null if it could not be loaded
         */
        private KeyStore loadTrustStore(Context ctx)
                throws Exception {
            InputStream is = null;
            KeyStore ts = null;
            try {
                ts = KeyStore.getInstance(BKS_KEYSTORE);
                is = getTrustStore(ctx);
                ts.load(is, KeyStoreGenerator.getPassword(ctx).toCharArray());
            } catch (Exception e) {
                Log.error(TAG, "Failed to load truststore", e);
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.error(TAG,
                                "Failed to close truststore file while initializing TrustManagerFactory ",
                                e);
                    }
                }
            }
            return ts;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            try {
                // Only the leaf certificate, chain[0], is checked against the local trust store,
                // so the chain must not be empty.
                localTrustManager
                        .checkClientTrusted(new X509Certificate[] { chain[0] },
                                authType);
            } catch (CertificateException e) {
                simpleTrustManager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            try {
                localTrustManager
                        .checkServerTrusted(new X509Certificate[] { chain[0] },
                                authType);
            } catch (CertificateException e) {
                simpleTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // This needs init to have set localTrustManager.
            return localTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Simple trust manager that trust all certificates.
     */
    private static class SimpleX509TrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            Log.info(TAG, "SimpleX509TrustManager.checkClientTrusted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            Log.info(TAG, "SimpleX509TrustManager.checkServerTrusted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            Log.info(TAG, "SimpleX509TrustManager.getAcceptedIssuers");
            return null;
        }
    }
}
