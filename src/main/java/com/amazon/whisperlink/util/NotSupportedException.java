/*
 * Checked exception for an operation that is not supported, holding only a message.
 */
package com.amazon.whisperlink.util;

public class NotSupportedException extends Exception {
    public NotSupportedException(String message) {
        super(message);
    }
}
