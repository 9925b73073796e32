package com.amazon.whisperlink.port.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.amazon.whisperlink.util.EncryptionUtil;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates and caches this app's BKS keystore and truststore under the files/keystores directory.
 * The keystore holds one self-signed RSA key under WP_KEY_ENTRY_ALIAS.
 */
public class KeyStoreGenerator {

    private static final String TAG = "KeyStoreGenerator";
    private static final String KEY_GEN_ALG = "RSA";

    private static final String SIGNATURE_ALG = "SHA256WithRSA";
    // Happen to be using these KeyStore constants currently
    private static final String KEYSTORE_NAME = "KeyStore.ks";
    private static final String KEYSTORE_TYPE = "BKS";
    private static final String TRUSTSTORE_NAME = "TrustStore.ks";
    private static final String KEYSTORE_ROOT = "keystores";

    // Parameters used to generate certificates
    private static final String COMMON_NAME = "WP";
    private static final String ORG_UNIT = "ExampleUnit";
    private static final String ORG = "ExampleOrg";
    private static final String LOCALITY = "Exampletown";
    private static final String STATE = "CA";
    private static final String COUNTRY_CODE = "USA";

    /**
     * This alias is used to store / get key and certs
     */
    private static final String WP_KEY_ENTRY_ALIAS = "wpmain";

    private static File keystoreFile = null;
    private static File truststoreFile = null;

    private static Map<String, String> pwdMap = new ConcurrentHashMap<String, String>();

    /**
     * Obtain a password for keystore
     *
     * @param ctx
     * @return
     */
    static String getPassword(Context ctx) {
        // Earlier stores are reopened with this password, so it is derived the same way every
        // time. The device id and package name are hashed with String.hashCode, and the 4 hash
        // bytes base64-encode to 8 characters.
        String appId = ctx.getApplicationInfo().packageName;
        String pwd = pwdMap.get(appId);
        if (pwd == null) {
            StringBuilder buf = new StringBuilder();
            String deviceId = Settings.System.ANDROID_ID;
            if ((deviceId != null) && (deviceId.equalsIgnoreCase("android_id"))) {
                deviceId = Build.SERIAL;
            }
            buf.append(deviceId);
            buf.append(appId);
            int hash = buf.toString().hashCode();

            byte[] ba = ByteBuffer.allocate(4).putInt(hash).array();
            pwd = EncryptionUtil.base64Encode(ba);
            pwdMap.put(appId, pwd);
        }
        return pwd;
    }

    /**
     * Get Keystore location on the filesystem.
     *
     * @param ctx
     * @return
     * @throws Exception
     */
    static File getKeyStorePath(Context ctx) throws Exception {

        // The cached File is kept for the life of the process. An existing file is taken as is,
        // without opening it or checking its certificate.
        if (keystoreFile == null) {
            // Setup the KeyStore if it hasn't been set up yet
            File expectedKeyStoreFile = new File(getKeyStoreRoot(ctx), KEYSTORE_NAME);
            // Currently using the presence of the keyStore file as the
            // indicator of whether or not the KeyStore has been setup.
            if (!expectedKeyStoreFile.exists()) {
            keystoreFile = generateKeyStore(ctx, getPassword(ctx), COMMON_NAME, ORG, ORG_UNIT,
                LOCALITY, STATE, COUNTRY_CODE);
            }
            else{
                keystoreFile = expectedKeyStoreFile;
            }
        }

        return keystoreFile;
    }

    /**
     * Get trust store location on the filesystem
     *
     * @param ctx
     * @return
     * @throws Exception
     */
    static File getTrustStorePath(Context ctx) throws Exception {
        if (truststoreFile == null) {
            // Setup the TrustStore if it hasn't been set up yet
            File expectedTrustStoreFile = new File(getKeyStoreRoot(ctx), TRUSTSTORE_NAME);
            // Currently using the presence of the trustStore file as the
            // indicator of whether or not the trustStore has been setup.
            if (!expectedTrustStoreFile.exists()) {
            // Called with null certificates, so a newly generated truststore is empty.
            truststoreFile = generateTrustStore(ctx, getPassword(ctx), null);
            } else {
                truststoreFile = expectedTrustStoreFile;
            }
        }

        return truststoreFile;
    }

    static void clearKeyStore(Context ctx) throws Exception{
        // If no keystore exists yet, one is generated here only to be deleted. Resetting the
        // cached field makes the next getKeyStorePath create a fresh key.
        File keyStoreFile = getKeyStorePath(ctx);
        keyStoreFile.delete();
        keystoreFile = null;
    }


    static void clearTrustStore(Context ctx) throws Exception{
        File trustStoreFile = getTrustStorePath(ctx);
        trustStoreFile.delete();
        truststoreFile = null;
    }

    private static File getKeyStoreRoot(Context ctx) throws FileNotFoundException {
        File dir = new File(ctx.getFilesDir(), KEYSTORE_ROOT);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // mkdirs can fail, or the path can already be a plain file. Both cases end in
        // FileNotFoundException.
        if (!dir.exists() || dir.isFile()) {
            throw new FileNotFoundException(dir.getAbsolutePath() + "directory not found");
        }
        return dir;
    }

