/*
 * Tracks guest requests per device uuid. addNewRequest marks a request pending, acceptRequest
 * moves it to accepted and wakes callers blocked in listenForRequest, and hasGuestPrivileges
 * reports acceptance. Every method using the sets holds this object's lock.
 */
package com.amazon.whisperlink.core.android;

import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.service.Device;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives guest access on a direct ("wfd") link and to the devices whose requests the user
 * accepted.
 */
public class AndroidGuestAccountInfoProvider implements GuestAccountInfoProvider {
    private final Set<String> pending = new HashSet<String>();
    private final Set<String> accepted = new HashSet<String>();

    @Override
    public boolean connectedPrivately(String channel, Device device) {
        return "wfd".equals(channel);
    }

    @Override
    public synchronized boolean hasGuestPrivileges(Device device) {
        return accepted.contains(device.uuid);
    }

    @Override
    public synchronized void addNewRequest(Device device) {
        pending.add(device.uuid);
    }

    @Override
    public synchronized boolean listenForRequest(Device device, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        // Loops because wait can wake early or for another device's acceptance. A timeout of zero
        // or less returns the current state at once and never calls wait(0), which would block
        // without limit.
        while (!accepted.contains(device.uuid) && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            left = end - System.currentTimeMillis();
        }
        return accepted.contains(device.uuid);
    }

    /**
     * The user accepts the device's pending request; false when it has none.
     */
    public synchronized boolean acceptRequest(String uuid) {
        // Only a pending uuid can be accepted, and it stops being pending, so accepting the same
        // uuid a second time returns false.
        if (!pending.remove(uuid)) {
            return false;
        }
        accepted.add(uuid);
        notifyAll();
        return true;
    }
}
