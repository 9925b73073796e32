/*
 * Keeps a shared secret and access level for each peer device, issues HMAC tokens from them, and
 * checks the tokens that arrive. When this side needs a token, getToken reuses the record for the
 * peer's uuid or runs getDeviceRecord. That method calls the peer's AuthDaemonExternalService,
 * sends a proof for each level it can claim, checks the levels and fingerprint the peer returns,
 * and stores the secret. authorize is the other side of the same exchange: it checks the peer's
 * proofs, answers under a fresh nonce and stores a new random secret. checkToken recomputes a
 * token's HMAC from the stored secret and checks its nonce through NonceManager. Records live in a
 * concurrent map that is loaded from storage at construction and written back to storage on worker
 * threads.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.platform.feature.AmazonAccessLevel;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.transport.NonceException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.AuthenticationUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;

/**
 * One instance owns the record map, but authenticatingDevices is static, so the per-uuid
 * serialisation in getToken covers every instance in the process.
 */
public class AuthenticationData {

    private static final String TAG = "AuthenticationData";

    /**
     * Used through the whole token flow: createNonce on both sides, checkNonce when replies and
     * tokens arrive, and removeNonces whenever a record is dropped or a fresh exchange starts.
     */
    private final NonceManager nonceManager;
    /**
     * Made once in the constructor; getDeviceRecordForInternalRoute stores it as the secret of the
     * local device's record.
     */
    private final String internalRouteAuthSecret;

    /**
     * loadRecordsFromDB runs before the internal-route secret is made; when no PlatformCoreManager
     * exists, the map starts empty and only a warning is logged.
     */
    public AuthenticationData(NonceManager nonceManager) {
        this.nonceManager = nonceManager;
        this.loadRecordsFromDB();
        internalRouteAuthSecret = generateRandomSecret();
    }

    /**
     * Fixed HMAC key for the guest level (100). Both sides hash the two transport public keys with
     * it, so this proof depends only on the keys and the nonce, not on any account data.
     */
    private static final String GUEST_ACCESS_SECRET = "GuestSecret";

    /**
     * Gets a token for a remote device. It may run a full network exchange through
     * getDeviceRecord, so it can block on I/O and on other threads that are authenticating the
     * same uuid.
     */
    public AuthToken getTokenForDevice(Description serviceDescription, Device device,
                                       boolean useManualAcceptance, String amazonApplicationIdentifier)
            throws TException, AuthorizationException {
        return getToken(serviceDescription, device, useManualAcceptance, amazonApplicationIdentifier,
                false);
    }

    /**
     * Uses the local device as the peer and never calls the auth daemon; when no adequate record
     * exists, it makes one at level 1337 from internalRouteAuthSecret.
     */
    public AuthToken getTokenForInternalRoute(Description serviceDescription,
                                              String amazonApplicationIdentifier) throws TException, AuthorizationException {
        Log.debug(TAG, "getTokenForInternalRoute:" + serviceDescription + ":" +
                amazonApplicationIdentifier);
        return getToken(serviceDescription, WhisperLinkUtil.getLocalDevice(false), false,
                amazonApplicationIdentifier, true);
    }

