/*
 * Reads addresses for this device and for its Wi-Fi Direct peers. getMacAddress turns raw MAC
 * bytes into text. getWFDClientIpAddrFromMacAddr looks up a peer's MAC in the kernel ARP table.
 * getLocalWlanOrEthernetIPAddress asks WifiManager first and falls back to the network interfaces.
 * It takes the Android context from the AndroidApplicationContext feature of the static platform,
 * so that feature must be added before the local address is asked for.
 */
package com.amazon.whisperlink.android.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";
    private static final String ARP_TABLE = "/proc/net/arp";
    /**
     * Pause in milliseconds between ARP table reads. With 3 retries the lookup reads three times
     * and sleeps twice, waiting at most about 1000 ms.
     */
    private static final long ARP_RETRY_WAIT = 500;

    /**
     * "aa:bb:cc:dd:ee:ff" in lower case; empty for no address.
     */
    public static String getMacAddress(byte[] address) {
        StringBuilder mac = new StringBuilder();
        if (address != null) {
            for (byte b : address) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                // %02x prints a byte's unsigned value in two digits, so {0x0A, (byte) 0xFF} gives
                // "0a:ff".
                mac.append(String.format("%02x", b));
            }
        }
        return mac.toString();
    }

    /**
     * The IP address that the ARP table gives for a Wi-Fi Direct client's MAC, read up to the
     * given number of times; null when it is not there.
     */
    public static String getWFDClientIpAddrFromMacAddr(String macAddr, int retries) {
        for (int i = 0; i < retries; i++) {
            try (BufferedReader reader = new BufferedReader(new FileReader(ARP_TABLE))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // /proc/net/arp rows read IP address, HW type, flags, HW address, mask,
                    // device. The header's fourth token is a word rather than a MAC, so the header
                    // does not match.
                    String[] columns = line.trim().split("\\s+");
                    if (columns.length > 3 && columns[3].equalsIgnoreCase(macAddr)) {
                        return columns[0];
                    }
                }
            } catch (IOException e) {
                Log.warning(TAG, "Can't read the ARP table", e);
            }
            try {
                // Sleeps only between reads, not after the last one. With retries of zero or less
                // nothing is read and null is returned, and an interrupt ends the search with
                // null.
                if (i + 1 < retries) {
                    Thread.sleep(ARP_RETRY_WAIT);
                }
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The IPv4 address of this device on Wi-Fi, else on a "wlan" or "eth" interface; null when
     * it has none.
     */
    public static String getLocalWlanOrEthernetIPAddress() {
        Context context = PlatformCoreManager.getPlatformManager()
                .getFeature(AndroidApplicationContext.class).getAndroidContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Zero means no Wi-Fi address, which covers a missing service or missing connection info
        // as well.
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) {
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
                    + ((ip >> 24) & 0xff);
        }
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Returns the first non-loopback IPv4 address found on a wlan* or eth* interface,
                // in the order the system lists them.
                if (intf.getName().startsWith("wlan") || intf.getName().startsWith("eth")) {
                    for (InetAddress address : Collections.list(intf.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.warning(TAG, "Can't list the network interfaces", e);
        }
        return null;
    }
}
