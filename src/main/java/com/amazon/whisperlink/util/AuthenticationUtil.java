/*
 * Checks a caller's request against a service description before that service is used.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.Description;

public class AuthenticationUtil {
    private static final String TAG = "AuthenticationUtil";

    /**
     * Null when the service exists and accepts the caller's version, else the failed result.
     */
    public static AuthResult checkServiceDescription(Description service, int version) {
        // A missing description fails with UNKNOWN_FAILURE. A version below the service's minimum
        // fails with NOT_AUTHORIZED; for example, 2 against a minimum of 3 fails, while 3 passes.
        if (service == null) {
            Log.error(TAG, "Unknown service");
            return new AuthResult(AuthResultCode.UNKNOWN_FAILURE, 0);
        }
        if (version < service.getMinSupportedVersion()) {
            Log.error(TAG, "Version " + version + " is below the lowest supported one of "
                    + service.getSid());
            return new AuthResult(AuthResultCode.NOT_AUTHORIZED, 0);
        }
        return null;
    }
}