    /**
     * Works in three stages: refuse service requirements this code cannot meet, claim the uuid in
     * authenticatingDevices so only one thread per uuid goes on, then reuse or make a record and
     * build the token. The finally block releases the uuid and wakes waiters even when the
     * exchange throws.
     */
    private AuthToken getToken(Description serviceDescription, Device device,
                               boolean useManualAcceptance, String amazonApplicationIdentifier,
                               boolean forInternalRoute) throws TException, AuthorizationException {
        // Checked before any lock or network work, so such services fail at once.
        if (WhisperLinkUtil.serviceRequiresVerification(serviceDescription)) {
            Log.info(TAG, "Verified connections are not supported in this version, failing " +
                    "authentication.");
            throw new AuthorizationException("Cannot create VALIDATED token in this version.");
        }

        // Service level encryption is not supported in this version.
        if (WhisperLinkUtil.serviceRequiresEncryption(serviceDescription)) {
            Log.info(TAG, "Service level encryption is not supported in this version, failing " +
                    "authentication.");
            throw new AuthorizationException("Cannot create SERVICE_ENCRYPTION token in this " +
                    "version.");
        }

        AuthToken token;
        // The service's lowest required level decides whether a stored record is good enough; for
        // example, a record at 100 against a service needing 1000 forces a new exchange.
        int smallestAuthLevel = WhisperLinkUtil.getLowestAuthenticationLevel(serviceDescription);
        // Non-empty only when the service description calls for verified data; it then goes into
        // both the HMAC input and the token.
        String verifiedData = WhisperLinkUtil.buildVerificationData(serviceDescription);
        // A thread whose uuid is already in the set waits on the set's monitor and rechecks after
        // each wake-up. The first thread to find the uuid absent adds it and leaves the loop.
        synchronized (authenticatingDevices) {
            boolean deviceReadyForAuthentication = false;
            long startTime = System.currentTimeMillis();
            while (!deviceReadyForAuthentication) {
                if (authenticatingDevices.contains(device.uuid)) {
                    try {
                        // wait releases the monitor, so the owning thread's finally block can take
                        // it to remove the uuid and call notifyAll.
                        authenticatingDevices.wait();
                    } catch (InterruptedException e) {
                        // Falling through to recheck for wake up
                    }
                    // Checked only after wait returns, against the time of the first attempt; the
                    // limit is 40000 ms, that is 40 seconds.
                    if (System.currentTimeMillis() - startTime > 40000) {
                        // We may have a single thread not releasing for some reason, just fail
                        throw new AuthorizationException("Timed out waiting for authorize");
                    }
                } else {
                    deviceReadyForAuthentication = true;
                    authenticatingDevices.add(device.uuid);
                }
            }
        }
        try {
            // records is a ConcurrentHashMap, so the lookup needs no lock; the claim above keeps
            // two getToken calls for one uuid from replacing the record at the same time.
            DeviceAuthenticationRecord dar = records.get(device.uuid);
            String secret = null;
            int authenticationLevel = 0;
            if (dar != null) {
                secret = dar.secret;
                authenticationLevel = dar.highestLevel;
            }
            // A record is replaced when it is missing, has no secret, or sits below the service's
            // level. Example: highestLevel 100 against a service needing 1000 gives 100 < 1000, so
            // a new exchange runs, and getDeviceRecord throws if the peer still proves less than
            // 1000.
            if ((dar == null) || (secret == null) || (authenticationLevel < smallestAuthLevel)) {
                // No auth record, or it is not current enough, get a new one.
                if (forInternalRoute) {
                    dar = getDeviceRecordForInternalRoute();
                } else {
                    dar = getDeviceRecord(device, secret, smallestAuthLevel, useManualAcceptance);
                }
                Log.debug(TAG, "Assigning shared secrets with device: " + device.uuid);
                secret = dar.secret;
            }
            // createdLocally picks the nonce series. getDeviceRecord stores false, while
            // internal-route and authorize records store true; checkToken inverts the flag when
            // the sender is the local uuid.
            long nonce = nonceManager.createNonce(device.uuid, dar.createdLocally);
            try {
                // A verified token also hashes verifiedData and its length; checkToken on the
                // receiving side rebuilds the same four values, with the sender's uuid first.
                if (!StringUtil.isEmpty(verifiedData)) {
                    // A token carrying verified data is made only when the AmazonAccessLevel
                    // feature exists and accepts amazonApplicationIdentifier; otherwise the
                    // request fails here.
                    if (!PlatformManager.getPlatformManager().isFeatureSupported(
                            AmazonAccessLevel.class)) {
                        throw new AuthorizationException("Amazon Access Level not Supported");
                    }
                    if (!PlatformManager.getPlatformManager().getFeature(
                            AmazonAccessLevel.class).isAmazonApplication(
                            amazonApplicationIdentifier)) {
                        throw new AuthorizationException("Not an Amazon Signed App: " +
                                amazonApplicationIdentifier);
                    }
                    token = new AuthToken(EncryptionUtil.hmacEncrypt(
                            new String[]{WhisperLinkUtil.getLocalDeviceUUID(),
                                    device.uuid, verifiedData, Integer.toString(
                                    verifiedData.length())}, nonce,
                            secret.getBytes("UTF-8")), nonce);
                    token.setVerifiedData(verifiedData);
                } else {
                    // Plain token: an HMAC over the local and peer uuids with the nonce, keyed by
                    // the shared secret's UTF-8 bytes. This is the form checkToken checks when no
                    // verified data is set.
                    token = new AuthToken(EncryptionUtil.hmacEncrypt(
                            new String[]{WhisperLinkUtil.getLocalDeviceUUID(),
                                    device.uuid}, nonce,
                            secret.getBytes("UTF-8")), nonce);
                }
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this wrap exists only to satisfy the checked
                // exception.
                throw new EncryptionException(e);
            }
        } finally {
            synchronized (authenticatingDevices) {
                // A missing uuid here means the claim rule was broken; the error is logged, but
                // the release still goes on.
                if (!authenticatingDevices.remove(device.uuid)) {
                    Log.error(TAG, "Synchronization error in authenticate device!");
                }
                // notifyAll is needed rather than notify, because waiters for other uuids share
                // this monitor and each must recheck its own uuid.
                authenticatingDevices.notifyAll();
            }
        }
        return token;
    }

    /**
     * Builds the local device's record directly, at level 1337 with the per-instance secret and
     * createdLocally true, without any remote exchange. putRecord also writes it to storage.
     */
    private DeviceAuthenticationRecord getDeviceRecordForInternalRoute() {
        final Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        Log.debug(TAG, "getDeviceRecordForInternalRoute: " + localDevice.uuid);
        final int DEVICE_ACCESS_LEVEL = 1337;
        final DeviceAuthenticationRecord dar =
                new DeviceAuthenticationRecord(internalRouteAuthSecret, DEVICE_ACCESS_LEVEL, true);
        putRecord(localDevice.uuid, dar);
        return dar;
    }

