/*
 * Plugs the local-socket transport into the communication channel framework under the id "unx". It
 * builds server transports as TLocalServerSocket and client transports as TLocalSocket. The secure
 * variants differ only in appending ".secure" to the service name, so secure and plain endpoints
 * of one service use separate socket names.
 */
package com.amazon.whisperlink.port.android.transport;

import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class TLocalSocketFactory implements TInternalCommunicationChannelFactory {
    public static final String COMM_CHANNEL_ID = "unx";
    private static final String SECURE_ID = ".secure";
    /**
     * Lowest value passed to TransportFeatures; how it ranks against other channels is decided by
     * TransportFeatures.compareTo.
     */
    private static final int PRIORITY = 0;
    private TransportFeatures features;

    @Override
    public TServerTransport getSecureServerTransport(String serviceId, int timeout) throws TTransportException {
        return new TLocalServerSocket(serviceId + SECURE_ID, timeout);
    }
    
    @Override
    public TServerTransport getServerTransport(String serviceId, int timeout) throws TTransportException {
        return new TLocalServerSocket(serviceId, timeout);
    }
    
    @Override
    public TTransport getTransport(String serviceId, int timeout)
            throws TTransportException {
        return new TLocalSocket(serviceId, timeout);
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }
    
    @Override
    public String getCommunicationChannelId() {
        return COMM_CHANNEL_ID;
    }

    @Override
    public void start() {
        // Nothing to do here
    }

    @Override
    public void stop() {
        // Nothing to do here
    }

    @Override
    public TransportFeatures getTransportFeatures() {
        // Built lazily on first use and then reused, so compareTo always sees the same priority.
        if (features == null) {
            features = new TransportFeatures();
            features.setPriority(PRIORITY);
        }
        return features;
    }
    
    @Override
    public int compareTo(TCommunicationChannelFactory target) {
        // Channel ordering depends only on the transport features of both factories.
        return this.getTransportFeatures().compareTo(target.getTransportFeatures());
    }

    @Override
    public TTransport getSecureTransport(String serviceId, int timeout)
            throws TTransportException {
        // Must append the same suffix as getSecureServerTransport so that a secure client reaches
        // the secure server socket.
        return new TLocalSocket(serviceId + SECURE_ID, timeout);
    }

}
