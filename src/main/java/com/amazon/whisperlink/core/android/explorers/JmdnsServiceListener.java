/*
 * Turns JmDNS events into reports to the DescriptionProvider. serviceAdded only asks the manager
 * to resolve. serviceResolved then builds a Device and Description from the TXT properties, caches
 * the device under the instance name and reports both. serviceRemoved reports a loss only for a
 * name that was reported before.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Resolves the services JmDNS sees and reports the devices they describe, reached by an "inet"
 * route to the record's address and port, and the ones that go away.
 */
public class JmdnsServiceListener implements ServiceListener {
    private static final String TAG = "JmdnsServiceListener";

    private final Explorer explorer;
    private final JmdnsManager manager;
    private final DescriptionProvider provider;
    /**
     * Maps an instance name to its reported device, so a removal event can name the device that
     * was lost.
     */
    private final Map<String, Device> discovered = Collections.synchronizedMap(new HashMap<String, Device>());

    public JmdnsServiceListener(Explorer explorer, JmdnsManager manager, DescriptionProvider provider) {
        this.explorer = explorer;
        this.manager = manager;
        this.provider = provider;
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        manager.resolve(event.getType(), event.getName(), event.getInfo().getSubtype());
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        Device device = discovered.remove(event.getName());
        if (device != null) {
            provider.deviceLost(explorer, device);
        }
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        ServiceInfo info = event.getInfo();
        Inet4Address[] addresses = info.getInet4Addresses();
        // A service with no IPv4 address gives no route and is ignored.
        if (addresses.length == 0) {
            return;
        }
        Map<String, String> txt = new HashMap<String, String>();
        for (String key : Collections.list(info.getPropertyNames())) {
            txt.put(key, info.getPropertyString(key));
        }
        Route route = new Route();
        // Only the first IPv4 address becomes the route, with the record's port as the unsecure
        // port.
        route.setIpv4(addresses[0].getHostAddress());
        route.setUnsecurePort(info.getPort());
        String name = info.getName();
        // The sid is the name up to the first '_', so "abc_u1_h_7" gives "abc". A name with no '_'
        // gives indexOf -1, and the sid is empty.
        AndroidMdnsRecord record = new AndroidMdnsRecord(name.substring(0, Math.max(0, name.indexOf('_'))));
        Device device = AndroidMdnsUtil.populateDevice(txt, "inet", route, record);
        Description description = AndroidMdnsUtil.populateService(txt, record);
        // Records missing fields and records from this device itself are dropped without touching
        // the cache.
        if (device == null || description == null || WhisperLinkUtil.isLocalDevice(device)) {
            Log.debug(TAG, "Not reporting " + name);
            return;
        }
        // A name seen again replaces its entry and is reported again.
        discovered.put(name, device);
        provider.deviceFound(explorer, device);
        provider.serviceFound(explorer, description, device);
    }

    public void clearDiscoveredCache() {
        discovered.clear();
    }
}
