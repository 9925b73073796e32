package com.amazon.whisperlink.internal.util;

import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Registrar;

public class DiscoveryUtil {
    /**
     * Drops what the explorer found, so its devices are no longer reached through it.
     */
    public static void disableDiscoveredDevices(Explorer explorer, DescriptionProvider provider,
            Registrar.Iface registrar) {
        // Disables every device the discovery store holds for this explorer at once; the store
        // does the work.
        provider.getDiscoveryStore().disableAllDevices(explorer);
    }
}
