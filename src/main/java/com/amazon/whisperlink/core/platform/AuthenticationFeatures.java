/*
 * Gives the authentication code its account source and its store of device authentication records;
 * CoreService supplies both.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.AuthDataStorageProvider;

public interface AuthenticationFeatures {
    AccountInfoProvider getAccountInfoProvider();

    AuthDataStorageProvider getAuthDataStorageProvider();
}
