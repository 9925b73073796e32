/*
 * Tests the "wfd" external channel of a created CoreService by sending Wi-Fi P2P broadcasts and
 * setting WifiP2pManager shadow state. Broadcasts reach the connection manager only when the main
 * looper is idled. Opening a socket blocks on another thread while its callbacks run on the main
 * looper, so open() below keeps idling the looper until the opening thread ends. The tests cover
 * reaching a group owner on loopback, failing when the route's MAC is not the group owner, and the
 * sequence of listener events before and after stop().
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.CoreService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TransportOptions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectTest {
    private static final String PEER_MAC = "aa:bb:cc:dd:ee:ff";
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<CoreService> controller;
    private TWFDSocketFactory wfd;
    private WifiDirectConnectionManager manager;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(CoreService.class).create();
        // The factory is cast so that the test can reach its WifiDirectConnectionManager.
        wfd = (TWFDSocketFactory) PlatformCoreManager.getPlatformManager().getExternalChannel("wfd");
        manager = wfd.getCommunicationManager();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * sendBroadcast only queues the intent; idling the main looper delivers it before this method
     * returns, so the next step sees the new state.
     */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private void enable() {
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
    }

    /**
     * groupFormed and the NetworkInfo state always agree, and the group owner is loopback, where
     * the tests run their server.
     */
    private void connect(boolean connected) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = connected;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    /**
     * The group as a client sees it: formed, with the given owner.
     */
    private void groupOwnedBy(String ownerMac) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = ownerMac;
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(owner);
        group.setIsGroupOwner(false);
        WifiP2pManager p2p = manager.getManager();
        // The connection and group info are stored against the manager's own channel, so they
        // answer queries the manager makes on that channel.
        shadowOf(p2p).setConnectionInfo(manager.getChannel(), info);
        shadowOf(p2p).setGroupInfo(manager.getChannel(), group);
    }

    /**
     * Opens the socket on another thread while the Wi-Fi callbacks run on the main looper.
     */
    private Exception open(TTransport socket, Runnable whileWaiting) throws Exception {
        // Holds the exception thrown by open(), or stays null when open() succeeds.
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        Thread opening = new Thread(() -> {
            try {
                socket.open();
            } catch (Exception e) {
                failure.set(e);
            }
        });
        opening.start();
        // The callbacks are to reach an open() that already waits, not one still on its way.
        while (opening.isAlive() && opening.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        whileWaiting.run();
        // The 10 s deadline bounds the wait. Each pass idles the main looper so that posted
        // callbacks can wake open(), then joins for 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (opening.isAlive() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            opening.join(50);
        }
        // A hung open() fails the test here instead of blocking it.
        assertFalse("open() did not return", opening.isAlive());
        return failure.get();
    }

    @Test
    public void socketReachesTheGroupOwner() throws Exception {
        // Port 0 lets the system choose a free port; the route below is given that port.
        final TServerSocket server = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        server.listen();
        Thread serving = new Thread(() -> {
            try {
                TProtocol protocol = new TBinaryProtocol(server.accept());
                new AuthService.Processor<AuthService.Iface>(
                        (from, to) -> new AuthResult(AuthResultCode.SUCCESS, 100)).process(protocol, protocol);
            } catch (Exception ignored) {
            }
        });
        serving.setDaemon(true);
        serving.start();
        // All of the P2P state is in place before the transport is made, so open() has nothing to
        // wait for.
        enable();
        connect(true);
        groupOwnedBy(PEER_MAC);
        Route route = RouteUtil.createRouteWithMacAddr(PEER_MAC);
        route.setUnsecurePort(server.getServerSocket().getLocalPort());
        // The route carries only the peer MAC and the server's port; the socket reaches the server
        // through the group owner's loopback address.
        TTransport socket = wfd.getTransport(new TransportOptions(route, 5000, 5000));

        // An empty callback is enough because the state is already set, and a null result means
        // open() succeeded.
        assertEquals(null, open(socket, () -> { }));
        AuthResult result = new AuthService.Client.Factory().getClient(new TBinaryProtocol(socket))
                .authorize(new Device(), new Description());
        assertEquals(new AuthResult(AuthResultCode.SUCCESS, 100), result);
        socket.close();
        server.close();
    }

    @Test
    public void openFailsWhenTheTargetIsNotInTheGroup() throws Exception {
        enable();
        // The group owner has a different MAC from the route's target.
        groupOwnedBy("11:22:33:44:55:66");
        Route route = RouteUtil.createRouteWithMacAddr(PEER_MAC);
        route.setUnsecurePort(9);
        TTransport socket = wfd.getTransport(new TransportOptions(route, 5000, 5000));
        long start = System.currentTimeMillis();
        Exception failure = open(socket, () -> {
            try {
                // The connect broadcast arrives while open() is waiting, so open() must decide
                // against the group owner that does not match.
                connect(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(String.valueOf(failure), failure.getMessage().contains("Failed to connect"));
        // Finishing in under 10 s means open() failed on the mismatch and did not just run out the
        // helper's deadline.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void managerFollowsTheBroadcasts() throws Exception {
        final List<String> heard = new ArrayList<String>();
        // Each callback is recorded as text, so a single list comparison checks both the events
        // and their order.
        manager.addListener(new WifiDirectConnectionManager.WFDListener() {
            @Override
            public void setEnabled(boolean enabled) {
                heard.add("enabled " + enabled);
            }

            @Override
            public void peersAvailable(WifiP2pDeviceList peers) {
                heard.add("peers " + peers.getDeviceList().size());
            }

            @Override
            public void deviceUpdated(WifiP2pDevice device) {
                heard.add("device " + device.deviceAddress);
            }

            @Override
            public void connected(boolean connected, String address) {
                heard.add("connected " + connected + " " + address);
            }
        });
        enable();
        connect(true);
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = PEER_MAC;
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peer)))));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, peer));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        // The discovery broadcast adds no entry, yet isDiscoveryStarted must become true.
        assertEquals(Arrays.asList("enabled true", "connected true 127.0.0.1", "peers 1", "device " + PEER_MAC), heard);
        assertTrue(manager.isEnabled() && manager.isConnected() && manager.isDiscoveryStarted());

        // After stop(), a disconnect broadcast is expected to leave isConnected true and to add
        // nothing to the list.
        wfd.stop();
        connect(false);
        assertTrue(manager.isConnected());
        assertEquals(4, heard.size());
    }
}
