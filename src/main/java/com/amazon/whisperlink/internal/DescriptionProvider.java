/*
 * Receives what explorers report: devices and services found, devices lost and searches finished.
 * RegistrarService implements it and serves as its own discovery store.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

/**
 * Takes what explorers find.
 */
public interface DescriptionProvider {
    DiscoveryStore getDiscoveryStore();

    void searchComplete(Explorer explorer);

    void deviceFound(Explorer explorer, Device device);

    void serviceFound(Explorer explorer, Description service, Device device);

    void deviceLost(Explorer explorer, Device device);
}
