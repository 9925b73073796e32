package com.amazon.whisperlink.transport;

/**
 * A channel (transport kind) of the platform, ordered by its features' priority.
 */
public interface TCommunicationChannelFactory extends Comparable<TCommunicationChannelFactory> {
    boolean isDiscoverable();

    String getCommunicationChannelId();

    /**
     * Its priority orders channels, with the lowest priority first.
     */
    TransportFeatures getTransportFeatures();
}
