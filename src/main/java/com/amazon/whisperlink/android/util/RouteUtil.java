/*
 * Builds a Route whose only content is the given MAC as hardware address.
 */
package com.amazon.whisperlink.android.util;

import com.amazon.whisperlink.service.Route;

public class RouteUtil {
    public static Route createRouteWithMacAddr(String macAddr) {
        Route route = new Route();
        route.setHardwareAddr(macAddr);
        return route;
    }
}
