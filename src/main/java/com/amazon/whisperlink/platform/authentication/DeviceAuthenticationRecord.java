package com.amazon.whisperlink.platform.authentication;

/**
 * The secret shared with a device, the highest level it reached, and which side created it.
 */
public class DeviceAuthenticationRecord {
    public final String secret;
    public final int highestLevel;
    public final boolean createdLocally;

    /**
     * All fields are final, so changing a record means building a new one and replacing the stored
     * one.
     */
    public DeviceAuthenticationRecord(String secret, int highestLevel, boolean createdLocally) {
        this.secret = secret;
        this.highestLevel = highestLevel;
        this.createdLocally = createdLocally;
    }
}
