package com.amazon.whisperlink.transport;

/**
 * Marks a transport that carries calls inside this process rather than from a peer.
 */
public interface TWpObjectCacheTransport {
}
