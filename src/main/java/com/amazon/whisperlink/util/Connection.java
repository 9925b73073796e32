/*
 * Opens a secure connection to a device's "inet" route, sends the service id as the first message,
 * and returns the factory's client for that service cast to the interface type I. The transport is
 * stored, so getWhisperLinkTransport returns null until connect succeeds, and close releases it.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransportException;

/**
 * A client of a service on a device, over TLS on the device's "inet" route. The connection first
 * names the service by its id.
 */
public class Connection<I, C extends TServiceClient> {
    private static final int TIMEOUT = 20000;

    private final Device device;
    private final Description description;
    private final TServiceClientFactory<C> factory;
    private TWhisperLinkTransport transport;

    public Connection(Device device, Description description, TServiceClientFactory<C> factory) {
        this.device = device;
        this.description = description;
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public I connect() throws TException {
        // A device with no routes map is handled like one with no "inet" route. Both, and a route
        // without an IPv4 address, fail as NOT_OPEN before any socket is made.
        Route route = device.getRoutes() == null ? null : device.getRoutes().get("inet");
        if (route == null || !route.isSetIpv4()) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "No inet route to " + WhisperLinkUtil.printDeviceUuid(device));
        }
        // Connects to the secure port; a secure port that was never set reads as 0.
        transport = TransportUtil.getSecureTransport(route.getIpv4(), route.getSecurePort(),
                TIMEOUT, "inet");
        TProtocol protocol = new TBinaryProtocol(transport);
        protocol.writeString(description.getSid());
        // Flushing sends the sid before the first call, so the server can choose the processor
        // before any request arrives.
        transport.flush();
        return (I) factory.getClient(protocol);
    }

    public TWhisperLinkTransport getWhisperLinkTransport() {
        return transport;
    }

    /**
     * Does nothing before connect, because there is no transport yet.
     */
    public void close() {
        if (transport != null) {
            transport.close();
        }
    }
}