    /**
     * Client half of the exchange; authorize on the peer is the server half. It always sends a
     * guest proof, and also household and account proofs when the AccountInfoProvider returns
     * them, all bound to both transport keys and this side's nonce. It then checks the peer's
     * answers under the peer's cnonce. The stored level is the highest one the peer proved.
     */
    private DeviceAuthenticationRecord getDeviceRecord(Device device, String currentSecret,
                                                       int authenticationLevel, boolean useManualAcceptance) throws NonceException, TException,
            AuthorizationException, EncryptionException {
        /*
            Connect to daemon
            Generate challenges
            Verify the returned challenges and store the shared secret
            return it.
        */
        nonceManager.removeNonces(device.uuid);
        // get our initial challenge
        long nonce = nonceManager.createNonce(device.uuid, false);
        // Needed both to build the household and account proofs and to check the peer's answers to
        // them.
        AccountInfoProvider acctInfo = PlatformCoreManager.getPlatformManager()
                .getFeature(AuthenticationFeatures.class).getAccountInfoProvider();
        Connection<AuthDaemonExternal.Iface, AuthDaemonExternal.Client> conn = null;
        Map<String, String> levels;
        ReturnAuthParameters ret = null;
        String remoteKey;
        String localKey;
        try {
            // Connects to the peer's AuthDaemonExternalService. Any failure from connecting
            // through authDevice, including the AuthorizationException from the key check below,
            // is wrapped as a TException by the catch.
            conn = new Connection<AuthDaemonExternal.Iface, AuthDaemonExternal.Client>(
                    device,
                    AuthDaemonExternalService.SERVICE_DESCRIPTION,
                    new AuthDaemonExternal.Client.Factory()
            );
            final AuthDaemonExternal.Iface authClient = conn.connect();
            levels = new HashMap<String, String>(3);
            final TWhisperLinkTransport trans = conn.getWhisperLinkTransport();
            // Both public keys come from the connection's transport, and every proof hashes them,
            // so each proof is tied to this connection's key pair.
            remoteKey = trans.getRemotePublicKey();
            localKey = trans.getLocalPublicKey();
            // Empty keys, or one key used on both ends, stop the exchange before any proof is
            // built.
            if (StringUtil.isEmpty(localKey) || StringUtil.isEmpty(remoteKey)
                    || localKey.equals(remoteKey)) {
                throw new AuthorizationException("Unable to create unique SSL transport");
            }
            String level;
            level = Integer.valueOf(100).toString();
            // Guest proof: an HMAC of [local key, remote key] under this side's nonce. The peer's
            // authorize computes [remoteKey, localKey] from its own view, which is the same list.
            levels.put(level,
                    EncryptionUtil.hmacEncrypt(new String[]{localKey, remoteKey}, nonce,
                            GUEST_ACCESS_SECRET.getBytes("UTF-8")));
            // A null result means this side cannot claim household level, so the entry is left out
            // and the peer has nothing to grant 1000 for.
            String secret = acctInfo.generateEncryptedHouseholdInfo(localKey, remoteKey, nonce);
            if (secret != null) {
                level = Integer.valueOf(1000).toString();
                levels.put(level, secret);
            }
            secret = acctInfo.generateEncryptedAccountInfo(localKey, remoteKey, nonce);
            if (secret != null) {
                level = Integer.valueOf(1337).toString();
                levels.put(level, secret);
            }

            // The levels are sent together with this device as the requester; ret is left null
            // only when the map is empty.
            if (levels.size() != 0) {
                final AuthParameters params = new AuthParameters(levels, nonce);
                // Lets the peer's authorize fall back to a manual-approval request when none of
                // the proofs is accepted.
                params.setUseManualApproval(useManualAcceptance);
                ret = authClient.authDevice(params, WhisperLinkUtil.getLocalDevice(false));
            }
        } catch (Exception e) {
            throw new TException(e);
        } finally {
            // Closed whether the call succeeded or threw, because the exchange needs only the one
            // authDevice call.
            if (conn != null) {
                conn.close();
            }
        }

        // An empty ReturnAuthParameters, which authorize returns when manual approval is refused
        // or unavailable, has no secret and ends the exchange here.
        if ((ret == null) || (ret.secret == null)) {
            // Failed.  We are done here.
            Log.debug(TAG, "This device did not create shared secret with device: " +
                    WhisperLinkUtil.printDeviceUuid(device));
            throw new AuthorizationException("Not authorized for any private access");
        } else {
            // From here on, nonce is the peer's cnonce. It must pass NonceManager before any
            // returned proof is trusted, and checkNonce throws NonceException when it fails.
            nonce = ret.cnonce;
            nonceManager.checkNonce(device.uuid, false, nonce);
            // Starts at 0 and only rises. Every known entry must validate or the whole exchange
            // fails, unknown numeric keys are logged and skipped, and a non-numeric key makes
            // Integer.valueOf throw NumberFormatException.
            int effectiveLevel = 0;
            for (Map.Entry<String, String> e : ret.levels.entrySet()) {
                String lvl = e.getKey();
                String validateString = e.getValue();
                switch (Integer.valueOf(lvl)) {
                    case 100:
                        try {
                            // The peer's guest answer must equal the HMAC of the same key pair
                            // under the cnonce, which it can build only with the guest key and
                            // this connection's keys.
                            if (!EncryptionUtil.hmacEncrypt(new String[]{localKey, remoteKey},
                                    nonce, GUEST_ACCESS_SECRET.getBytes("UTF-8")).
                                    equals(validateString)) {
                                Log.error(TAG, "Secrets for Guest level do not match! " +
                                        "Possible hack attempt.");
                                throw new AuthorizationException("Illegal returned secret");
                            }
                        } catch (UnsupportedEncodingException e1) {
                            throw new EncryptionException(e1);
                        }
                        // This takes the maximum of effectiveLevel and 100, and each case only
                        // raises the level, so the map's order does not matter; entries 1337 then
                        // 100 still give 1337.
                        effectiveLevel = (effectiveLevel < 100)
                                ? 100 :
                                effectiveLevel;
                        break;
                    case 1000:
                        // The key order localKey, remoteKey matches how the peer's authorize built
                        // this answer from its own remoteKey and localKey.
                        if (!acctInfo.sameHousehold(validateString, localKey, remoteKey, nonce)) {
                            Log.error(TAG, "Secrets for Household level do not match! " +
                                    "Possible hack attempt.");
                            throw new AuthorizationException("Illegal returned secret");
                        }
                        effectiveLevel = (effectiveLevel < 1000)
                                ? 1000 :
                                effectiveLevel;
                        break;
                    case 1337:
                        if (!acctInfo.sameAccount(validateString, localKey, remoteKey, nonce)) {
                            Log.error(TAG, "Secrets for Account level do not match! " +
                                    "Possible hack attempt.");
                            throw new AuthorizationException("Illegal returned secret");
                        }
                        effectiveLevel = (effectiveLevel < 1337)
                                ? 1337 :
                                effectiveLevel;
                        break;
                    default:
                        Log.warning(TAG, "Unknown account level ignored: " + lvl);
                }
            }
            try {
                // The peer sent an HMAC over [its requester's uuid, its own uuid] under the
                // cnonce, keyed by the new secret. From this side that list is [local uuid, peer
                // uuid], which is what is computed here.
                String checkHash = EncryptionUtil.hmacEncrypt(new String[]{WhisperLinkUtil.
                        getLocalDeviceUUID(), device.uuid}, nonce,
                        ret.secret.getBytes("UTF-8"));
                if (!checkHash.equals(ret.fingerprint)) {
                    Log.error(TAG, "Invalid fingerprint on secret exchange with device: " +
                            WhisperLinkUtil.printDeviceUuid(device));
                    throw new AuthorizationException("Invalid secret exchange");
                }
            } catch (UnsupportedEncodingException e2) {
                throw new EncryptionException(e2);
            }

            // Looks pretty good, better save this stuff
            Log.debug(TAG, "Assigning shared secrets with device: " + device.uuid);
            String secret = ret.secret;
            // createdLocally false marks a secret issued by the peer; getToken passes this flag to
            // createNonce.
            final DeviceAuthenticationRecord dar =
                    new DeviceAuthenticationRecord(secret, effectiveLevel, false);
            // Saved before the level comparison, so a record below the requested level stays
            // stored and a later request that needs less can reuse it without a new exchange.
            putRecord(device.uuid, dar);
            // Example: the service needs 1000 but the peer proved only 100, so the record at 100
            // is kept and AuthorizationException is thrown.
            if (effectiveLevel < authenticationLevel) {
                Log.debug(TAG, "This device does not have high enough auth level with " +
                        "device " + device.uuid);
                Log.info(TAG, "Attempted level " + authenticationLevel +
                        " vs. highest level " + effectiveLevel);
                throw new AuthorizationException("Not authorized at requested level");
            } else {
                return dar;
            }
        }
    }

