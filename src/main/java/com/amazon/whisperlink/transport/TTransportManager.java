package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Route;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Gives the transports that reach devices.
 */
public class TTransportManager {
    /**
     * One shared manager; it holds no per-call state.
     */
    private static final TTransportManager INSTANCE = new TTransportManager();

    public static TTransportManager getTransportManager() {
        return INSTANCE;
    }

    /**
     * The unopened transport to the callback device's "inet" route, on the given port or, when it
     * is negative, the route's unsecure port; null without such a route.
     */
    public TTransport getTransport(DeviceCallback callback, int port, String protocol) {
        // Any missing link from the callback to its routes gives null rather than an exception.
        if (callback == null || callback.device == null || callback.device.getRoutes() == null) {
            return null;
        }
        Route route = callback.device.getRoutes().get("inet");
        if (route == null || !route.isSetIpv4()) {
            return null;
        }
        // A negative port falls back to the route's unsecure port. For example, -1 uses the
        // route's port, while 8080 stays 8080.
        return new TSocket(route.getIpv4(), port < 0 ? route.getUnsecurePort() : port);
    }
}
