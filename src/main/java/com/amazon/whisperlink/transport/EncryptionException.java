/*
 * Thrift exception that wraps an encryption failure as its cause.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

public class EncryptionException extends TException {
    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
