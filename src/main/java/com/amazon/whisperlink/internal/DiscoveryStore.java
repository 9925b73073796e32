package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.List;

/**
 * What explorers read of the known devices and the local services.
 */
public interface DiscoveryStore {
    void disableAllDevices(Explorer explorer);

    /**
     * Changes when the local services' ids or versions change.
     */
    String getLocalSnapshotHash();

    void addSelfToHashServiceMap();

    List<Description> getPublicServicesOnLocalDevice();
}
