/*
 * Holds the settings for setting up a TLS connection: protocol name, key and trust store types,
 * manager algorithms and passwords, cipher suites and the client-authentication flag. The
 * constructors fill in defaults: TLS, the platform's default key and trust manager algorithms, and
 * BKS stores. setKeyStore and setTrustStore record a password and raise the matching isSet flag.
 * setCipherSuites replaces the suite list with a filtered copy.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public class WPSSLTransportParameters {
    private static final String BKS_KEYSTORE = "BKS";
    private static final String TAG = "WPSSLTransportParameters";
    private static final String TLS_PROTOCOL = "TLS";
    public boolean clientAuth;
    public String[] cipherSuites;
    public boolean isKeyStoreSet;
    public boolean isTrustStoreSet;
    public String keyManagerType;
    public String keyStorePass;
    public String keyStoreType;
    public String protocol;
    public String[] rejectedSuites;
    public String trustManagerType;
    public String trustStorePass;
    public String trustStoreType;

    public WPSSLTransportParameters() {
        this.protocol = TLS_PROTOCOL;
        this.keyManagerType = KeyManagerFactory.getDefaultAlgorithm();
        this.keyStoreType = BKS_KEYSTORE;
        this.trustManagerType = TrustManagerFactory.getDefaultAlgorithm();
        this.trustStoreType = BKS_KEYSTORE;
        this.clientAuth = false;
        this.isKeyStoreSet = false;
        this.isTrustStoreSet = false;
        this.rejectedSuites = new String[]{"null"};
    }

    /**
     * A null protocol keeps the TLS default, cipherSuites is stored as given (so null leaves the
     * suites unset), and the clientAuth argument overrides the false default.
     */
    public WPSSLTransportParameters(String protocol, String[] cipherSuites, boolean clientAuth) {
        this.protocol = TLS_PROTOCOL;
        this.keyManagerType = KeyManagerFactory.getDefaultAlgorithm();
        this.keyStoreType = BKS_KEYSTORE;
        this.trustManagerType = TrustManagerFactory.getDefaultAlgorithm();
        this.trustStoreType = BKS_KEYSTORE;
        this.clientAuth = false;
        this.isKeyStoreSet = false;
        this.isTrustStoreSet = false;
        this.rejectedSuites = new String[]{"null"};
        if (protocol != null) {
            this.protocol = protocol;
        }
        this.cipherSuites = cipherSuites;
        this.clientAuth = clientAuth;
    }

    public WPSSLTransportParameters(String protocol, String[] cipherSuites) {
        this(protocol, cipherSuites, false);
    }

    /**
     * A null manager or store type keeps the current value, but the password is always
     * overwritten, null included, and isKeyStoreSet becomes true either way.
     */
    public void setKeyStore(String keyStorePass, String keyManagerType, String keyStoreType) {
        this.keyStorePass = keyStorePass;
        if (keyManagerType != null) {
            this.keyManagerType = keyManagerType;
        }
        if (keyStoreType != null) {
            this.keyStoreType = keyStoreType;
        }
        this.isKeyStoreSet = true;
    }

    public void setKeyStore(String keyPass) {
        setKeyStore(keyPass, null, null);
    }

    /**
     * Follows the same rules as setKeyStore, applied to the trust store and isTrustStoreSet.
     */
    public void setTrustStore(String trustStorePass, String trustManagerType, String trustStoreType) {
        this.trustStorePass = trustStorePass;
        if (trustManagerType != null) {
            this.trustManagerType = trustManagerType;
        }
        if (trustStoreType != null) {
            this.trustStoreType = trustStoreType;
        }
        this.isTrustStoreSet = true;
    }

    public void setTrustStore(String trustPass) {
        setTrustStore(trustPass, null, null);
    }

    public void requireClientAuth(boolean clientAuth) {
        this.clientAuth = clientAuth;
    }

    /**
     * Builds a new array instead of filtering in place, so the caller's array is untouched; a null
     * array throws NullPointerException and an empty one yields an empty list. With the default
     * reject list {"null"}, TLS_RSA_WITH_NULL_SHA lowercases to a name containing null and is
     * dropped, while TLS_RSA_WITH_AES_128_CBC_SHA is kept.
     */
    public void setCipherSuites(String[] all) {
        List<String> secureSuites = new ArrayList<>(all.length);
        // Keep only suites whose lower-cased name contains none of the rejected tokens
        for (String suite : all) {
            boolean rejected = false;
            for (String reject : this.rejectedSuites) {
                // Locale.ENGLISH keeps the case mapping independent of the device locale. The
                // reject tokens themselves are not lowercased, so only lowercase tokens can ever
                // match.
                if (suite.toLowerCase(Locale.ENGLISH).contains(reject)) {
                    Log.debug(TAG, "Rejected suite " + suite + " because it contains " + reject);
                    rejected = true;
                    break;
                }
            }
            if (!rejected) {
                secureSuites.add(suite);
            }
        }
        this.cipherSuites = secureSuites.toArray(new String[secureSuites.size()]);
        Log.debug(TAG, "Added suites: " + secureSuites);
    }
}
