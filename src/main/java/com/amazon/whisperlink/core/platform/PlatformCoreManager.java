/*
 * Holds the running platform's channels, registrar and server. Each new instance becomes the
 * process-wide platform in the static field inherited from PlatformManager. Channels are kept by
 * id and handed out by kind, external or internal.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running platform: its features, channels, registrar and server. Creating one makes it the
 * platform that the static accessors return.
 */
public class PlatformCoreManager extends PlatformManager {
    /**
     * A concurrent map, so lookups need no lock. Adding a channel whose id is already present
     * replaces the older channel.
     */
    private final Map<String, TCommunicationChannelFactory> channels =
            new ConcurrentHashMap<String, TCommunicationChannelFactory>();
    /**
     * volatile so a registrar or server set on one thread is seen by other threads without
     * locking.
     */
    private volatile RegistrarService registrar;
    private volatile WPServer server;

    public PlatformCoreManager() {
        // The last instance constructed is the one the static accessors return.
        platformManager = this;
    }

    public static PlatformCoreManager getPlatformManager() {
        return (PlatformCoreManager) platformManager;
    }

    public static PlatformCoreManager getPlatform() {
        return getPlatformManager();
    }

    public void addChannel(TCommunicationChannelFactory channel) {
        channels.put(channel.getCommunicationChannelId(), channel);
    }

    public TExternalCommunicationChannelFactory getExternalChannel(String id) {
        TCommunicationChannelFactory channel = channels.get(id);
        // Null when the id is unknown or the channel is not of that kind.
        return channel instanceof TExternalCommunicationChannelFactory
                ? (TExternalCommunicationChannelFactory) channel : null;
    }

    public TInternalCommunicationChannelFactory getInternalChannel(String id) {
        TCommunicationChannelFactory channel = channels.get(id);
        return channel instanceof TInternalCommunicationChannelFactory
                ? (TInternalCommunicationChannelFactory) channel : null;
    }

    public RegistrarService getRegistrar() {
        return registrar;
    }

    public void setRegistrar(RegistrarService registrar) {
        this.registrar = registrar;
    }

    public WPServer getServer() {
        return server;
    }

    public void setServer(WPServer server) {
        this.server = server;
    }
}
