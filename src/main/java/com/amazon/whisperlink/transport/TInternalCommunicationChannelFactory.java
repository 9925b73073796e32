/*
 * Declares a channel between apps on this device, with start and stop for its lifecycle.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel between apps on this device, addressed by service id.
 */
public interface TInternalCommunicationChannelFactory extends TCommunicationChannelFactory {
    void start();

    void stop();

    /**
     * Server and client transports here are named by service id instead of by route, and each one
     * takes a timeout.
     */
    TServerTransport getSecureServerTransport(String serviceId, int timeout) throws TTransportException;

    TServerTransport getServerTransport(String serviceId, int timeout) throws TTransportException;

    TTransport getTransport(String serviceId, int timeout) throws TTransportException;

    TTransport getSecureTransport(String serviceId, int timeout) throws TTransportException;
}