    /**
     * Installs a record with a fresh random secret at one of the accepted levels, without any
     * exchange. Tokens from the peer match it only if the peer holds the same secret.
     */
    public void createTrustedAuthRecord(int authLevel, Device device) {
        if ((device == null) || (device.uuid == null)) {
            throw new IllegalArgumentException("Device/UUID cannot be null :" +
                    WhisperLinkUtil.printDeviceUuid(device));
        }
        if (!isValidAuthLevel(authLevel)) {
            throw new IllegalArgumentException("Invalid Auth Level :" + authLevel);
        }
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        // The local uuid is refused with a log but no exception, which leaves its internal-route
        // record unchanged.
        if ((localDevice != null) && localDevice.uuid.equals(device.uuid)) {
            Log.error(TAG, "Cannot add a trusted record for the local device: " +
                    WhisperLinkUtil.printDeviceUuid(device));
            return;
        }

        Log.debug(TAG, "Force assigning shared secrets with device: " + device.uuid +
                ": at auth level :" + authLevel);
        String secret = generateRandomSecret();
        final DeviceAuthenticationRecord dar =
                new DeviceAuthenticationRecord(secret, authLevel, true);
        putRecord(device.uuid, dar);
    }

    /**
     * 16 bytes from EncryptionUtil.randomGenerator, encoded with base64Encode. Callers use the
     * UTF-8 bytes of this string, not the raw bytes, as the HMAC key.
     */
    private String generateRandomSecret() {
        byte[] secret = new byte[16];
        EncryptionUtil.randomGenerator.nextBytes(secret);
        return EncryptionUtil.base64Encode(secret);
    }

    /**
     * Accepts exactly 0, 100, 1000 and 1337: the three levels the exchange handles, plus 0.
     */
    private boolean isValidAuthLevel(int authLevel) {
        boolean validAuthLevel;
        switch (authLevel) {
            case 0:
            case 100:
            case 1000:
            case 1337:
                validAuthLevel = true;
                break;
            default:
                validAuthLevel = false;
                break;
        }
        return validAuthLevel;
    }

