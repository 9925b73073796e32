/*
 * Thrift exception for a failed authorization, built from either a message or a cause.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

public class AuthorizationException extends TException {
    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }
}
