/*
 * A Thrift TException that carries only a message.
 */
package com.amazon.whisperlink.exception;

import org.apache.thrift.TException;

public class WPTException extends TException {
    public WPTException(String message) {
        super(message);
    }
}
