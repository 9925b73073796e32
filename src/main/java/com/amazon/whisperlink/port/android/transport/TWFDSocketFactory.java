/*
 * Supplies Thrift transports for a Wi-Fi Direct channel: server sockets on system-chosen ports,
 * and client TWFDSocket transports aimed at a peer's MAC address. Each client open registers a
 * ConnListener here, starts a connect or connection-info request, and then waits on that
 * listener's monitor. When WifiDirectConnectionManager reports a connection through connected(),
 * the factory requests connection info and then group info. It matches each registered listener's
 * target MAC against the group's clients (when this device owns the group) or against the owner,
 * then calls connected with an IP or calls connectionFailed. initialize must run first, because it
 * creates the manager and the listener list that the other methods lock and use.
 */
package com.amazon.whisperlink.port.android.transport;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TransportFeatures;
import com.amazon.whisperlink.transport.TransportOptions;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TransportUtil;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

@TargetApi(14)
public class TWFDSocketFactory implements
        TExternalCommunicationChannelFactory, WifiDirectConnectionManager.WFDListener {
    /**
     * Contract between the factory's group-matching code and each pending open; getMacAddress is
     * the value compared with group clients or the group owner.
     */
    private interface ConnectedListener {
        void connected(String targetIpAddr);

        void connectionFailed();

        String getMacAddress();

        String getTargetIpAddr();
    }

    public static final String COMM_CHANNEL_ID = "wfd";
    public static final String P2P0_INTERFACE = "p2p0";
    public static final String P2P_P2P0_INTERFACE = "p2p-p2p0";

    /**
     * Stored in TransportFeatures by getTransportFeatures; compareTo orders this factory against
     * other channel factories by those features.
     */
    private static final int PRIORITY = 2;
    private static final String TAG = "TWFDSocketFactory";
    private static final String CONN_LISTENER = "_ConnListener";
    /**
     * Passed to DeviceUtil.getWFDClientIpAddrFromMacAddr whenever a group client's IP is looked up
     * from its MAC.
     */
    private static final int RETRIES = 4;

    private PasswordProvider serverPasswordProvider;
    protected WifiDirectConnectionManager mManager;
    /**
     * Pending opens waiting for a result; add and remove hold this factory's monitor, and the
     * async callbacks lock TWFDSocketFactory.this before iterating.
     */
    protected List<ConnectedListener> connectedListeners;
    private TransportFeatures mFeatures;

    /**
     * Stays -1 until a server transport is created; getLocalConnInfo copies both ports into the
     * cached route.
     */
    private int secureServerSocketPort = -1;
    private int serverSocketPort = -1;
    private Route deviceAddress;
    /**
     * Written only while holding mManager's lock, so start() calls mManager.start() once until
     * stop() clears it.
     */
    private volatile boolean mSocketFactoryStarted = false;

    public TWFDSocketFactory() {
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public String getCommunicationChannelId() {
        return COMM_CHANNEL_ID;
    }

    @Override
    public TServerTransport getSecureServerTransport() throws TTransportException {
        // Reset first, so that if creating the socket throws, the field reads -1 instead of a port
        // from an earlier server socket.
        secureServerSocketPort = -1;
        // Port 0 lets the OS pick a free port; the real port is read back from the bound socket on
        // the next line.
        TServerSocket autoSocket = TransportUtil.getTCPServerSocket(0, 0, null, serverPasswordProvider);

        secureServerSocketPort = autoSocket.getServerSocket().getLocalPort();
        return autoSocket;
    }

    @Override
    public TServerTransport getServerTransport() throws TTransportException {
        serverSocketPort = -1;
        TServerSocket autoSocket = TransportUtil.getTCPServerSocket(0);

        serverSocketPort = autoSocket.getServerSocket().getLocalPort();
        return autoSocket;
    }

    @Override
    public TTransport getSecureTransport(TransportOptions transportOptions)
            throws TTransportException {
        // Rejects missing options or a missing route before any port is read from the route.
        if (transportOptions == null || transportOptions.getConnInfo() == null) {
            throw new TTransportException("No transport options specified");
        }
        // The same TWFDSocket type serves both secure and plain requests; only the remote port
        // taken from the route differs.
        return getSocket(transportOptions.getConnInfo(),
                transportOptions.getConnectTimeout(),
                transportOptions.getReadTimeout(),
                transportOptions.getConnInfo().getSecurePort());
    }

    @Override
    public SSLKeys getPublicKeys(TTransport socket) throws TTransportException {
        return null;
    }

    @Override
    public TTransport getTransport(TransportOptions transportOptions)
            throws TTransportException {
        if (transportOptions == null || transportOptions.getConnInfo() == null) {
            throw new TTransportException("No transport options specified");
        }
        return getSocket(transportOptions.getConnInfo(),
                transportOptions.getConnectTimeout(),
                transportOptions.getReadTimeout(),
                transportOptions.getConnInfo().getUnsecurePort());
    }

    /**
     * Only the route's hardware (MAC) address is kept; the peer's IP is found later, during
     * TWFDSocket.open, through the connection listeners.
     */
    private TWFDSocket getSocket(Route deviceRoute, int connectTimeout,
            int readTimeout, int serverPort) throws TTransportException {
        Log.debug(TAG, "device route for socket=" + deviceRoute);

        return new TWFDSocket(deviceRoute.getHardwareAddr(),
                serverPort, this, connectTimeout, readTimeout);
    }

    @Override
    public Route getLocalConnInfo() throws TTransportException {
        // The route is built once and cached, so its ports are the ones set by server transports
        // created before the first successful lookup; if no interface qualifies it stays null and
        // the scan repeats on the next call.
        if (deviceAddress == null) {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    String interfaceName = intf.getName();
                    // supportInterface accepts only p2p0, so every other interface is skipped.
                    if (!supportInterface(interfaceName)) {
                        continue;
                    }
                    Log.debug(TAG, "interface name=" + interfaceName);

                    String macStr = DeviceUtil.getMacAddress(intf.getHardwareAddress());
                    // An interface with an empty MAC string is passed over and the scan continues.
                    if (!StringUtil.isEmpty(macStr)) {
                        deviceAddress = RouteUtil.createRouteWithMacAddr(macStr);
                        deviceAddress.setSecurePort(secureServerSocketPort);
                        deviceAddress.setUnsecurePort(serverSocketPort);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any failure while enumerating is logged and swallowed; the caller then receives
                // the route as it stands, possibly null.
                Log.error(TAG, "Can't find local address", e);
            }
        }

        return deviceAddress;
    }

    /**
     * Adds a listener to the set that should be notified when a Wi-Fi Direct
     * connection is established or fails
     */
    public synchronized void addConnectedListener(ConnListener listener) {
        // Null is ignored and repeats are skipped; ConnListener defines no equals, so contains
        // compares by identity.
        if (listener != null && !connectedListeners.contains(listener)) {
            connectedListeners.add(listener);
        }
    }

    public synchronized void removeConnectedListener(ConnListener l) {
        // Called from TWFDSocket teardown; removing a listener that is not present leaves the list
        // unchanged.
        connectedListeners.remove(l);
    }

    @Override
    public synchronized void setEnabled(boolean enabled) {
        if (enabled) {
            start();
        } else {
            stop();
        }
    }

    // ---------------------------------------------
    // WFDListener interface implementation
    // ---------------------------------------------

    @Override
    public void deviceUpdated(WifiP2pDevice device) {
    }

    @Override
    public synchronized void connected(boolean isConnected, String localIp) {
        // When no socket is waiting, nothing is requested from the framework.
        if (connectedListeners.size() == 0) {
            return;
        }
        // else: notify connected listeners:

        // request the connection info; the result is delivered to
        // onConnectionInfoAvailable below

        WifiP2pManager m;
        Channel c;
        // Manager and channel are read together under the manager's lock, the same lock start and
        // stop hold.
        synchronized (mManager) {
            m = mManager.getManager();
            c = mManager.getChannel();
        }

        // Two-step async chain: connection info tells whether a group formed and gives the owner's
        // IP, and group info then tells which device owns the group and which clients belong to
        // it.
        m.requestConnectionInfo(c, new ConnectionInfoListener() {

            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                if (info.groupFormed) {
                    // The owner's address is the only IP given directly; client IPs have to be
                    // looked up from their MACs.
                    String groupOwnerIpAddr = info.groupOwnerAddress.getHostAddress();
                    Log.debug(TAG, "group owner ip address=" + groupOwnerIpAddr);

                    m.requestGroupInfo(c, new GroupInfoListener() {

                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            // group owner Ip address
                            if (group.isGroupOwner()) {
                                Log.debug(TAG, "current device is group owner");
                                Set<String> members = new HashSet<String>();

                                Collection<WifiP2pDevice> groupPeers = group
                                        .getClientList();
                                Iterator<WifiP2pDevice> itr = groupPeers
                                        .iterator();
                                while (itr.hasNext()) {
                                    WifiP2pDevice item = itr.next();
                                    members.add(item.deviceAddress);
                                }
                                Log.debug(TAG, "group members=" + members);

                                // This callback runs later on a framework thread, after
                                // connected() has released the monitor, so the factory is locked
                                // again before the listener list is walked.
                                synchronized (TWFDSocketFactory.this) {
                                    Iterator<ConnectedListener> listenerItr = connectedListeners
                                            .iterator();
                                    while (listenerItr.hasNext()) {
                                        ConnectedListener next = listenerItr.next();
                                        // Example: clients {A, B} with listeners targeting A and
                                        // C; A gets connected with the IP looked up for A, and C
                                        // gets connectionFailed. Each listener is answered exactly
                                        // once per pass.
                                        if (!members.isEmpty() && members.contains(next.getMacAddress())) {
                                            String targetIpAddr = DeviceUtil
                                                    .getWFDClientIpAddrFromMacAddr(next.getMacAddress(),
                                                            RETRIES);
                                            // set target Ip address
                                            next.connected(targetIpAddr);
                                            continue;
                                        }
                                        // notify connection listener that
                                        // its target device is not in the group
                                        next.connectionFailed();
                                    }
                                }
                            } else {
                                Log.debug(TAG,
                                        "current device is not group owner, group owner="
                                                + group.getOwner().deviceAddress);
                                // As a client, this device can reach only the owner, so only a
                                // listener whose target equals the owner's MAC is connected, using
                                // the owner IP from the first step.
                                String groupOwnerMac = group.getOwner().deviceAddress;
                                synchronized (TWFDSocketFactory.this) {
                                    Iterator<ConnectedListener> itr = connectedListeners.iterator();
                                    while (itr.hasNext()) {
                                        ConnectedListener next = itr.next();
                                        // An empty owner MAC fails every listener.
                                        if (!StringUtil.isEmpty(groupOwnerMac) && groupOwnerMac.equals(next.getMacAddress())) {
                                            // set targetIpAddr
                                            next.connected(groupOwnerIpAddr);
                                            continue;
                                        }
                                        // notify connection listener that
                                        // its target device is not the group owner
                                        next.connectionFailed();
                                    }
                                }
                            }

                        }

                    });
                } else {
                    // With no group formed, every waiting listener is woken with a failure.
                    synchronized (TWFDSocketFactory.this) {
                        // no group formed: notify every listener of the failure
                        Iterator<ConnectedListener> itr = connectedListeners.iterator();
                        while (itr.hasNext()) {
                            ConnectedListener next = itr.next();
                            next.connectionFailed();
                        }
                    }
                }

            }

        });
    }

    @Override
    public void peersAvailable(WifiP2pDeviceList peers) {
    }

    public void initialize(Object platformObject,
            PasswordProvider serverPasswordProvider)
            throws InstantiationException {
        // platformObject must be an Android Context; any other type makes this cast throw
        // ClassCastException.
        Context ctx = (Context) platformObject;
        mManager = new WifiDirectConnectionManager(ctx);
        // Registers for WFDListener callbacks, which drive connected(), onNetworkConnected and
        // onNetworkDisconnected.
        mManager.addListener(this);
        connectedListeners = new ArrayList<ConnectedListener>();
        this.serverPasswordProvider = serverPasswordProvider;
    }

    public void start() {
        // Locks on mManager, so initialize must already have run.
        synchronized (mManager) {
            if (!mSocketFactoryStarted) {
                mManager.start();
                mSocketFactoryStarted = true;
            }
        }
    }

    public void stop() {
        synchronized (mManager) {
            // Calls mManager.stop even when the factory was never started.
            mManager.stop();
            mSocketFactoryStarted = false;
        }
    }

    @Override
    public boolean isChannelReady() {
        return false;
    }

    @Override
    public boolean isAvailableOnSleep() {
        return false;
    }

    @Override
    public String getConnectionMetadata(Route route) {
        return null;
    }

    @Override
    public Route getRouteFromConnectionMetadata(String metaData, TTransport transport) {
        return null;
    }

    @Override
    public boolean supportInterface(String interfaceName) {
        // Null or empty names never match.
        if (StringUtil.isEmpty(interfaceName)) {
            return false;
        }

        // Only the name p2p0 matches, in any case; a name such as p2p-p2p0 is rejected.
        return interfaceName.equalsIgnoreCase(P2P0_INTERFACE);
    }

    /**
     * {@inheritDoc}
     * This implementation returns WFD transport feature
     */
    @Override
    public TransportFeatures getTransportFeatures() {
        // Built lazily on first call and reused afterwards.
        if (mFeatures == null) {
            mFeatures = new TransportFeatures();
            mFeatures.setPriority(PRIORITY);
        }
        return mFeatures;
    }

    @Override
    public int compareTo(TCommunicationChannelFactory o) {
        return getTransportFeatures().compareTo(o.getTransportFeatures());
    }

    @Override
    public Route parseRoute(String connInfo) throws TTransportException {
        // Always throws; routes cannot be parsed from strings on this channel.
        throw new TTransportException("Operation not yet implemented");
    }

    public WifiDirectConnectionManager getCommunicationManager() {
        return mManager;
    }


    @Override
    public void onNetworkConnected() {
        // start() is guarded by the started flag, so repeated connect notifications start the
        // manager only once.
        start();
    }

    @Override
    public void onNetworkDisconnected() {
        stop();
    }

    @Override
    public String getLocalTransportConnInfo(TTransport transport) throws TTransportException {
        throw new TTransportException("Operation not yet implemented");
    }

    /*
     * class for locally storing connection info
     */
    public static class ConnListener implements
            ActionListener, ConnectedListener, GroupInfoListener,
            ConnectionInfoListener {
        /**
         * Compared case-sensitively with device addresses reported by group info.
         */
        private final String mTargetMacAddr;
        private final WifiDirectConnectionManager manager;
        /**
         * Set in onConnectionInfoAvailable before group info is requested, so onGroupInfoAvailable
         * can use it when the target turns out to be the owner.
         */
        private String mGroupOwnerIpAddr;
        /**
         * Guarded by this object's monitor; TWFDSocket waits on the same monitor until it changes
         * or the timeout passes.
         */
        private boolean connected;
        private String mTargetIpAddr;

        public ConnListener(String targetMacAddr,
                WifiDirectConnectionManager manager) {
            mTargetMacAddr = targetMacAddr;
            this.manager = manager;
            this.connected = false;
            this.mTargetIpAddr = null;
        }

        /**
         * Synchronized so the waiting thread sees writes made on callback threads.
         */
        public synchronized boolean isConnected() {
            return this.connected;
        }

        /**
         * A successful connect call only means the request was accepted, so the waiter keeps
         * waiting for the group callbacks.
         */
        @Override
        public synchronized void onSuccess() {
        }

        @Override
        public synchronized void onFailure(int reason) {
            // The connect request was rejected; the waiter wakes with the flag false, so open
            // fails without waiting out the full timeout.
            this.connected = false;
            notifyAll();
        }

        @Override
        public synchronized void connected(String targetIpAddr) {
            // The IP is stored before the flag under the same monitor, so a waiter that sees
            // connected also sees the address.
            this.mTargetIpAddr = targetIpAddr;
            this.connected = true;
            // notify all can cause problem if there are multiple clients
            // trying to establish a connection, should only notify that
            // a connection has been established, or connection has failed..
            notifyAll();
        }

        @Override
        public synchronized void connectionFailed() {
            this.connected = false;
            notifyAll();
        }

        @Override
        public synchronized void onGroupInfoAvailable(WifiP2pGroup group) {
            // Reached on the reuse path, where onConnectionInfoAvailable passes this listener to
            // requestGroupInfo.
            if (group.isGroupOwner()) {
                Log.debug(TAG, "current device is group owner");

                Collection<WifiP2pDevice> groupMembers = group
                        .getClientList();
                Iterator<WifiP2pDevice> itr = groupMembers.iterator();
                while (itr.hasNext()) {
                    WifiP2pDevice peer = itr.next();
                    Log.debug(TAG, "device mac=" + peer.deviceAddress);
                    if (mTargetMacAddr.equals(peer.deviceAddress)) {
                        mTargetIpAddr = DeviceUtil
                                .getWFDClientIpAddrFromMacAddr(mTargetMacAddr,
                                        RETRIES);
                        Log.debug(TAG, "found target device=" + mTargetMacAddr
                                + ", target ip address=" + mTargetIpAddr);
                        this.connected = true;
                        break;
                    }
                }
                // Wakes the waiter whether or not the target was found; if it was not, the flag
                // stays false and open fails.
                notifyAll();

            } else {
                Log.debug(TAG, "current device is not group owner, target mac="
                        + mTargetMacAddr + ", group ownerMac="
                        + group.getOwner().deviceAddress);
                // If the target is not the owner, nothing is notified, and the waiter stays
                // blocked until the timeout or another wake-up.
                if (mTargetMacAddr.equals(group.getOwner().deviceAddress)) {
                    Log.debug(TAG, "target mac is group owner mac="
                            + mTargetMacAddr);
                    mTargetIpAddr = mGroupOwnerIpAddr;
                    this.connected = true;
                    notifyAll();
                }
            }
        }

        @Override
        public String getMacAddress() {
            return mTargetMacAddr;
        }

        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {
            Log.debug(TAG + CONN_LISTENER,
                    "conenctionInfoAvailable: groupOwner="
                            + info.groupOwnerAddress + "isOwner="
                            + info.isGroupOwner);

            WifiP2pManager m;
            Channel c;
            // Manager and channel are read under the manager's lock, as the factory itself does.
            synchronized (manager) {
                m = manager.getManager();
                c = manager.getChannel();
            }

            // State changes and notifyAll happen under this listener's monitor, the one the waiter
            // holds while checking and waiting.
            synchronized (this) {
                if (info.groupFormed) {
                    mGroupOwnerIpAddr = info.groupOwnerAddress.getHostAddress();
                    // Passes itself as the callback, so the answer arrives in onGroupInfoAvailable
                    // above.
                    m.requestGroupInfo(c, this);
                } else {
                    this.connected = false;
                    notifyAll();
                }
            }
        }

        @Override
        public String getTargetIpAddr() {
            // TWFDSocket reads this after isConnected returned true; that synchronized call makes
            // the stored IP visible without locking here.
            return mTargetIpAddr;
        }
    }
}
