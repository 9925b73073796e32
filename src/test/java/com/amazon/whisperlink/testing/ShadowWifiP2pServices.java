/*
 * Extends Robolectric's Wi-Fi P2P manager shadow with the service-discovery calls. Each add,
 * remove or clear call changes a public list that a test can inspect, then reports success to its
 * listener at once on the calling thread. `discoverServices` only counts how often it is called.
 * Only the TXT-record listener is kept from `setDnsSdResponseListeners`. That call must happen
 * before `feedTxtRecord` can deliver anything. Channel arguments are ignored throughout.
 */
package com.amazon.whisperlink.testing;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Host stand-in for the Wi-Fi P2P service calls that Robolectric leaves out: it records local
 * services and service requests, answers their listeners, and keeps the DNS-SD listeners so a
 * test can feed TXT records.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pServices extends ShadowWifiP2pManager {
    /**
     * Kept in the order added; duplicates are kept too.
     */
    public final List<WifiP2pServiceInfo> localServices = new ArrayList<WifiP2pServiceInfo>();
    public final List<WifiP2pServiceRequest> requests = new ArrayList<WifiP2pServiceRequest>();
    /**
     * Number of `discoverServices` calls so far; never reset here.
     */
    public int discoveries;
    /**
     * Null until `setDnsSdResponseListeners` is called; the service-response listener passed there
     * is dropped.
     */
    private WifiP2pManager.DnsSdTxtRecordListener txtListener;

    /**
     * A null listener is allowed. `onSuccess` runs before the manager call returns, not later as
     * on a device.
     */
    private static void answer(ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * A peer's TXT record arrives.
     */
    public void feedTxtRecord(String fullDomain, Map<String, String> record, WifiP2pDevice device) {
        // Calls the listener synchronously on the test's thread, so its effects are visible as
        // soon as this returns.
        txtListener.onDnsSdTxtRecordAvailable(fullDomain, record, device);
    }

    @Implementation
    protected void setDnsSdResponseListeners(Channel c, WifiP2pManager.DnsSdServiceResponseListener service,
            WifiP2pManager.DnsSdTxtRecordListener txt) {
        // Replaces any earlier listener; passing null clears it.
        txtListener = txt;
    }

    @Implementation
    protected void addLocalService(Channel c, WifiP2pServiceInfo info, ActionListener listener) {
        localServices.add(info);
        answer(listener);
    }

    @Implementation
    protected void removeLocalService(Channel c, WifiP2pServiceInfo info, ActionListener listener) {
        // Removes the first equal entry only; an unknown entry leaves the list unchanged, but the
        // listener still hears success.
        localServices.remove(info);
        answer(listener);
    }

    @Implementation
    protected void clearLocalServices(Channel c, ActionListener listener) {
        localServices.clear();
        answer(listener);
    }

    @Implementation
    protected void addServiceRequest(Channel c, WifiP2pServiceRequest request, ActionListener listener) {
        requests.add(request);
        answer(listener);
    }

    @Implementation
    protected void removeServiceRequest(Channel c, WifiP2pServiceRequest request, ActionListener listener) {
        // Same rule as for local services: the first equal request is removed, and success is
        // reported even if none matched.
        requests.remove(request);
        answer(listener);
    }

    @Implementation
    protected void clearServiceRequests(Channel c, ActionListener listener) {
        requests.clear();
        answer(listener);
    }

    @Implementation
    protected void discoverServices(Channel c, ActionListener listener) {
        // No services or peers are reported back; tests feed results through `feedTxtRecord`.
        discoveries++;
        answer(listener);
    }
}
