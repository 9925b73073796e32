package com.amazon.whisperlink.platform;

import org.apache.thrift.TException;

/**
 * Proves and checks that two devices share a household or an account. The proofs are bound to
 * both ends' public keys and a nonce; null means there is nothing to prove.
 */
public interface AccountInfoProvider {
    String generateEncryptedHouseholdInfo(String keyA, String keyB, long nonce) throws TException;

    String generateEncryptedAccountInfo(String keyA, String keyB, long nonce) throws TException;

    /**
     * Checks a household proof; the keys and nonce passed here must be the ones the proof was
     * generated with.
     */
    boolean sameHousehold(String validate, String keyA, String keyB, long nonce) throws TException;

    boolean sameAccount(String validate, String keyA, String keyB, long nonce) throws TException;
}
