package com.amazon.whisperlink.internal;

/**
 * A change of the local services that explorers announce.
 */
public interface ServiceUpdate {
}
