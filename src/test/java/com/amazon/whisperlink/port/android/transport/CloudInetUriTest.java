/*
 * Tests CloudInetUri in both directions: from a Route to a URI string and back, with the current
 * Wi-Fi SSID set through the WifiManager shadow. The URI carries the SSID and the MAC, and escapes
 * ':' and '\' with a backslash. Building the URI needs an ipv4 address and at least one port.
 * Parsing gives null when the SSID differs from the current network, when the mac is missing, when
 * the prefix differs, or when the secure port is absent, not a number, or badly escaped.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.service.Route;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CloudInetUriTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * CloudInetUri reads the current network from the context, so this shadow connection info
     * decides which SSID matches.
     */
    private void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /**
     * Ports are set only when positive, so 0 leaves them unset; the Route equality checks then
     * also compare which fields are set.
     */
    private static Route route(String mac, String ipv4, int unsecure, int secure) {
        Route route = new Route();
        route.setHardwareAddr(mac);
        route.setIpv4(ipv4);
        if (unsecure > 0) {
            route.setUnsecurePort(unsecure);
        }
        if (secure > 0) {
            route.setSecurePort(secure);
        }
        return route;
    }

    @Test
    public void routeTravelsThroughTheUri() {
        // The SSID home:net\5 is expected to appear as "home\:net\\5" in the URI, with ':'
        // becoming '\:' and '\' becoming '\\'. The MAC is escaped the same way.
        onWifi("home:net\\5");
        Route route = route("aa:bb:cc:dd:ee:ff", "127.0.0.1", 4000, 4001);
        String uri = new CloudInetUri(route, context).getUri();
        assertTrue(uri, uri.startsWith("uri:urn:inet-endpoint:ssid:\"home\\:net\\\\5\":mac:aa\\:bb"));
        assertEquals(route, new CloudInetUri(uri, context).getRoute());
    }

    @Test
    public void otherNetworksAndIncompleteRoutesGiveNothing() {
        onWifi("home");
        // A route with only an unsecure port still round-trips, with the secure port left unset.
        String uri = new CloudInetUri(route("aa:bb", "127.0.0.1", 4000, 0), context).getUri();
        assertEquals(route("aa:bb", "127.0.0.1", 4000, 0), new CloudInetUri(uri, context).getRoute());
        // A missing ipv4 address, or no port at all, gives no URI.
        assertNull(new CloudInetUri(route("aa:bb", null, 4000, 4001), context).getUri());
        assertNull(new CloudInetUri(route("aa:bb", "127.0.0.1", 0, 0), context).getUri());
        // This URI has an ipv4 address and a port but no mac, so parsing gives null.
        assertNull(new CloudInetUri("uri:urn:inet-endpoint:ssid:\"home\":ipv4:127.0.0.1:unsec:4000",
                context).getRoute());
        assertNull(new CloudInetUri("urn:other:" + uri, context).getRoute());
        onWifi("work");
        // The same URI that parsed under "home" gives null once the device is on "work".
        assertNull(new CloudInetUri(uri, context).getRoute());
    }

    @Test
    public void malformedUrisGiveNothing() {
        onWifi("home");
        // A mac with no escaped colons, such as "aa", parses.
        String uri = "uri:urn:inet-endpoint:ssid:\"home\":mac:aa:ipv4:127.0.0.1:unsec:4000";
        assertEquals(route("aa", "127.0.0.1", 4000, 0), new CloudInetUri(uri, context).getRoute());
        // These three cases add a secure-port key with no value, a non-numeric value, and a value
        // ending in a lone backslash; each must give null rather than a partial route.
        assertNull(new CloudInetUri(uri + ":sec", context).getRoute());
        assertNull(new CloudInetUri(uri + ":sec:none", context).getRoute());
        assertNull(new CloudInetUri(uri + ":sec:4001\\", context).getRoute());
    }
}