    /**
     * Also clears the uuid's nonces. It returns false when no record existed, but the nonces are
     * cleared either way.
     */
    public boolean revokeToken(String devUUID) {
        return removeRecord(devUUID);
    }

    /**
     * Removes every record at or above levelToRevoke; for example, 1000 removes household and
     * account records but keeps guest ones, and 0 removes all. Iterator.remove on the
     * ConcurrentHashMap's entry view permits removal during the loop. Returns how many were
     * removed.
     */
    public int revokeAll(int levelToRevoke) {
        Iterator<Map.Entry<String, DeviceAuthenticationRecord>> i = records.entrySet().iterator();
        int revoked = 0;
        while (i.hasNext()) {
            Map.Entry<String, DeviceAuthenticationRecord> e = i.next();
            if (e.getValue().highestLevel >= levelToRevoke) {
                String uuid = e.getKey();
                removeRecordFromDB(uuid);
                nonceManager.removeNonces(uuid);
                i.remove();
                revoked++;
            }
        }
        return revoked;
    }

    /**
     * Returns a separate map from uuid to highestLevel; later changes to records do not appear in
     * it.
     */
    public Map<String, Integer> getCurrentLevels() {
        HashMap<String, Integer> copy;
        synchronized (this) {
            copy = new HashMap<String, Integer>(records.size());
            Iterator<Map.Entry<String, DeviceAuthenticationRecord>> i = records.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry<String, DeviceAuthenticationRecord> e = i.next();
                copy.put(e.getKey(), e.getValue().highestLevel);
            }
        }

