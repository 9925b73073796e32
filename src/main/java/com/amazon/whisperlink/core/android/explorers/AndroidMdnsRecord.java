package com.amazon.whisperlink.core.android.explorers;

/**
 * A discovery record of a service, named by the service id.
 */
public class AndroidMdnsRecord {
    /**
     * Empty when the service name has no '_'.
     */
    private final String sid;

    public AndroidMdnsRecord(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }
}
