/*
 * Robolectric tests of two discovery explorers started by CoreService: a Wi-Fi Direct one, driven
 * through the ShadowWifiP2pServices shadow, and an mDNS one, checked against a real JmDNS instance
 * on loopback. waitFor polls a condition while draining the main looper, record builds a TXT map,
 * known finds a registrar device by uuid, and peers and state send Wi-Fi P2P broadcasts. The P2P
 * test covers announcing local services, finding a peer, dropping it when P2P is disabled or the
 * peer is lost, folding repeated searches into one request, and removing records. The mDNS test
 * covers finding a remote device and when the local record is renamed.
 */
package com.amazon.whisperlink.core.android.explorers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.core.android.CoreService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.testing.ShadowWifiP2pServices;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Service type for both the P2P records and the JmDNS registrations.
     */
    private static final String TYPE = "_amzn-wplay._tcp.local.";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The condition is called before the deadline is checked, so it runs at least once; each round
     * drains the main looper so work posted to it can run, then sleeps 50 ms, and the test fails
     * after 15 seconds.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * A null uuid leaves out the "u" key; the P2P test shows that such a record creates no device.
     */
    private static Map<String, String> record(String uuid) {
        Map<String, String> txt = new HashMap<String, String>();
        txt.put("n", "Peer");
        if (uuid != null) {
            txt.put("u", uuid);
        }
        txt.put("t", "7");
        txt.put("a", String.valueOf(AccessLevel.ALL.getValue()));
        txt.put("v", "3");
        txt.put("dpv", "1");
        return txt;
    }

    private static Device known(RegistrarService registrar, String uuid) throws Exception {
        // Known devices are compared by uuid, and null is returned when none matches.
        for (Device device : registrar.getKnownDevices(null)) {
            if (device.uuid.equals(uuid)) {
                return device;
            }
        }
        return null;
    }

    /**
     * With no arguments this sends an empty peer list, which the test uses to simulate the peer
     * going away.
     */
    private static void peers(Context context, WifiP2pDevice... devices) {
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(devices)))));
        ShadowLooper.idleMainLooper();
    }

    private static void state(Context context, int state) {
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiP2pExplorerAnnouncesAndFinds() throws Exception {
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
        RegistrarService registrar = PlatformCoreManager.getPlatformManager().getRegistrar();
        ShadowWifiP2pServices p2p = Shadow.extract(context.getSystemService(Context.WIFI_P2P_SERVICE));
        // One P2P service is expected for each public service on the local device.
        assertEquals(registrar.getPublicServicesOnLocalDevice().size(), p2p.localServices.size());

        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = "aa:bb:cc:dd:ee:ff";
        // The uuid-less record is fed first; the count of 1 below shows that only the second
        // record created a device.
        p2p.feedTxtRecord("nouuid._amzn-wplay._tcp.local.", record(null), peer);
        p2p.feedTxtRecord("peer.svc._amzn-wplay._tcp.local.", record("peer-uuid"), peer);
        waitFor("the peer", () -> known(registrar, "peer-uuid") != null);
        assertEquals(1, registrar.getKnownDevices(null).size());
        Device device = known(registrar, "peer-uuid");
        // The peer's MAC address becomes the hardware address of the device's "wfd" route.
        assertEquals(peer.deviceAddress, device.getRoutes().get("wfd").getHardwareAddr());
        // The instance name before the service type is looked up as the sid, and its "v" value of
        // 3 becomes the service version.
        Description service = registrar.getService(new DescriptionFilter("peer.svc", device));
        assertNotNull(service);
        assertEquals(3, service.getVersion());

        // The first explorer in the list is taken to be the P2P one.
        Explorer wfd = controller.get().getExplorers().get(0);
        // Disabling P2P must drop the peer from the registrar.
        state(context, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        assertNull(known(registrar, "peer-uuid"));
        state(context, WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        assertTrue(wfd.isEnabled());
        p2p.feedTxtRecord("peer.svc._amzn-wplay._tcp.local.", record("peer-uuid"), peer);
        waitFor("the peer again", () -> known(registrar, "peer-uuid") != null);
        peers(context, peer);
        // The empty peer list is sent again on every poll until the peer is dropped.
        waitFor("the peer to be lost", () -> {
            peers(context);
            return known(registrar, "peer-uuid") == null;
        });

        // Two searches must leave a single outstanding service request while still starting
        // discovery twice.
        wfd.search(false);
        wfd.search(false);
        assertEquals(1, p2p.requests.size());
        assertEquals(2, p2p.discoveries);
        wfd.stopSearch();
        assertTrue(p2p.requests.isEmpty());
        // Removing the device manager's record must leave one fewer local P2P service.
        wfd.removeDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
        assertEquals(registrar.getPublicServicesOnLocalDevice().size() - 1, p2p.localServices.size());
        controller.destroy();
        // Destroying the service must remove every local P2P service.
        assertTrue(p2p.localServices.isEmpty());
    }

    @Test
    public void mdnsExplorerFindsAndRegisters() throws Exception {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
        RegistrarService registrar = PlatformCoreManager.getPlatformManager().getRegistrar();
        Explorer mdns = null;
        // The explorer is chosen by its "mdns" identifier instead of its position in the list.
        for (Explorer explorer : controller.get().getExplorers()) {
            if (explorer.getExplorerIdentifier().equals("mdns")) {
                mdns = explorer;
            }
        }
        String self = WhisperLinkUtil.getLocalDeviceUUID();

        JmDNS remote = JmDNS.create(InetAddress.getByName("127.0.0.1"), "remote");
        try {
            // The remote service's port 4321 must show up as the unsecure port of the device's
            // "inet" route.
            remote.registerService(ServiceInfo.create(TYPE, "amzn.dmgr_remote-uuid_abc_1", 4321, 0, 0, record("remote-uuid")));
            waitFor("the remote device", () -> known(registrar, "remote-uuid") != null);
            Device device = known(registrar, "remote-uuid");
            assertEquals("127.0.0.1", device.getRoutes().get("inet").getIpv4());
            assertEquals(4321, device.getRoutes().get("inet").getUnsecurePort());
            assertNotNull(registrar.getService(new DescriptionFilter("amzn.dmgr", device)));

            final List<String> names = new ArrayList<String>();
            // The check lists the type as the remote instance sees it, keeps only names that
            // contain the local uuid, and is true when exactly one is found.
            Callable<Boolean> listed = () -> {
                names.clear();
                for (ServiceInfo info : remote.list(TYPE, 500)) {
                    if (info.getName().contains(self)) {
                        names.add(info.getName());
                    }
                }
                return names.size() == 1;
            };
            waitFor("the local record", listed);
            String first = names.get(0);
            // Re-adding the same record with the local services unchanged must, after a short
            // pause, leave the same single name.
            mdns.addDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
            Thread.sleep(2000);
            waitFor("the local record again", listed);
            assertEquals(first, names.get(0));

            Description added = new Description();
            added.sid = "new.service";
            registrar.addLocalService(added, null);
            // After a new local service is added, re-adding the record must publish it under a new
            // name.
            mdns.addDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
            waitFor("a new local record", () -> listed.call() && !names.get(0).equals(first));
            assertNotEquals(first, names.get(0));

            controller.destroy();
            // Destroying the service must remove the remote device from the registrar.
            waitFor("the remote device to be disabled", () -> known(registrar, "remote-uuid") == null);
        } finally {
            // Closing in finally shuts down the remote JmDNS instance even when an assertion
            // fails.
            remote.close();
        }
    }
}
