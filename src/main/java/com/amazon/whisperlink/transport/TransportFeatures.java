package com.amazon.whisperlink.transport;

/**
 * Features of a channel; channels are ordered by priority, lowest first.
 */
public class TransportFeatures implements Comparable<TransportFeatures> {
    private int priority;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(TransportFeatures other) {
        // Integer.compare cannot overflow the way subtracting priorities could; a lower priority
        // sorts first.
        return Integer.compare(priority, other.priority);
    }
}
