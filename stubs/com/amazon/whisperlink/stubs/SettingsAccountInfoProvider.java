/*
 * Stand-in for the sign-in service's account provider, which is not rebuilt here. It has an
 * account only when the platform's settings name one (key "account"); two devices given the same
 * name prove the same household and account to each other.
 */
package com.amazon.whisperlink.stubs;

import android.content.SharedPreferences;

import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.util.EncryptionUtil;

import java.io.UnsupportedEncodingException;

import org.apache.thrift.TException;

public class SettingsAccountInfoProvider implements AccountInfoProvider {
    public static final String ACCOUNT_KEY = "account";

    private final SharedPreferences settings;

    public SettingsAccountInfoProvider(SharedPreferences settings) {
        this.settings = settings;
    }

    private String proof(String level, String keyA, String keyB, long nonce) throws TException {
        String account = settings.getString(ACCOUNT_KEY, null);
        if (account == null) {
            return null;
        }
        try {
            return EncryptionUtil.hmacEncrypt(new String[]{level, keyA, keyB}, nonce,
                    account.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new TException(e);
        }
    }

    @Override
    public String generateEncryptedHouseholdInfo(String keyA, String keyB, long nonce) throws TException {
        return proof("household", keyA, keyB, nonce);
    }

    @Override
    public String generateEncryptedAccountInfo(String keyA, String keyB, long nonce) throws TException {
        return proof("account", keyA, keyB, nonce);
    }

    @Override
    public boolean sameHousehold(String validate, String keyA, String keyB, long nonce) throws TException {
        String expected = proof("household", keyA, keyB, nonce);
        return expected != null && expected.equals(validate);
    }

    @Override
    public boolean sameAccount(String validate, String keyA, String keyB, long nonce) throws TException {
        String expected = proof("account", keyA, keyB, nonce);
        return expected != null && expected.equals(validate);
    }
}
