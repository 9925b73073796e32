/*
 * Discovers and advertises services over Wi-Fi Direct using DNS-SD records of type
 * _amzn-wplay._tcp. The constructor gets a connection manager from the platform's wfd external
 * channel. start registers the DNS-SD response listeners and a connection listener, then publishes
 * each public local service as a local service record. Incoming TXT records are parsed on a task
 * executor into a Device and Description and reported to the DescriptionProvider, while each new
 * peer list is compared with the remembered MAC addresses to report lost devices. The started
 * flag, guarded by the instance lock, gates search, announcing and record changes, and stop clears
 * local services and shuts the executor down.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.port.android.transport.TWFDSocketFactory;
import com.amazon.whisperlink.port.android.transport.WifiDirectConnectionManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;

public class AndroidWifiP2pExplorer implements Explorer {
    /**
     * Friendly names longer than this are cut to their first 20 characters in the TXT record's n
     * key.
     */
    private static final int MAX_FRIENDLY_NAME_SIZE = 20;

    private static final String TAG = "AndroidWifiP2pExplorer";

    // Ensure that any task being processed has at most 5 secs to finish.
    private static final long TOTAL_TIMEOUT = 5000l;

    // Wait for at least 2 secs before enforcing shutdown.
    private static final long TIMEOUT_BEFORE_FORCE = 2000l;

    // Use at most 3 executor threads.
    private static final int MAX_EXECUTOR_THREADS = 3;

    /**
     * Set on the first start and used by listener tasks to report found and lost devices; it is
     * null until then.
     */
    private DescriptionProvider provider;

    /**
     * Created in the constructor, given threads only in start, and shut down in stop.
     */
    private TaskExecutor executor;

    /**
     * The DNS-SD request most recently registered by search; the next search replaces it and stop
     * removes it.
     */
    private WifiP2pDnsSdServiceRequest serviceRequest;

    private DiscoveryStore discoveryStore;

    /**
     * Last connection state seen by the WFD listener, seeded from the connection manager in the
     * constructor.
     */
    private boolean connected;

    private boolean started;

    private WifiDirectConnectionManager connectionManager;

    /**
     * MAC addresses from the latest peer list. It is locked on itself because executor tasks and
     * clearDiscoveredCache touch it from different threads.
     */
    private Set<String> discoveredMacAddrs;

    // Kept as a field so the same instance can be removed from the connection manager.
    private final WifiDirectConnectionManager.WFDListener mWFDListener = new WifiDirectConnectionManager.WFDListener() {
        // Enabling goes through onNetworkConnected, which starts the explorer if needed; disabling
        // reports all known remote devices as lost.
        @Override
        public void setEnabled(boolean enabled) {
            if (enabled) {
                onNetworkConnected("wfd");
            } else {
                onNetworkDisconnected("wfd");
            }
        }

        @Override
        public void peersAvailable(WifiP2pDeviceList peers) {
            // The comparison runs as an executor task rather than on the callback's thread.
            executor.execute(new TaskExecutor.Task() {
                @Override
                protected void doRun() {
                    Set<String> macs = new HashSet<>();
                    for (WifiP2pDevice device : peers.getDeviceList()) {
                        String macAddr = device.deviceAddress;
                        macs.add(macAddr);
                    }
                    Log.debug(TAG, "all peers=" + macs);
                    // A peer counts as lost when it was in the previous set but is missing from
                    // this one. For example, previous {A, B} and new {B, C} give lost {A}, and the
                    // stored set becomes {B, C}.
                    Set<String> lostPeers = new HashSet<>();
                    synchronized (discoveredMacAddrs) {
                        for (String mac : discoveredMacAddrs) {
                            if (!macs.contains(mac))
                                lostPeers.add(mac);
                        }
                        discoveredMacAddrs.clear();
                        discoveredMacAddrs.addAll(macs);
                    }
                    Log.debug(TAG, "lost peers=" + lostPeers);
                    if (!lostPeers.isEmpty()) {
                        // Called after the lock on discoveredMacAddrs is released, so the
                        // registrar lookup does not run while holding it.
                        devicesLost(lostPeers);
                    }
                }
            });
        }

        @Override
        public void deviceUpdated(WifiP2pDevice device) {
        }

        // Only a change of state matters. On a change to disconnected, a new search is issued
        // before the flag is updated, and repeated reports of the same state do nothing.
        @Override
        public synchronized void connected(boolean connected, String groupName) {
            Log.debug(TAG, "old connected=" + AndroidWifiP2pExplorer.this.connected + ", new connected=" + connected);
            if (AndroidWifiP2pExplorer.this.connected != connected) {
                if (!connected) {
                    search(false);
                }
                AndroidWifiP2pExplorer.this.connected = connected;
            }
        }

    };

    private final WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
        @Override
        public void onDnsSdTxtRecordAvailable(final String fullDomain, final Map<String, String> record,
                                              final WifiP2pDevice p2pDevice) {
            Log.debug(TAG, "full domain=" + fullDomain + ", record=" + record.values() + ", device="
                    + p2pDevice.deviceAddress);
            // TXT records for any other service type are ignored.
            if (fullDomain.contains("_amzn-wplay._tcp")) {
                executor.execute(new TaskExecutor.Task() {

                    @Override
                    protected void doRun() {
                        // The service id is everything before the type, dots included. For
                        // example, "amzn.auth.ex._amzn-wplay._tcp.local." gives "amzn.auth.ex".
                        int index = fullDomain.indexOf("._amzn-wplay._tcp");
                        String sid = fullDomain.substring(0, index);
                        Log.debug(TAG, "sid=" + sid);
                        AndroidMdnsRecord mdnsRecord = new AndroidMdnsRecord(sid);

                        // The route holds only the peer's MAC address, which devicesLost later
                        // compares against lost peers.
                        Route route = RouteUtil.createRouteWithMacAddr(p2pDevice.deviceAddress);
                        Device device = AndroidMdnsUtil.populateDevice(record, "wfd", route,
                                mdnsRecord);
                        // A null result from either populate call drops the record and reports
                        // nothing to the provider.
                        if (device == null) {
                            Log.info(TAG, "Unable to create Device from text record, bailing.");
                        } else {
                            Description description = AndroidMdnsUtil.populateService(record, mdnsRecord);
                            if (description == null) {
                                Log.info(TAG, "Unable to create Description from text record, bailing.");
                            } else {
                                Log.debug(TAG, "created device=" + WhisperLinkUtil.printDeviceUuid(device)
                                        + ", description=" + description);
                                // The device is reported first, then the service found on it.
                                provider.deviceFound(AndroidWifiP2pExplorer.this, device);
                                provider.serviceFound(AndroidWifiP2pExplorer.this, description, device);
                            }
                        }
                    }

                });
            }

        }

    };

    private final WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
        @Override
        public void onDnsSdServiceAvailable(String sid, String type, WifiP2pDevice device) {
            Log.debug(TAG, "sid=" + sid + "type=" + type + "device=" + device.deviceAddress);
        }
    };

    /**
     * Throws a RuntimeException when the platform has no wfd external channel, so the explorer
     * cannot exist without a connection manager.
     */
    public AndroidWifiP2pExplorer() {
        TWFDSocketFactory wfdSocketFactory = (TWFDSocketFactory) PlatformCoreManager.getPlatform()
                .getExternalChannel("wfd");
        Log.debug(TAG, "wfd factory=" + wfdSocketFactory);
        if (wfdSocketFactory != null) {
            connectionManager = wfdSocketFactory.getCommunicationManager();
            connected = connectionManager.isConnected();
            discoveredMacAddrs = new HashSet<>();
            executor = new TaskExecutor(TAG);
            started = false;
            Log.debug(TAG, "wfd connected? =" + connected);
        } else
            throw new RuntimeException("Wifi direct channel not setup.");
    }

    @Override
    public synchronized void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate serviceUpdate)
            throws NotSupportedException {
        Log.debug(TAG, "starting " + TAG);

        if (!started) {
            this.provider = provider;

            // The executor gets its worker threads here, only on a start that is not a repeat.
            executor.initialize(MAX_EXECUTOR_THREADS);

            discoveryStore = provider.getDiscoveryStore();
            WifiDirectConnectionManager.WifiDirectPair pair = connectionManager.getWifiDirectPair();
            // With an invalid manager or channel, start still goes ahead: the connection listener
            // is added and started is set, but no DNS-SD responses will reach this explorer.
            if (pair.isValid()) {
                WifiP2pManager manager = pair.manager;
                WifiP2pManager.Channel channel = pair.channel;
                manager.setDnsSdResponseListeners(channel, servListener, txtListener);
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }
            connectionManager.addListener(mWFDListener);
            // Set before announcing, which does nothing unless the explorer is started.
            started = true;
            announceDiscoveryRecords(serviceUpdate);
        } else {
            Log.debug(TAG, "already started, skip");
        }
    }

    /**
     * Maps lost MAC addresses back to known devices through the hardware address on each device's
     * wfd route, and reports each match to the provider. Devices with no routes, no wfd route or
     * an empty address are skipped, and a null registrar makes this do nothing.
     */
    private void devicesLost(Set<String> macAddrs) {
        Log.debug(TAG, "devices lost=" + macAddrs);
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        if (registrar != null) {
            try {
                List<Device> authorizedDevices = registrar.getKnownDevices(null);
                for (Device device : authorizedDevices) {
                    Map<String, Route> routes = device.getRoutes();
                    if (routes != null) {
                        Route wfdRoute = routes.get("wfd");
                        if (wfdRoute != null) {
                            String macAddr = wfdRoute.hardwareAddr;
                            if (StringUtil.isEmpty(macAddr))
                                continue;
                            if (macAddrs.contains(macAddr)) {
                                provider.deviceLost(this, device);
                            }
                        }
                    }
                }
            } catch (TException e) {
                Log.error(TAG, "Can't find known devices", e);
            }
        }
    }

    @Override
    public synchronized void stop(boolean force) {
        if (started) {
            connectionManager.removeListener(mWFDListener);
            WifiDirectConnectionManager.WifiDirectPair pair = connectionManager.getWifiDirectPair();
            // When the pair is invalid, no Wi-Fi state is cleared, but the executor is still shut
            // down and started is reset.
            if (pair.isValid()) {
                WifiP2pManager manager = pair.manager;
                WifiP2pManager.Channel channel = pair.channel;
                String successLog = "success, clear local services";
                String failLog = "failure, clear local services";
                WifiP2pManager.ActionListener actionListener = new EmptyActionListener(successLog, failLog);
                manager.clearLocalServices(channel, actionListener);

                manager.setDnsSdResponseListeners(channel, null, null);

                if (serviceRequest != null) {
                    successLog = "success, remove service request";
                    failLog = "failure, remove service request";
                    actionListener = new EmptyActionListener(successLog, failLog);
                    manager.removeServiceRequest(channel, serviceRequest, actionListener);
                }

            } else {
                Log.debug(TAG, "Invalid wifi direct pair=" + pair);
            }
            executor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
            started = false;
        } else {
            Log.debug(TAG, "already stopped, skip");
        }
    }

    @Override
    public String getExplorerIdentifier() {
        return "wfd";
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        return new String[]{"wfd"};
    }

    @Override
    public void makeDiscoverable() {
    }

    @Override
    public void stopDiscoverable() {
    }

    @Override
    public boolean isDiscoverable() {
        return connectionManager.isDiscoveryStarted();
    }

    @Override
    public synchronized void search(boolean explorerOnly) {
        if (started) {
            Log.info(TAG, "starting wifi p2p searching");
            WifiDirectConnectionManager.WifiDirectPair pair = connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                WifiP2pManager manager = pair.manager;
                WifiP2pManager.Channel channel = pair.channel;

                if (serviceRequest != null) {
                    String successLog = "success, remove service request";
                    String failLog = "failure, remove service request";
                    manager.removeServiceRequest(channel, serviceRequest, new EmptyActionListener(successLog, failLog));
                }
                // add again
                serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();

                String successLog = "success, add service request";
                String failLog = "failure, add service request";
                manager.addServiceRequest(channel, serviceRequest, new EmptyActionListener(successLog, failLog));

                successLog = "success, discover services";
                failLog = "failure, discover services";
                manager.discoverServices(channel, new EmptyActionListener(successLog, failLog));
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }

        }
    }

    @Override
    public synchronized void stopSearch() {
        if (started) {
            WifiDirectConnectionManager.WifiDirectPair pair = connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                WifiP2pManager manager = pair.manager;
                WifiP2pManager.Channel channel = pair.channel;

                String successLog = "success, clear service requests";
                String failLog = "failure, clear service requests";
                manager.clearServiceRequests(channel, new EmptyActionListener(successLog, failLog));
                provider.searchComplete(this);
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }

        }
    }

    @Override
    public synchronized void addDiscoveryRecord(Description service) {
        if (started) {
            Log.debug(TAG, "add discovery record=" + service.getSid());

            // The record is built before the pair is checked; removeDiscoveryRecord builds it the
            // same way.
            WifiP2pDnsSdServiceInfo serviceInfo = createServiceInfo(service);

            WifiDirectConnectionManager.WifiDirectPair pair = connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                WifiP2pManager manager = pair.manager;
                WifiP2pManager.Channel channel = pair.channel;

                String successLog = "succsss, add local service=" + service;
                String failLog = "failure, add local service=" + service;
                manager.addLocalService(channel, serviceInfo, new EmptyActionListener(successLog, failLog));
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }
        }
    }

    /**
     * Builds the TXT map with keys n (friendly name cut to 20 characters), u (uuid), t (device
     * type), a (access level), v (service version) and dpv (fixed at 1), with the service's sid as
     * the instance name. For example, a 25-character friendly name contributes only its first 20
     * characters.
     */
    private WifiP2pDnsSdServiceInfo createServiceInfo(Description service) {
        Device self = WhisperLinkUtil.getLocalDevice(false);

        Map<String, String> recordPairs = new HashMap<>(6);
        int size = self.getFriendlyName().length();
        if (size > MAX_FRIENDLY_NAME_SIZE) {
            size = MAX_FRIENDLY_NAME_SIZE;
        }
        recordPairs.put("n", self.getFriendlyName().substring(0, size));
        recordPairs.put("u", self.getUuid());
        recordPairs.put("t", String.valueOf(self.getDeviceType()));
        recordPairs.put("a", String.valueOf(service.getAccessLevel()));
        recordPairs.put("v", String.valueOf(service.getVersion()));
        recordPairs.put("dpv", String.valueOf(1));

        Log.debug(TAG, "device record pairs=" + recordPairs.values());
        WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(service.getSid(),
                "_amzn-wplay._tcp", recordPairs);
        return serviceInfo;
    }

    @Override
    public synchronized void removeDiscoveryRecord(Description service) {
        if (started) {
            // The record is rebuilt with createServiceInfo, as in addDiscoveryRecord, to identify
            // the local service to remove.
            WifiP2pDnsSdServiceInfo serviceInfo = createServiceInfo(service);

            WifiDirectConnectionManager.WifiDirectPair pair = connectionManager.getWifiDirectPair();
            if (pair.isValid()) {
                WifiP2pManager manager = pair.manager;
                WifiP2pManager.Channel channel = pair.channel;

                String successLog = "success: remove local service :" + service;
                String failLog = "Failed to remove local service=" + service;
                manager.removeLocalService(channel, serviceInfo, new EmptyActionListener(successLog, failLog));
            } else {
                Log.debug(TAG, "Invalid wifi p2p manager or channel, wifi p2p pair=" + pair);
            }
        }
    }

    @Override
    public boolean isExplorerPrivate() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return connectionManager.isEnabled();
    }

    @Override
    public void onNetworkConnected(String type) {
        Log.debug(TAG, "network connected");
        synchronized (this) {
            if (!started)
                try {
                    start(provider, null, null);
                } catch (NotSupportedException e) {
                    Log.error(TAG, "Fail to start wifi p2p explorer", e);
                }
        }
    }

    @Override
    public void onNetworkDisconnected(String type) {
        Log.debug(TAG, "network disconnected");
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();

        // The registrar may not be available; guard for null registrar.
        if (registrar == null) {
            return;
        }
        try {
            // Report all known devices other than the local one as lost.
            List<Device> authorizedDevices = registrar.getKnownDevices(null);
            for (Device d : authorizedDevices) {
                if (!WhisperLinkUtil.isLocalDevice(d)) {
                    provider.deviceLost(AndroidWifiP2pExplorer.this, d);
                }
            }
        } catch (TException e) {
            Log.warning(TAG, "Exception when connecting to registrar for searching", e);
        }
    }

    @Override
    public void clearDiscoveredCache() {
        synchronized (discoveredMacAddrs) {
            discoveredMacAddrs.clear();
        }
    }


    @Override
    public synchronized void announceDiscoveryRecords(ServiceUpdate serviceUpdate) {
        if (started) {
            List<Description> publishedServices = discoveryStore.getPublicServicesOnLocalDevice();
            for (Description service : publishedServices) {
                addDiscoveryRecord(service);
            }
        }
    }

    @Override
    public synchronized void reAnnounceDiscoveryRecords(ServiceUpdate serviceUpdate, boolean full) {
    }

    /**
     * Looks up setDeviceName by reflection and invokes it with the channel, the local friendly
     * name and a logging listener. Every reflection failure is caught and logged, so no checked
     * reflection exception leaves this method.
     */
    private void setDeviceName(WifiP2pManager manager, WifiP2pManager.Channel channel) {
        Device self = WhisperLinkUtil.getLocalDevice(false);

        Class<? extends WifiP2pManager> clazz = manager.getClass();
        try {
            Method m = clazz.getDeclaredMethod("setDeviceName");
            m.setAccessible(true);
            m.invoke(manager, channel, self.getFriendlyName(), new EmptyActionListener("Success in setting device name", "Fail to set device name"));
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "Fail to set device name", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "Fail to set device name", e);
        } catch (InvocationTargetException e) {
            Log.error(TAG, "Fail to set device name", e);
        } catch (SecurityException e) {
            Log.error(TAG, "Fail to set device name", e);
        } catch (NoSuchMethodException e) {
            Log.error(TAG, "Fail to set device name", e);
        }
    }

    /**
     * Action callback that only logs: the success text on success, or the failure text followed by
     * the numeric reason code on failure.
     */
    public static class EmptyActionListener implements WifiP2pManager.ActionListener {

        private final String successLog;
        private final String failureLog;

        public EmptyActionListener(String success, String failure) {
            successLog = success;
            failureLog = failure;
        }

        @Override
        public void onSuccess() {
            Log.debug(TAG, successLog);
        }

        @Override
        public void onFailure(int reason) {
            Log.debug(TAG, failureLog + ". Reason :" + reason);
        }

    }

}
