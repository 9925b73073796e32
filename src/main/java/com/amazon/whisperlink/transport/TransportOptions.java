/*
 * An immutable bundle of a target route with connect and read timeouts, handed to a channel when
 * it builds a client transport.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

public class TransportOptions {
    /**
     * Only the reference is held, so later changes to that Route object show through here.
     */
    private final Route connInfo;
    private final int connectTimeout;
    private final int readTimeout;

    public TransportOptions(Route connInfo, int connectTimeout, int readTimeout) {
        this.connInfo = connInfo;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public Route getConnInfo() {
        return connInfo;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
