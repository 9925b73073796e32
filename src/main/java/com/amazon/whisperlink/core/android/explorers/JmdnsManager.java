/*
 * Runs mDNS discovery and advertising over JmDNS for the local device on Wi-Fi or Ethernet. Start,
 * stop, search, reset and registration work is posted to one single-threaded executor, so the
 * shared JmDNS instance, the started flag, the active search type and the last registered device
 * and snapshot are changed from that thread only. Starting binds JmDNS to the local address, holds
 * a Wi-Fi multicast lock, begins a search and advertises the device manager service. Stopping
 * withdraws the advertisement, closes JmDNS, frees the lock and disables the devices this explorer
 * had found.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.android.explorers.util.NetworkUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.util.DiscoveryUtil;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

/**
 * Manages the JmDNS library
 */
public class JmdnsManager {
    private static final String TAG = "JmdnsManager";

    private static final String JMDNS_EXECUTOR_NAME = "JmdnsExecutor";

    private static final int JMDNS_EXECUTOR_NUM_OF_THREADS = 1;

    private static final String WP_SERVICE_TYPE = "_amzn-wplay._tcp.local.";

    private static final String LOCAL_TYPE = ".local.";

    /**
     * Static, so it is shared by every instance; it starts from a random value and advances only
     * when the advertised device or snapshot changes, which gives each changed advertisement a new
     * service name.
     */
    private static int sequenceNumber = AndroidMdnsUtil.createRandomSequence();

    private final Explorer explorer;

    private final Context context;

    private TaskExecutor jmdnsExecutor;

    private JmDNS jmdns;

    private JmdnsServiceListener serviceListener;

    /**
     * Together with lastUpdatedDevice, records what was last registered; both are set only after a
     * successful registration and cleared on unregister, so they decide whether the sequence
     * number moves.
     */
    private String lastUpdatedSnapshot;

    private Device lastUpdatedDevice;

    private DescriptionProvider descriptionProvider;

    private DiscoveryStore discoveryStore;

    private WifiManager.MulticastLock multicastLock;

    private Registrar.Iface registrar;

    private volatile boolean isStarted;

    /**
     * The service type of the active listener, kept so the same type can be passed when removing
     * it; null means no listener is attached.
     */
    private volatile String lastPerformedSearch;

    public JmdnsManager(Context context, Explorer explorer) {
        this.context = context;
        this.explorer = explorer;
        // One thread, so queued tasks run in submission order and never overlap.
        this.jmdnsExecutor = new TaskExecutor(TAG + JMDNS_EXECUTOR_NAME);
        this.jmdnsExecutor.initialize(JMDNS_EXECUTOR_NUM_OF_THREADS);
    }

    /**
     * Created once and reused, so removeServiceListener gets the same instance that
     * addServiceListener got; it keeps whatever descriptionProvider was set when it was first
     * built.
     */
    private synchronized ServiceListener getServiceListener() {
        if (serviceListener == null) {
            serviceListener = new JmdnsServiceListener(explorer, this, descriptionProvider);
        }
        return serviceListener;
    }

    public void start(DescriptionProvider descriptionProvider, Registrar.Iface registrar,
            boolean accountOnly) {
        // These fields must be set before startJmdns queues its task, because that task searches
        // and registers through them.
        this.descriptionProvider = descriptionProvider;
        this.discoveryStore = descriptionProvider.getDiscoveryStore();
        this.registrar = registrar;
        startJmdns(accountOnly);
    }

    public void stop() {
        stopJmdns();
    }

    private void startJmdns(final boolean accountOnly) {
        jmdnsExecutor.clearQueueAndExecute(new Runnable() {
            @Override
            public void run() {
                if (isStarted) {
                    Log.info(TAG, "Ignoring start, already started.");
                } else if (!NetworkUtil.isWifiOrEthernetConnected(context)) {
                    Log.info(TAG, "Ignoring start, network is not connected.");
                } else {
                    Log.info(TAG, "Starting JMDNS");
                    try {
                        acquireMulticastLock();
                        // Binds JmDNS to the current WLAN or Ethernet address; an IOException from
                        // resolving that address or creating JmDNS lands in the catch below,
                        // leaving isStarted false.
                        jmdns = JmDNS.create(InetAddress.getByName(DeviceUtil.getLocalWlanOrEthernetIPAddress()));
                        // Set before doSearch and createOrResetService, since both do nothing
                        // unless isStarted is true.
                        isStarted = true;
                        doSearch(accountOnly);
                        createOrResetService(WhisperLinkUtil.getDeviceManagerServiceDescription());
                    } catch (IOException e) {
                        Log.error(TAG, "Failed to initialize JMDNS", e);
                        // Undoes the lock taken just above so a failed start does not keep
                        // multicast reception on.
                        releaseMulticastLock();
                        Log.metric(null, "JMDNS_START_FAILURE",
                                Log.LogHandler.Metrics.COUNTER, 1);
                    }
                }
            }
        });
    }