    /**
     * Generate the KeyStore to a location on the filesystem
     *
     * @param ctx
     * @param password
     * @param commonName
     * @param org
     * @param orgUnit
     * @param locality
     * @param state
     * @param countryCode
     * @return File with key store
     * @throws Exception
     */
    private static File generateKeyStore(Context ctx, String password, String commonName,
            String org, String orgUnit, String locality, String state, String countryCode)
            throws Exception {

        // BKS needs the BouncyCastle provider. addProvider returns -1 and adds nothing when the
        // provider is already installed.
        Security.addProvider(new BouncyCastleProvider());

        KeyPairGenerator rsaKeyPairGenerator =  KeyPairGenerator.getInstance(KEY_GEN_ALG);
        // Using a 2048 bit key
        rsaKeyPairGenerator.initialize(2048);

        KeyPair rsaKeyPair = rsaKeyPairGenerator.generateKeyPair();

        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        // load(null) creates an empty keystore, which must happen before any entry is set.
        ks.load(null);

        RSAPublicKey rsaPublicKey = (RSAPublicKey) rsaKeyPair.getPublic();
        char[] pw = password.toCharArray();

        RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) rsaKeyPair.getPrivate();

        // Self-signed: the pair's own private key signs, and issuer and subject names are
        // identical.
        X509Certificate certificate = makeCertificate(
                rsaPrivateKey, rsaPublicKey, commonName, org, orgUnit, locality, state, countryCode);
        X509Certificate[] certificateChain = { certificate };

        ks.setKeyEntry(WP_KEY_ENTRY_ALIAS, rsaKeyPair.getPrivate(), pw, certificateChain);

        // Write key store to file
        File keyStoreFile = new File(getKeyStoreRoot(ctx), KEYSTORE_NAME);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(keyStoreFile);
            // The same password protects both the store and the key entry.
            ks.store(fos, pw);
        } finally {
            if (fos != null)
                fos.close();
        }

        return keyStoreFile;
    }

    /**
     * Generate TrustStore to a location on the filesystem
     *
     * @param ctx
     * @param password
     * @param certs
     * @return File that contains the trust store
     * @throws Exception
     */
    private static File generateTrustStore(Context ctx, String password, Certificate[] certs) throws Exception{

        Security.addProvider(new BouncyCastleProvider());

        KeyStore ts = KeyStore.getInstance(KEYSTORE_TYPE);
        ts.load(null);

		// add the trusted certificates
        if (certs!=null) {
			for (Certificate cert : certs) {
				// Each certificate's toString() serves as its alias.
				ts.setCertificateEntry(cert.toString(), cert);
			}
        }

        char[] pw = password.toCharArray();

        // Write trust store to file
        File trustStoreFile = new File(getKeyStoreRoot(ctx), TRUSTSTORE_NAME);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(trustStoreFile);
            ts.store(fos, pw);
        } finally {
            if (fos != null)
                fos.close();
        }

        return trustStoreFile;
    }

    /**
     * Generate a certificate
     *
     * @param issuerPrivateKey
     * @param subjectPublicKey
     * @param commonName
     * @param org
     * @param orgUnit
     * @param locality
     * @param state
     * @param countryCode
     * @return
     * @throws Exception
     */
    private static X509Certificate makeCertificate(PrivateKey issuerPrivateKey,
            PublicKey subjectPublicKey, String commonName, String org, String orgUnit,
            String locality, String state, String countryCode) throws Exception {
        X509Name issuerDN = new X509Name("CN=" + commonName + ", OU=" + orgUnit + ", O=" + org
                + ", L=" + locality + ", ST=" + state + ", C=" + countryCode);
        X509Name subjectDN = new X509Name("CN=" + commonName + ", OU=" + orgUnit + ", O=" + org
                + ", L=" + locality + ", ST=" + state + ", C=" + countryCode);

        Calendar expiry = Calendar.getInstance();
        // Valid for 365 days from creation. getKeyStorePath does not check this date when reusing
        // the file.
        expiry.add(Calendar.DAY_OF_YEAR, 365);

        X509V3CertificateGenerator certificateGenerator = new X509V3CertificateGenerator();
        // Random serial from 0 to Integer.MAX_VALUE - 1, never negative.
        certificateGenerator.setSerialNumber(BigInteger.valueOf(EncryptionUtil.randomGenerator
                .nextInt(Integer.MAX_VALUE)));
        certificateGenerator.setIssuerDN(issuerDN);
        certificateGenerator.setSubjectDN(subjectDN);
        certificateGenerator.setPublicKey(subjectPublicKey);
        certificateGenerator.setNotBefore(new Date());
        certificateGenerator.setNotAfter(expiry.getTime());
        certificateGenerator.setSignatureAlgorithm(SIGNATURE_ALG);

        return certificateGenerator.generate(issuerPrivateKey);
    }

}
