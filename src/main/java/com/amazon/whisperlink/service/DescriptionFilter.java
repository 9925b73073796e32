package com.amazon.whisperlink.service;

import java.io.Serializable;

/**
 * Selects the service with the given id on the given device.
 */
public class DescriptionFilter implements Serializable {
    public String sid;
    public Device device;

    /**
     * Neither argument is checked; a null sid or device is stored as given.
     */
    public DescriptionFilter(String sid, Device device) {
        this.sid = sid;
        this.device = device;
    }
}
