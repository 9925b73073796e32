/*
 * Declares what a channel to other devices provides: secure and plain server and client
 * transports, the local route and the parsing of route strings, the public keys of a transport,
 * and hooks for changes in network state.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel to other devices, addressed by route.
 */
public interface TExternalCommunicationChannelFactory extends TCommunicationChannelFactory {
    /**
     * Public keys of a transport's ends.
     */
    class SSLKeys {
    }

    TServerTransport getSecureServerTransport() throws TTransportException;

    TServerTransport getServerTransport() throws TTransportException;

    /**
     * Client transports take their target route and their timeouts from the options.
     */
    TTransport getSecureTransport(TransportOptions options) throws TTransportException;

    TTransport getTransport(TransportOptions options) throws TTransportException;

    SSLKeys getPublicKeys(TTransport transport) throws TTransportException;

    Route getLocalConnInfo() throws TTransportException;

    Route parseRoute(String connInfo) throws TTransportException;

    String getLocalTransportConnInfo(TTransport transport) throws TTransportException;

    boolean isChannelReady();

    boolean isAvailableOnSleep();

    boolean supportInterface(String interfaceName);

    /**
     * Turns a route into a metadata string; the next method goes from such a string, plus the
     * transport it arrived on, back to a route.
     */
    String getConnectionMetadata(Route route);

    Route getRouteFromConnectionMetadata(String metaData, TTransport transport);

    void onNetworkConnected();

    void onNetworkDisconnected();
}