    private void stopJmdns() {
        jmdnsExecutor.clearQueueAndExecute(new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    Log.info(TAG, "Ignoring stop, already stopped.");
                } else {
                    // Runs before close so the advertisement is withdrawn while JmDNS is still
                    // open; it also clears the last registered device and snapshot.
                    unregisterService();
                    try {
                        Log.info(TAG, "Stopping JMDNS");
                        jmdns.close();
                    } catch (IOException e) {
                        Log.error(TAG, "Failed to close JMDNS", e);
                        Log.metric(null, "JMDNS_STOP_FAILURE",
                                Log.LogHandler.Metrics.COUNTER, 1);
                    } finally {
                        // In finally so the lock is released even when close throws.
                        releaseMulticastLock();
                    }
                    isStarted = false;
                    DiscoveryUtil.disableDiscoveredDevices(explorer, descriptionProvider, registrar);
                }
            }
        });
    }

    public void search(final boolean accountOnly) {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doSearch(accountOnly);
            }
        });
    }

    // Used to reset search if the account hint changes.
    public void resetSearch(final Device device) {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Acts only after a registration has succeeded and the account hint differs; for
                // example a hint changing from "a" to "b" disables every known device and restarts
                // an account-only search.
                if (lastUpdatedDevice != null && !StringUtil.sameString(lastUpdatedDevice.getAccountHint(),
                        device.getAccountHint())) {
                    Log.debug(TAG, "account hint changed, disable all devices known");
                    discoveryStore.disableAllDevices(explorer);
                    doSearch(true);
                }
            }
        });
    }

    private void doSearch(boolean accountOnly) {
        if (isStarted && jmdns != null) {
            try {
                // The old listener is removed first, so at most one service type is listened to;
                // this also happens when the new type turns out to be null.
                removeSearchListener();
                String serviceType = null;
                if (accountOnly) {
                    // With hint "abc" this gives "_abc._sub._amzn-wplay._tcp.local.", which limits
                    // results to services registered under that subtype.
                    serviceType = getTypeWithSubType();
                } else {
                    serviceType = WP_SERVICE_TYPE;
                }
                if (serviceType == null) {
                    Log.info(TAG, "Not searching, account hint null or empty");
                } else {
                    jmdns.addServiceListener(serviceType, getServiceListener());
                    lastPerformedSearch = serviceType;
                }
            } catch (Exception e) {
                Log.error(TAG, "failed adding service listener", e);
            }
        }
    }

    public void stopSearch() {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isStarted && jmdns != null) {
                    removeSearchListener();
                }
                // Reported on every call, even when JmDNS is not running.
                descriptionProvider.searchComplete(explorer);
            }
        });
    }

    private void removeSearchListener() {
        try {
            if (lastPerformedSearch != null) {
                jmdns.removeServiceListener(lastPerformedSearch, getServiceListener());
                lastPerformedSearch = null;
            }
        } catch (Exception e) {
            Log.error(TAG, "failed removing service listener", e);
        }
    }

    /* account hint using which we learn of the service type */
    private String getTypeWithSubType() {
        String accountHint = AndroidMdnsUtil.getAccountHint();
        if (!StringUtil.isEmpty(accountHint)) {
            // Matches the subtype argument that registerService passes to ServiceInfo.create, so
            // account-only searches find devices advertising the same hint.
            return "_" + accountHint + "._sub." + WP_SERVICE_TYPE;
        }
        return null;
    }

    /** ------------ Registration Related Methods ------------------ */
    public void addDiscoveryRecord(final Description description) {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                createOrResetService(description);
            }
        });
    }

    /**
     * @param description Used to determine service type. Only registered service is device manager
     */
    public void removeDiscoveryRecord(Description description) {
        // Only the device manager service is ever registered here, so other descriptions are
        // refused.
        if (!WhisperLinkUtil.isDeviceManagerService(description)) {
            Log.warning(TAG, "Description not supported. Cannot remove service for Description: " +
                    description);
            return;
        }
        unregisterServiceOnExecutor();
    }

    private void unregisterServiceOnExecutor() {
        jmdnsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                unregisterService();
            }
        });
    }

    private void unregisterService() {
        if (jmdns != null) {
            // Clearing these makes the next registration count as changed, which advances the
            // sequence number.
            lastUpdatedDevice = null;
            lastUpdatedSnapshot = null;
            try {
                jmdns.unregisterAllServices();
            } catch (Exception e) {
                Log.error(TAG, "failed unregistering service", e);
            }
        }
    }

    /**
     * Runs on the caller's thread rather than the executor; it empties both the listener's own
     * cache and the JmDNS record cache, the latter through the JmDNSImpl class.
     */
    public synchronized void clearDiscoveredCache() {
        if (serviceListener != null) {
            serviceListener.clearDiscoveredCache();
        }
        if (jmdns != null) {
            ((JmDNSImpl) jmdns).getCache().clear();
        }
    }

    /**
     * Only for the device manager service. Should be called on executor.
     *
     * @param description Used to determine service type. Only registered service is device manager
     */
    private void createOrResetService(Description description) {
        if (jmdns == null) {
            Log.warning(TAG, "Jmdns not initialized. Abort registering service");
            return;
        }

        if (!isStarted) {
            Log.warning(TAG, "Jmdns not start. Abort registering service");
            return;
        }

        Log.debug(TAG, "Creating or resetting service for Description: " + description);

        if (!WhisperLinkUtil.isDeviceManagerService(description)) {
            Log.warning(TAG, "Description not supported. Unable to create or reset service for " +
                    "Description: " + description);
            return;
        }

        try {
            // Every service is unregistered before registering again, so only one advertisement
            // exists; if this fails nothing new is registered.
            jmdns.unregisterAllServices();
        } catch (Exception e) {
            Log.error(TAG, "Failed unregistering service", e);
            return;
        }

        String localSnapshot = discoveryStore.getLocalSnapshotHash();
        Device localDevice = WhisperLinkUtil.getLocalDevice(true);
        // False only when both the device and the snapshot hash equal the last successful
        // registration; a first registration, with lastUpdatedDevice null, always counts as
        // changed.
        boolean snapshotChanged = !(localDevice.equals(lastUpdatedDevice) &&
                StringUtil.sameString(lastUpdatedSnapshot, localSnapshot));

        Log.debug(TAG, String.format(
                "Last updated snapshot: %s Current snapshot: %s Changed: %s", lastUpdatedSnapshot,
                localSnapshot, snapshotChanged));

        registerService(localDevice, description, localSnapshot, snapshotChanged);
        // Called even when registerService returns early or fails to register.
        discoveryStore.addSelfToHashServiceMap();
    }

    private void registerService(Device localDevice, Description description, String snapshot,
            boolean snapshotChanged) {
        if (snapshotChanged) {
            // Advanced before the inet route check, so the number moves even if this registration
            // is then skipped.
            sequenceNumber = AndroidMdnsUtil.getNextSequence(sequenceNumber);
        }

        if (!localDevice.getRoutes().containsKey("inet")) {
            Log.warning(TAG, "skipping registerService as local device does not contain inet route");
            return;
        }

        Route inetRoute = localDevice.getRoutes().get("inet");
        // The advertised port is the unsecure port of the inet route.
        int port = inetRoute.getUnsecurePort();

        // The service name carries the sid, uuid, snapshot hash and sequence number, so a change
        // in any of them yields a new name.
        String name = AndroidMdnsUtil.compileAvahiServiceName(description.getSid(),
                localDevice.getUuid(), snapshot, sequenceNumber);

        Map<String, String> txtRecords =
                AndroidMdnsUtil.compileAvahiTxtRecordPairs("tcp", null, localDevice, description);

        // Remove null or empty string txt data
        Iterator<Map.Entry<String, String>> it = txtRecords.entrySet().iterator();
        // Entries with a null or empty value are dropped before the map is handed to ServiceInfo.
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (StringUtil.isEmpty(entry.getValue())) {
                it.remove();
            }
        }

        // Registered under the account hint as subtype, with weight and priority both 0.
        ServiceInfo info = ServiceInfo.create(WP_SERVICE_TYPE, name,
                AndroidMdnsUtil.getAccountHint(), port, 0, 0, txtRecords);
        try {
            jmdns.registerService(info);
            // Recorded only after a successful register, so a failure leaves the next call
            // counting as changed.
            lastUpdatedSnapshot = snapshot;
            lastUpdatedDevice = localDevice;
            Log.debug(TAG, "Successfully registered. Service Name: " + info.getName());
        } catch (IOException e) {
            Log.error(TAG, "Failed to register service", e);
        }
    }

    public void resolve(String serviceType, String name, String subtype) {
        Log.info(TAG, String.format("Requesting to resolve service Service Type: %s Service " +
                "Name: %s Subtype: %s", serviceType, name, subtype));
        // Called straight on the caller's thread, not posted to the executor.
        jmdns.requestServiceInfo(serviceType, name);
    }

    /**
     * Should be called on executor.
     */
    private void acquireMulticastLock() {
        // A new lock is created and acquired only when none is held, so repeated starts do not
        // stack acquisitions.
        if (multicastLock == null || !multicastLock.isHeld()) {
            // On Android the Wi-Fi interface may drop multicast packets unless a multicast lock is
            // held, and mDNS depends on them.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifiManager.createMulticastLock("WP JMDNS Explorer");
            multicastLock.acquire();
            Log.debug(TAG, "Multicast Lock acquired");
        }
    }

    /**
     * Should be called on executor.
     */
    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            // Cleared so the next acquire creates a fresh lock.
            multicastLock = null;
            Log.debug(TAG, "Multicast Lock released");
        }
    }
}
