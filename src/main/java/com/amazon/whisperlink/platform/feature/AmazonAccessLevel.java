package com.amazon.whisperlink.platform.feature;

/**
 * Tells whether an app is signed by the maker.
 */
public interface AmazonAccessLevel {
    boolean isAmazonApplication(String appId);
}
