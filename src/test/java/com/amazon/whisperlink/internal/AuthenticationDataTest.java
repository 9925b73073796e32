/*
 * Tests AuthenticationData as held by a CoreService that Robolectric creates. Before each test,
 * start() builds the service and setUp registers two local services under one app id: one open to
 * all callers and one household-only. Tokens for the internal route are then checked against a
 * service id, a caller device uuid and a caller version. Trust records map device uuids to levels
 * and are expected to survive destroying and recreating the service.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.core.android.CoreService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationDataTest {
    /**
     * start() replaces this controller, and auth with it, so a single test can destroy the service
     * and build a new one.
     */
    private ServiceController<CoreService> controller;
    private AuthenticationData auth;
    /**
     * Both descriptions are final and reused across tests, and setUp fills in their fields each
     * time.
     */
    private final Description service = new Description();
    private final Description householdService = new Description();

    private static Device device(String uuid) {
        Device device = new Device();
        device.uuid = uuid;
        return device;
    }

    /**
     * The service is built and created first, so auth always belongs to the current instance.
     * After a destroy, calling this again gives the test a fresh instance that must read back the
     * saved records.
     */
    private void start() {
        controller = Robolectric.buildService(CoreService.class).create();
        auth = controller.get().getAuthenticationData();
    }

    @Before
    public void setUp() {
        start();
        service.sid = "test.service";
        service.accessLevel = AccessLevel.ALL.getValue();
        // checkTokenOutcomes relies on this minimum: it expects caller version 1 to get
        // NOT_AUTHORIZED and version 2 to succeed.
        service.setMinSupportedVersion((short) 2);
        householdService.sid = "test.household";
        householdService.accessLevel = AccessLevel.HOUSEHOLD.getValue();
        // Both services are registered under "test.app", the same app id the tests pass to
        // getTokenForInternalRoute.
        RegistrarService registrar = PlatformCoreManager.getPlatformManager().getRegistrar();
        registrar.addLocalService(service, "test.app");
        registrar.addLocalService(householdService, "test.app");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Passes the caller's version straight through, so each assertion pairs one token with one
     * sid, uuid and version.
     */
    private AuthResult check(AuthToken token, String sid, String uuid, int version) throws Exception {
        return auth.checkToken(token, sid, uuid, version);
    }

    @Test
    public void internalRouteTokenIsAccepted() throws Exception {
        AuthToken token = auth.getTokenForInternalRoute(service, "test.app");
        // The caller is this device's own uuid, matching the internal route that the token was
        // made for.
        AuthResult result = check(token, service.sid, WhisperLinkUtil.getLocalDeviceUUID(), 2);
        assertEquals(AuthResultCode.SUCCESS, result.result);
        assertEquals(1337, result.currentHighLevel);
    }

    @Test
    public void checkTokenOutcomes() throws Exception {
        String self = WhisperLinkUtil.getLocalDeviceUUID();
        AuthToken token = auth.getTokenForInternalRoute(service, "test.app");
        // The two failing checks come before the successful one, and that check still succeeds. So
        // a failure for an unknown sid or a too-low version leaves the nonce unused. Only the
        // success uses it up, which is why the identical repeat gets INVALID_NONCE.
        assertEquals(AuthResultCode.UNKNOWN_FAILURE, check(token, "no.such.service", self, 2).result);
        assertEquals(AuthResultCode.NOT_AUTHORIZED, check(token, service.sid, self, 1).result);
        assertEquals(AuthResultCode.SUCCESS, check(token, service.sid, self, 2).result);
        assertEquals(AuthResultCode.INVALID_NONCE, check(token, service.sid, self, 2).result);

        // A fresh token is taken so that the nonce cannot be the reason for refusal; only the
        // replaced hashedSecret can cause INVALID_AUTHORIZATION_RECORD.
        AuthToken forged = auth.getTokenForInternalRoute(service, "test.app");
        forged.hashedSecret = "made with another secret";
        assertEquals(AuthResultCode.INVALID_AUTHORIZATION_RECORD, check(forged, service.sid, self, 2).result);

        // "guest" holds level 100, and the household service refuses it. The result still reports
        // 100 as the device's current high level.
        auth.createTrustedAuthRecord(100, device("guest"));
        AuthResult result = check(token, householdService.sid, "guest", 0);
        assertEquals(AuthResultCode.NOT_AUTHORIZED, result.result);
        assertEquals(100, result.currentHighLevel);
        // "stranger" has no trust record at all, which gives a different code from a record whose
        // level is too low.
        assertEquals(AuthResultCode.NO_AUTHORIZATION_RECORD, check(token, service.sid, "stranger", 2).result);
    }

    @Test
    public void trustRecordsOutliveARestart() throws Exception {
        // Levels -1 and 42 must be refused with IllegalArgumentException, while 0, 100, 1000 and
        // 1337 are accepted further down.
        for (int level : new int[]{-1, 42}) {
            try {
                auth.createTrustedAuthRecord(level, device("a"));
                fail("took level " + level);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            auth.createTrustedAuthRecord(100, null);
            fail("took a null device");
        } catch (IllegalArgumentException expected) {
        }
        auth.createTrustedAuthRecord(1337, device(WhisperLinkUtil.getLocalDeviceUUID()));
        auth.createTrustedAuthRecord(100, device("a"));
        auth.createTrustedAuthRecord(1000, device("b"));
        auth.createTrustedAuthRecord(1337, device("c"));
        auth.createTrustedAuthRecord(0, device("d"));
        // The first revoke of "d" returns true; the second returns false because the record is
        // already gone.
        assertTrue(auth.revokeToken("d"));
        assertFalse(auth.revokeToken("d"));
        // Both the local device and "c" were given 1337, yet exactly one removal is expected.
        assertEquals(1, auth.revokeAll(1337));

        // Destroying and restarting gives a new AuthenticationData. The expected map has only "a"
        // and "b", so their levels must have been saved across the restart.
        controller.destroy();
        start();
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("a", 100);
        expected.put("b", 1000);
        assertEquals(expected, auth.getCurrentLevels());
    }
}
