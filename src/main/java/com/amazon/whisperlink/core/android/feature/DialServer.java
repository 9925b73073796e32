package com.amazon.whisperlink.core.android.feature;

/**
 * The history intent the DIAL server broadcasts after a launch; a null action means none.
 */
public interface DialServer {
    String getDialServerDetailsAction();

    String getDialServerDetailsCategory();
}
