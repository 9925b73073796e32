/*
 * An authorization exception for nonce failures that carries a severity level and bumps a
 * class-wide counter on every construction; getFailedNonces reads the counter and clearFailedNonce
 * resets it to zero.
 */
package com.amazon.whisperlink.transport;

public class NonceException extends AuthorizationException {
    public static final int BAD_NONCE_ATTEMPTED_BREACH = 2;
    public static final int BAD_NONCE_FATAL = 1;
    public static final int BAD_NONCE_WARNING = 0;
    private static int exceptionsThrown = 0;
    private int errorLevel = BAD_NONCE_WARNING;

    public NonceException(String msg) {
        super(msg);
        exceptionsThrown++;
        this.errorLevel = BAD_NONCE_WARNING;
    }

    /**
     * The level is stored unchecked, so values outside 0 to 2 are kept.
     */
    public NonceException(String msg, int errorLevel) {
        super(msg);
        exceptionsThrown++;
        this.errorLevel = errorLevel;
    }

    public int getErrorLevel() {
        return this.errorLevel;
    }

    public static void clearFailedNonce() {
        exceptionsThrown = 0;
    }

    public static int getFailedNonces() {
        return exceptionsThrown;
    }
}
