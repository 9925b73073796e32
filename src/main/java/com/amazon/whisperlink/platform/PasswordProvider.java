package com.amazon.whisperlink.platform;

/**
 * Gives the passwords of a server's key material.
 */
public interface PasswordProvider {
}
