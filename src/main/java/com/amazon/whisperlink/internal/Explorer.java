/*
 * The contract each discovery mechanism implements: start with a provider for finds and a
 * registrar, stop, search, publish or withdraw local records, and react to network changes.
 * getAssociatedTransportIdentifiers names the route keys that RegistrarService.deviceLost removes
 * when this explorer loses a device.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.NotSupportedException;

/**
 * Finds devices and their services on one kind of network, and announces the local ones there.
 */
public interface Explorer {
    void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate serviceUpdate)
            throws NotSupportedException;

    void stop(boolean force);

    String getExplorerIdentifier();

    String[] getAssociatedTransportIdentifiers();

    void makeDiscoverable();

    void stopDiscoverable();

    boolean isDiscoverable();

    void search(boolean explorerOnly);

    void stopSearch();

    void addDiscoveryRecord(Description service);

    void removeDiscoveryRecord(Description service);

    boolean isExplorerPrivate();

    boolean isEnabled();

    void onNetworkConnected(String type);

    void onNetworkDisconnected(String type);

    void clearDiscoveredCache();

    void announceDiscoveryRecords(ServiceUpdate serviceUpdate);

    void reAnnounceDiscoveryRecords(ServiceUpdate serviceUpdate, boolean full);
}
