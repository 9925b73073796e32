/*
 * Contract only: add, replace and remove each return a boolean whose meaning the implementation
 * defines, and getAllEntries exposes every stored record by uuid.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;

import java.util.Map;

/**
 * Keeps the device authentication records, keyed by device uuid.
 */
public interface AuthDataStorageProvider {
    boolean addRecord(String uuid, DeviceAuthenticationRecord record);

    boolean replaceRecord(String uuid, DeviceAuthenticationRecord record);

    boolean removeRecord(String uuid);

    Map<String, DeviceAuthenticationRecord> getAllEntries();
}
