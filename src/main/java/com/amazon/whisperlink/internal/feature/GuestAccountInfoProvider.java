package com.amazon.whisperlink.internal.feature;

import com.amazon.whisperlink.service.Device;

/**
 * Decides which devices get guest access, and takes the requests of those that have none.
 */
public interface GuestAccountInfoProvider {
    boolean connectedPrivately(String channel, Device device);

    boolean hasGuestPrivileges(Device device);

    /**
     * Records a request from a device without guest privileges; listenForRequest later waits for
     * it to be accepted.
     */
    void addNewRequest(Device device);

    /**
     * Waits up to the timeout for the device's pending request to be accepted.
     */
    boolean listenForRequest(Device device, long timeout);
}