        return copy;
    }

    /**
     * Server half of getDeviceRecord. It checks each level the peer claims against this side's own
     * data, answers each accepted level with a proof under a fresh cnonce, and returns a new
     * random secret with a fingerprint. Any old record for the peer is dropped first, so a call
     * that throws leaves the peer with no record.
     */
    public ReturnAuthParameters authorize(AuthParameters params, Device device, long timeout,
                                          TWhisperLinkTransport trans) throws EncryptionException, AuthorizationException {
        Log.debug(TAG, "Authorization request from  :" + WhisperLinkUtil.printDeviceUuid(device) +
                ": channel :" + trans.getChannel());

        DeviceAuthenticationRecord dar = records.get(device.uuid);
        if (dar != null) {
            Log.error(TAG, "Already Authenticated with that device! (removing old record)");
            // removeRecord also clears the uuid's nonces, before the new cnonce is created below.
            removeRecord(device.uuid);
        }
        AccountInfoProvider acctInfo = null;
        // acctInfo is fetched only when levels were sent; with an empty map the loop below never
        // runs, so it is not needed.
        if (params.levels.size() != 0) {
            acctInfo = PlatformCoreManager.getPlatformManager().getFeature(AuthenticationFeatures.class).
                    getAccountInfoProvider();
        }
        Map<String, String> returnedMap;
        long nonce;
        // The cnonce is created with true, the same flag that createdLocally gets on the record
        // stored below.
        long cnonce = nonceManager.createNonce(device.uuid, true);
        String localKey = trans.getLocalPublicKey();
        String remoteKey = trans.getRemotePublicKey();
        if (StringUtil.isEmpty(localKey) || StringUtil.isEmpty(remoteKey)
                || localKey.equals(remoteKey)) {
            throw new AuthorizationException("Unable to create unique SSL transport");
        }
        boolean authorized = false;
        Map<String, String> peerLevels = params.levels;
        returnedMap = new HashMap<String, String>(peerLevels.size());
        nonce = params.nonce;
        // The peer's nonce must pass NonceManager before any proof is checked; a failure ends
        // authorize before any level is granted.
        nonceManager.checkNonce(device.uuid, true, nonce);
        Integer effectiveLevel = 0;
        GuestAccountInfoProvider guestAccountInfo = null;
        // Optional feature: without it, guest proofs are never accepted and manual approval cannot
        // be requested.
        if (PlatformManager.getPlatformManager().
                isFeatureSupported(GuestAccountInfoProvider.class)) {
            guestAccountInfo = PlatformManager.getPlatformManager().
                    getFeature(GuestAccountInfoProvider.class);
        }
        for (Map.Entry<String, String> e : peerLevels.entrySet()) {
            String lvl = e.getKey();
            String validateString = e.getValue();
            switch (Integer.valueOf(lvl)) {
                case 100:
                    try {
                        // Guest level is granted only to a peer on a private channel or with guest
                        // privileges, and only when its HMAC over [its key, this key] under its
                        // nonce matches. The answer uses the same key order under the cnonce.
                        if ((guestAccountInfo != null) &&
                                (guestAccountInfo.connectedPrivately(trans.getChannel(), device) ||
                                        guestAccountInfo.hasGuestPrivileges(device))) {
                            if (EncryptionUtil.hmacEncrypt(new String[]{remoteKey, localKey},
                                    nonce, GUEST_ACCESS_SECRET.getBytes("UTF-8")).
                                    equals(validateString)) {
                                returnedMap.put(e.getKey(),
                                        EncryptionUtil.hmacEncrypt(new String[]{remoteKey,
                                                        localKey},
                                                cnonce, GUEST_ACCESS_SECRET.getBytes("UTF-8")));

                                authorized = true;
                                // effectiveLevel is an Integer, so compareTo is used; the result
                                // is still the highest level accepted so far.
                                effectiveLevel = (effectiveLevel.compareTo(100) < 0) ? 100 :
                                        effectiveLevel;
                            }
                        }
                    } catch (UnsupportedEncodingException uee) {
                        throw new EncryptionException(uee);
                    }
                    break;
                case 1000:
                    try {
                        // A failed household match is not an error: the entry is skipped and the
                        // loop goes on. Only a TException from the provider ends the call.
                        if (acctInfo.sameHousehold(validateString, remoteKey, localKey, nonce)) {
                            returnedMap.put(e.getKey(),
                                    acctInfo.generateEncryptedHouseholdInfo(remoteKey,
                                            localKey, cnonce));

                            authorized = true;
                            effectiveLevel = (effectiveLevel.compareTo(1000) < 0)
                                    ? 1000 : effectiveLevel;
                        }
                    } catch (TException te) {
                        throw new AuthorizationException(te);
                    }
                    break;
                case 1337:
                    try {
                        if (acctInfo.sameAccount(validateString, remoteKey, localKey, nonce)) {
                            String retSecret = acctInfo.generateEncryptedAccountInfo(remoteKey,
                                    localKey, cnonce);
                            // A null answer after a successful match becomes a TException, which
                            // the catch below turns into an AuthorizationException.
                            if (retSecret == null) {
                                throw new TException("Amazon Account became null after " +
                                        "validating keys similar");
                            }
                            returnedMap.put(e.getKey(), retSecret);

                            authorized = true;
                            effectiveLevel = (effectiveLevel.compareTo(1337) < 0)
                                    ? 1337 : effectiveLevel;
                        }
                    } catch (TException te) {
                        throw new AuthorizationException(te);
                    }
                    break;
                default:
                    Log.warning(TAG, "Unknown account level ignored: " + lvl);
            }
        }

        ReturnAuthParameters ret;
        // One accepted level is enough, and the record gets the highest level accepted.
        if (authorized) {
            String secret = generateRandomSecret();
            dar = new DeviceAuthenticationRecord(secret, effectiveLevel, true);
            putRecord(device.uuid, dar);
            try {
                // The fingerprint is over [peer uuid, local uuid], keyed by the new secret; the
                // peer checks it as [its uuid, this uuid], which is the same list.
                String fingerPrint = EncryptionUtil.hmacEncrypt(new String[]{device.uuid,
                                WhisperLinkUtil.getLocalDeviceUUID()},
                        cnonce, secret.getBytes("UTF-8"));
                ret = new ReturnAuthParameters(returnedMap, cnonce, secret, fingerPrint);
            } catch (UnsupportedEncodingException e) {
                throw new EncryptionException(e);
            }
        } else {
            // Nothing was proved. When manual approval was asked for, the request waits up to
            // timeout for acceptance through guestAccountInfo; otherwise the last branch runs.
            if (params.isSetUseManualApproval() && params.isUseManualApproval()) {
                if (guestAccountInfo != null) {
                    guestAccountInfo.addNewRequest(device);
                    Log.debug(TAG, "No authorization found, waiting for manual acceptance");
                    // On acceptance, authorize runs again with timeout 0, so a second failure
                    // returns the empty result without waiting again; the recursion goes at most
                    // one level deep.
                    if ((timeout > 0) && guestAccountInfo.listenForRequest(device, timeout)) {
                        // Manually accepted, authorize again without waiting.
                        return authorize(params, device, 0, trans);
                    } else {
                        // The empty result has no secret, which the peer's getDeviceRecord treats
                        // as failure.
                        ret = new ReturnAuthParameters();
                    }
                } else {
                    ret = new ReturnAuthParameters();
                }
            } else {
                // Without manual approval, a record is still stored and a secret returned, at
                // effectiveLevel 0 when no level was proved.
                String secret = generateRandomSecret();
                dar = new DeviceAuthenticationRecord(secret, effectiveLevel, true);
                putRecord(device.uuid, dar);
                try {
                    String fingerPrint = EncryptionUtil.hmacEncrypt(new String[]{device.uuid, WhisperLinkUtil.getLocalDeviceUUID()},
                            cnonce, secret.getBytes("UTF-8"));
                    ret = new ReturnAuthParameters(returnedMap, cnonce, secret, fingerPrint);
                } catch (UnsupportedEncodingException e) {
                    throw new EncryptionException(e);
                }
            }
        }
        return ret;
    }

    /**
     * Checks a token from devUUID for service sid in this order: service rules through
     * AuthenticationUtil, the stored record's secret and level, the verified-data tags, the HMAC,
     * agreement on signed apps, and the nonce last. A hash mismatch revokes the record; every
     * other failure returns a code and leaves the record in place.
     */
    public AuthResult checkToken(final AuthToken token, String sid, final String devUUID,
                                 int version) throws AuthorizationException, EncryptionException, WPTException {
        Description s = WhisperLinkUtil.quickDescriptionLookup(new DescriptionFilter(sid,
                WhisperLinkUtil.getLocalDevice(false)));
        // A non-null result means the service description alone decides the outcome, so no record
        // is consulted.
        AuthResult result = AuthenticationUtil.checkServiceDescription(s, version);
        if (result != null) return result;

        boolean tokenRequiresAmazonApp = false;
        // A missing record and a record without a secret both give NO_AUTHORIZATION_RECORD with
        // level 0.
        DeviceAuthenticationRecord dar = records.get(devUUID);
        if (dar == null) {
            Log.debug(TAG, "Can't find auth record for uuid=" + devUUID);
            result = new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
        } else {
            Log.debug(TAG, "Found record for uuid=" + devUUID + ", createdLocally=" + dar.createdLocally);
            String secret = dar.secret;
            int authorizationLevel = dar.highestLevel;
            Log.debug(TAG, "checkToken: " + authorizationLevel);
            if (secret == null) {
                result = new AuthResult(AuthResultCode.NO_AUTHORIZATION_RECORD, 0);
            } else if (authorizationLevel < WhisperLinkUtil.getLowestAuthenticationLevel(s)) {
                Log.info(TAG, "Current access level " + authorizationLevel + " " +
                        "less than requested level " + WhisperLinkUtil.getLowestAuthenticationLevel(s));
                result = new AuthResult(AuthResultCode.NOT_AUTHORIZED, authorizationLevel);
            } else {
                try {
                    // Tags are checked before the HMAC, so a token with a bad tag is refused
                    // without revoking the record.
                    if (token.isSetVerifiedData() && !StringUtil.isEmpty(token.getVerifiedData())) {
                        String data = token.getVerifiedData();

                        // Data of the form key:value,key:value becomes a TreeMap, so the loop
                        // visits the keys in sorted order.
                        Map<String, String> requestedVerifiedData = parseVerifiedData(data);
                        for (Map.Entry<String, String> entry : requestedVerifiedData.entrySet()) {
                            String key = entry.getKey();
                            if ("sid".equals(key)) {
                                // A sid tag must name this very service; any other value is
                                // refused at once with level 0.
                                if (!s.sid.equals(entry.getValue())) {
                                    Log.error(TAG, "Requested SID does not match the fingerprinted SID!");
                                    result = new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                    return result;
                                }
                            } else if ("aa".equals(key)) {
                                tokenRequiresAmazonApp = true;
                                String packageName = null;

                                PlatformCoreManager pcm = PlatformCoreManager.getPlatformManager();
                                if (pcm.isFeatureSupported(AmazonAccessLevel.class)) {
                                    try {
                                        packageName = pcm.getRegistrar().getAppId(s.getSid());
                                    } catch (TException te) {
                                        Log.error(TAG, "Can't get package name, message=" + te.getMessage());
                                    }

                                    if ((packageName == null) || (!pcm.getFeature(AmazonAccessLevel.class).isAmazonApplication(packageName))) {
                                        Log.error(TAG, "Unable to prove package is an Amazon " +
                                                "signed app: " + packageName);
                                        result = new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                        return result;
                                    }
                                } else {
                                    result = new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                    return result;
                                }
                            } else if ("ss".equals(key)) {
                                // Service Signing is not supported, reject the connection.
                                Log.error(TAG, "Service Signing unsupported in this version, failing " +
                                        "authentication.");
                                result = new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                return result;
                            } else {
                                // Unknown keys that start with req- are mandatory and fail the
                                // check; any other unknown key is logged and ignored.
                                if (key.startsWith("req-")) {
                                    Log.error(TAG, "Unknown required tag in verified data, failing " +
                                            "authentication.");
                                    result = new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                                    return result;
                                }
                                Log.error(TAG, "Unknown tag in verified header data, ignoring the " +
                                        "data");
                            }
                        }
                        // HMAC over [sender uuid, local uuid, data, data length] with the token's
                        // nonce and the stored secret; it must equal the hashedSecret that
                        // getToken built on the sender.
                        if (!EncryptionUtil.hmacEncrypt(new String[]{devUUID,
                                        WhisperLinkUtil.getLocalDeviceUUID(), data,
                                        Integer.toString(data.length())},
                                token.nonce, secret.getBytes("UTF-8")).equals(token.hashedSecret)) {
                            // A mismatch means the two sides hold different secrets, so the record
                            // is dropped and the next token from that uuid finds no record.
                            revokeToken(devUUID);
                            Log.error(TAG, "Hashed secrets do not match for validated data, " +
                                    "rejecting token! (data)" + data + Integer.toString(data.length()));
                            result = new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
                            return result;
                        }
                    } else if (!EncryptionUtil.hmacEncrypt(new String[]{devUUID,
                            WhisperLinkUtil.getLocalDeviceUUID()},
                            token.nonce, secret.getBytes("UTF-8")).equals(token.hashedSecret)) {
                        revokeToken(devUUID);
                        Log.error(TAG, "Hashed secrets do not match, rejecting token!");
                        result = new AuthResult(AuthResultCode.INVALID_AUTHORIZATION_RECORD, 0);
                        return result;
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new EncryptionException(e);
                }

                boolean serviceRequiresAmazonApp = WhisperLinkUtil.serviceRequiresAmazonSigning(s);
                // The aa tag and the service's own signing requirement must agree both ways: a
                // tagged token for an unsigned service fails, and so does the reverse.
                if (serviceRequiresAmazonApp != tokenRequiresAmazonApp) {
                    Log.error(TAG, "Expected both local (" + serviceRequiresAmazonApp + ") and " +
                            "remote (" + tokenRequiresAmazonApp + ") service to be an Amazon Signed " +
                            "App, failing authentication.");
                    result = new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
                    return result;
                } else {
                    try {
                        // The nonce flag is normally the record's createdLocally, but it is
                        // inverted for the local uuid; for example, an internal-route record with
                        // createdLocally true is checked with false.
                        boolean nonceSource = dar.createdLocally;
                        if (WhisperLinkUtil.isLocalDevice(devUUID)) {
                            nonceSource = (nonceSource) ? false : true;
                        }
                        // The nonce is checked only after the tags and hash pass; a NonceException
                        // gives INVALID_NONCE and keeps the record.
                        nonceManager.checkNonce(devUUID, nonceSource, token.nonce);
                    } catch (NonceException ne) {
                        Log.error(TAG, "Invalid Nonce", ne);
                        result = new AuthResult(AuthResultCode.INVALID_NONCE, 0);
                        return result;
                    }

                    // A successful result carries the record's level, not the service's minimum.
                    result = new AuthResult(AuthResultCode.SUCCESS, authorizationLevel);
                }
            }
        }

        return result;
    }

    /**
     * Splits on commas, then splits each entry at its first colon. Entries with no colon, or with
     * a colon at index 0, are dropped, and a later duplicate key overwrites an earlier one.
     * Example: "a:b:c,x" yields a mapped to "b:c" and nothing for x.
     */
    private Map<String, String> parseVerifiedData(String verifiedData) {
        String[] entries = verifiedData.split(",");

        Map<String, String> map = new TreeMap<String, String>();
        for (String entry : entries) {
            int separatorIndex = entry.indexOf(':');
            if (separatorIndex > 0) {
                map.put(entry.substring(0, separatorIndex), entry.substring(separatorIndex + 1));
            }
        }
        return map;
    }

    /**
     * Maps uuid to record; because it is a ConcurrentHashMap, readers such as checkToken need no
     * lock. Apart from the initial load and revokeAll's iterator, changes go through putRecord and
     * removeRecord, which also update storage.
     */
    protected Map<String, DeviceAuthenticationRecord> records =
            new ConcurrentHashMap<String, DeviceAuthenticationRecord>();
    // Devices currently being authenticated.
    protected static final Set<String> authenticatingDevices = new HashSet<String>(4);

    /**
     * Updates the map at once and hands the storage write to a worker thread, where a failed write
     * is only logged. Returns true when the map held no record or a different record for the uuid.
     */
    private boolean putRecord(final String uuid, final DeviceAuthenticationRecord r) {
        DeviceAuthenticationRecord retVal = records.put(uuid, r);
        // The comparison is by reference, and a null previous value also counts as a replace, so
        // addRecord runs only when this same object was already in the map.
        boolean replace = (retVal != r) ? true : false;
        if (replace) {
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    boolean success = PlatformCoreManager.getPlatformManager().
                            getFeature(AuthenticationFeatures.class).
                            getAuthDataStorageProvider().replaceRecord(uuid, r);
                    if (!success) {
                        Log.debug(TAG,
                                "Error trying to replace DeviceAuthenticationRecord in db for "
                                        + uuid);
                    }
                }
            });
        } else {
            ThreadUtils.runInWorker(new Runnable() {
                @Override
                public void run() {
                    boolean success = PlatformCoreManager.getPlatformManager().
                            getFeature(AuthenticationFeatures.class).
                            getAuthDataStorageProvider().addRecord(uuid, r);
                    if (!success) {
                        Log.debug(TAG,
                                "Error trying to write DeviceAuthenticationRecord to db for "
                                        + uuid);
                    }
                }
            });
        }
        return replace;
    }

    /**
     * Nonces are cleared even when no record was present, and storage is touched only when a
     * record was removed.
     */
    private boolean removeRecord(String uuid) {
        boolean removed = (records.remove(uuid) != null);
        if (removed) {
            removeRecordFromDB(uuid);
        }
        nonceManager.removeNonces(uuid);
        return removed;
    }

    /**
     * Runs on a worker thread, and a failed removal is only logged at debug level.
     */
    private void removeRecordFromDB(final String uuid) {
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                boolean success = PlatformCoreManager.getPlatformManager().
                        getFeature(AuthenticationFeatures.class).
                        getAuthDataStorageProvider().removeRecord(uuid);
                if (!success) {
                    Log.debug(TAG,
                            "Error trying to remove DeviceAuthenticationRecord in db for "
                                    + uuid);
                }
            }
        });
    }


    /**
     * Stored records are merged into the map without checking their level or secret; getToken and
     * checkToken test those fields when a record is used.
     */
    private void loadRecordsFromDB() {
        PlatformCoreManager platform = PlatformCoreManager.getPlatformManager();
        if (platform != null) {
            Map<String, DeviceAuthenticationRecord> entries = platform.getFeature(
                    AuthenticationFeatures.class).getAuthDataStorageProvider().getAllEntries();
            Log.debug(TAG, "Loading " + entries.size() + " device authentication records from disk");
            records.putAll(entries);
        } else {
            Log.warning(TAG, "No platform, cannot read a database.");
        }
    }
}
