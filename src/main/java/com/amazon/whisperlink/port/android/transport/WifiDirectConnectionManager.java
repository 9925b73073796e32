/*
 * Wraps the Android Wi-Fi P2P service. The constructor obtains the WifiP2pManager and opens one
 * channel on the main looper, and it throws InstantiationException when the system has no P2P
 * service. Both start and stop go through follow, which swaps a single registered
 * BroadcastReceiver between a full filter and a state-only filter. That receiver passes each
 * intent to handle, which updates the volatile enabled, connected and discoveryStarted flags and
 * sends the event out to every listener. Listeners are kept in a copy-on-write list, so they can
 * be added or removed while a broadcast is being delivered.
 */
package com.amazon.whisperlink.port.android.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the Wi-Fi P2P manager and its channel, and follows the system's P2P broadcasts, telling
 * its listeners.
 */
public class WifiDirectConnectionManager {
    private static final String TAG = "WifiDirectConnectionManager";

    /**
     * Callbacks invoked from handle for each matching broadcast; setEnabled and connected are
     * called with false as well as true.
     */
    public interface WFDListener {
        void setEnabled(boolean enabled);

        void peersAvailable(WifiP2pDeviceList peers);

        void deviceUpdated(WifiP2pDevice device);

        void connected(boolean connected, String address);
    }

    /**
     * Immutable pairing of manager and channel; isValid is false when either of them is null.
     */
    public static class WifiDirectPair {
        public final WifiP2pManager manager;
        public final WifiP2pManager.Channel channel;

        WifiDirectPair(WifiP2pManager manager, WifiP2pManager.Channel channel) {
            this.manager = manager;
            this.channel = channel;
        }

        public boolean isValid() {
            return manager != null && channel != null;
        }

        @Override
        public String toString() {
            return "WifiDirectPair(" + manager + ", " + channel + ")";
        }
    }

    private final Context context;
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    /**
     * Copy-on-write, so handle can iterate the list while other threads add or remove listeners.
     */
    private final List<WFDListener> listeners = new CopyOnWriteArrayList<WFDListener>();
    /**
     * Written by handle from broadcast extras and volatile so that getters on other threads see
     * the latest value; after stop, these flags keep their last value.
     */
    private volatile boolean enabled;
    private volatile boolean connected;
    private volatile boolean discoveryStarted;
    /**
     * The receiver that is currently registered, or null; only follow writes it, and follow runs
     * under the synchronized start and stop.
     */
    private BroadcastReceiver receiver;
    /**
     * Whether the current receiver uses the full filter; it matters only while receiver is
     * non-null.
     */
    private boolean started;

    public WifiDirectConnectionManager(Context context) throws InstantiationException {
        this.context = context;
        this.manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager == null) {
            throw new InstantiationException("Wi-Fi Direct is not supported");
        }
        // initialize is given no ChannelListener, so a lost channel is not reported through this
        // class.
        this.channel = manager.initialize(context, context.getMainLooper(), null);
    }

    /**
     * Builds a connection config for the peer with the given MAC that uses push-button WPS, so no
     * PIN is involved.
     */
    public static WifiP2pConfig getConfig(String mac) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = mac;
        config.wps.setup = WpsInfo.PBC;
        return config;
    }

    /**
     * A listener added after stop gets state broadcasts only after the next start or stop, because
     * follow checks whether the list is empty only at those calls.
     */
    public void addListener(WFDListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WFDListener listener) {
        listeners.remove(listener);
    }

    public WifiP2pManager getManager() {
        return manager;
    }

    public WifiP2pManager.Channel getChannel() {
        return channel;
    }

    public WifiDirectPair getWifiDirectPair() {
        return new WifiDirectPair(manager, channel);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isDiscoveryStarted() {
        return discoveryStarted;
    }

    /**
     * Synchronized so that follow's unregister-then-register sequence never interleaves with
     * another start or stop.
     */
    public synchronized void start() {
        follow(true);
    }

    public synchronized void stop() {
        follow(false);
    }

    /**
     * Follows every P2P broadcast while started. Once stopped, it goes on following the P2P state
     * while anyone listens, so that enabling P2P again reaches the listeners.
     */
    private void follow(boolean all) {
        // If a receiver is already registered, it is kept when its mode matches; otherwise it is
        // unregistered before the new one is built, so at most one receiver is ever registered.
        if (receiver != null) {
            if (started == all) {
                return;
            }
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        started = all;
        // Example: stop with no listeners leaves nothing registered, while stop with one listener
        // registers a receiver that hears only WIFI_P2P_STATE_CHANGED_ACTION.
        if (!all && listeners.isEmpty()) {
            return;
        }
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        if (all) {
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                handle(intent);
            }
        };
        context.registerReceiver(receiver, filter);
    }

    private void handle(Intent intent) {
        String action = intent.getAction();
        Log.debug(TAG, "broadcast " + action);
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // An absent extra defaults to -1, which never equals WIFI_P2P_STATE_ENABLED, so it
            // reads as disabled; listeners are told on every state broadcast, even when the state
            // has not changed.
            enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
            for (WFDListener listener : listeners) {
                listener.setEnabled(enabled);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo network = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            // A NetworkInfo that is not present counts as disconnected; the address is the group
            // owner's IP text or null, so listeners must accept a null address even when connected
            // is true.
            connected = network != null && network.isConnected();
            String address = (info == null || info.groupOwnerAddress == null)
                    ? null : info.groupOwnerAddress.getHostAddress();
            for (WFDListener listener : listeners) {
                listener.connected(connected, address);
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            // Peer broadcasts that carry no device list are dropped instead of being passed on as
            // null.
            if (peers != null) {
                for (WFDListener listener : listeners) {
                    listener.peersAvailable(peers);
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // Unlike the peers case, device is passed on even when the extra is absent, so
            // deviceUpdated may receive null.
            for (WFDListener listener : listeners) {
                listener.deviceUpdated(device);
            }
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            // Only this flag changes here; no listener is told when discovery starts or stops, and
            // an absent extra reads as not started.
            discoveryStarted = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1)
                    == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED;
        }
    }
}
