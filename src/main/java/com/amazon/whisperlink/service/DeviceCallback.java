package com.amazon.whisperlink.service;

import java.io.Serializable;

/**
 * A device to call back, reached through its routes.
 */
public class DeviceCallback implements Serializable {
    /**
     * The device whose routes a callback goes over; TTransportManager gives no transport when it
     * is null.
     */
    public Device device;

    public DeviceCallback(Device device) {
        this.device = device;
    }
}
