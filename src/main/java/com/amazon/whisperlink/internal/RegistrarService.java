/*
 * Acts as the registrar, as the DescriptionProvider that explorers report to, and as their
 * DiscoveryStore. Local services live in localServices with their app ids. Found devices are kept
 * by uuid in devices, and their services by uuid and then sid in services. deviceFound merges
 * routes into the first Device seen for a uuid. deviceLost drops the explorer's routes and forgets
 * the device and its services once no route remains. Every method touching the maps holds this
 * object's lock.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.thrift.TException;

/**
 * The devices and services this device knows: its own services, and what the explorers found on
 * other devices, each device with the routes through which it was found.
 */
public class RegistrarService implements Registrar.Iface, DescriptionProvider, DiscoveryStore {
    private static final String TAG = "RegistrarService";

    /**
     * Sorted by sid, so getLocalSnapshotHash walks the services in a fixed order and equal sets
     * hash alike.
     */
    private final Map<String, Description> localServices = new TreeMap<String, Description>();
    /**
     * Maps a sid to the app that provides it; the value is null for the device manager service.
     */
    private final Map<String, String> appIds = new HashMap<String, String>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, Map<String, Description>> services =
            new HashMap<String, Map<String, Description>>();
    /**
     * Maps a snapshot hash to the local public services at that hash; filled by
     * addSelfToHashServiceMap.
     */
    private final Map<String, List<Description>> hashServiceMap =
            new HashMap<String, List<Description>>();

    public RegistrarService() {
        // The device manager service is always registered locally, with no app id.
        addLocalService(WhisperLinkUtil.getDeviceManagerServiceDescription(), null);
    }

    /**
     * Adds a service that this device provides, with the id of the app that provides it.
     */
    public synchronized void addLocalService(Description service, String appId) {
        // Adding a sid again replaces both its description and its app id.
        localServices.put(service.getSid(), service);
        appIds.put(service.getSid(), appId);
    }

    /**
     * The service of the filter's device with the filter's id; null when it is not known.
     */
    public synchronized Description getService(DescriptionFilter filter) {
        // A filter with no device, or with the local device, reads local services. Another device
        // with no recorded services gives null.
        Map<String, Description> found = (filter.device == null
                || WhisperLinkUtil.isLocalDevice(filter.device))
                ? localServices : services.get(filter.device.uuid);
        return found == null ? null : found.get(filter.sid);
    }

    @Override
    public synchronized List<Device> getKnownDevices(DescriptionFilter filter) throws TException {
        List<Device> known = new ArrayList<Device>();
        for (Device device : devices.values()) {
            Map<String, Description> found = services.get(device.uuid);
            // A null filter returns every device. Otherwise only devices that have a service with
            // the filter's sid are returned.
            if (filter == null || (found != null && found.containsKey(filter.sid))) {
                known.add(device);
            }
        }
        return known;
    }

    @Override
    public synchronized String getAppId(String sid) throws TException {
        return appIds.get(sid);
    }

    @Override
    public DiscoveryStore getDiscoveryStore() {
        return this;
    }

    @Override
    public void searchComplete(Explorer explorer) {
        Log.debug(TAG, "search complete: " + explorer.getExplorerIdentifier());
    }

    @Override
    public synchronized void deviceFound(Explorer explorer, Device device) {
        Device known = devices.get(device.uuid);
        if (known == null) {
            devices.put(device.uuid, device);
        } else if (device.getRoutes() != null) {
            for (Map.Entry<String, Route> route : device.getRoutes().entrySet()) {
                known.putToRoutes(route.getKey(), route.getValue());
            }
        }
    }

    @Override
    public synchronized void serviceFound(Explorer explorer, Description service, Device device) {
        Map<String, Description> found = services.get(device.uuid);
        if (found == null) {
            // Created on the first service for a device; a sid found again replaces its
            // description.
            found = new HashMap<String, Description>();
            services.put(device.uuid, found);
        }
        found.put(service.getSid(), service);
    }

    /**
     * Drops the routes of the explorer's transports; a device left with no route is forgotten.
     */
    @Override
    public synchronized void deviceLost(Explorer explorer, Device device) {
        Device known = devices.get(device.uuid);
        if (known == null) {
            return;
        }
        if (known.getRoutes() != null) {
            // Only routes of this explorer's transports are removed. The mDNS explorer drops
            // "inet", and a route on another transport keeps the device.
            for (String transport : explorer.getAssociatedTransportIdentifiers()) {
                known.getRoutes().remove(transport);
            }
        }
        if (known.getRoutes() == null || known.getRoutes().isEmpty()) {
            devices.remove(device.uuid);
            services.remove(device.uuid);
        }
    }

    @Override
    public synchronized void disableAllDevices(Explorer explorer) {
        // Iterates a copy because deviceLost may remove entries from devices.
        for (Device device : new ArrayList<Device>(devices.values())) {
            deviceLost(explorer, device);
        }
    }

    /**
     * A hash of the local services' ids and versions; it changes when they change.
     */
    @Override
    public synchronized String getLocalSnapshotHash() {
        StringBuilder snapshot = new StringBuilder();
        for (Description service : localServices.values()) {
            snapshot.append(service.getSid()).append(':').append(service.getVersion()).append(',');
        }
        // Services "a" at version 1 and "b" at version 2 give "a:1,b:2,", and the result is that
        // string's hashCode in hex.
        return Integer.toHexString(snapshot.toString().hashCode());
    }

    @Override
    public synchronized void addSelfToHashServiceMap() {
        hashServiceMap.put(getLocalSnapshotHash(), getPublicServicesOnLocalDevice());
    }

    @Override
    public synchronized List<Description> getPublicServicesOnLocalDevice() {
        // A new list, so callers cannot change localServices through it; the Description objects
        // themselves are shared.
        return new ArrayList<Description>(localServices.values());
    }
}
