/*
 * Helpers for the local device's identity and for service descriptions. The device uuid is made
 * once and kept in the "whisperlink" shared preferences, which are reached through the Android
 * context held by the platform manager. getLocalDevice builds a Device from that uuid and the
 * model name, and can add routes from the platform server and the "wfd" external channel. The
 * other helpers map protocol names to Thrift protocols, build the device manager's description,
 * read the security and access-level bitmasks of a Description, and pass lookups on to the
 * registrar.
 */
package com.amazon.whisperlink.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;

import java.util.HashMap;
import java.util.UUID;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class WhisperLinkUtil {
    private static final String TAG = "WhisperLinkUtil";

    /**
     * The platform's settings, in the app's shared preferences.
     */
    public static final String SETTINGS = "whisperlink";
    private static final String UUID_KEY = "uuid";
    private static final String DEVICE_MANAGER_SID = "amzn.dmgr";
    private static final int DEVICE_TYPE = 1;

    /**
     * Every settings access goes through here, so the platform manager must already hold an
     * AndroidApplicationContext feature.
     */
    private static Context getContext() {
        return PlatformCoreManager.getPlatformManager().getFeature(AndroidApplicationContext.class)
                .getAndroidContext();
    }

    /**
     * The uuid of this device, made once and kept in the settings.
     */
    public static synchronized String getLocalDeviceUUID() {
        // The method is synchronized so two threads of this process cannot both find no uuid and
        // each store a different one.
        SharedPreferences settings = getContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        String uuid = settings.getString(UUID_KEY, null);
        // The first call makes a random uuid; later calls, in this or any later run, read the
        // stored one as long as the app's data is kept.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the uuid is stored before it is returned.
            settings.edit().putString(UUID_KEY, uuid).commit();
        }
        return uuid;
    }

    /**
     * This device; with its routes when asked: "inet" (the local address and the server's secure
     * port) and "wfd" when that channel has a local route.
     */
    public static Device getLocalDevice(boolean withRoutes) {
        Device device = new Device();
        device.uuid = getLocalDeviceUUID();
        device.friendlyName = Build.MODEL;
        device.setDeviceType(DEVICE_TYPE);
        if (withRoutes) {
            device.routes = new HashMap<String, Route>();
            PlatformCoreManager platform = PlatformCoreManager.getPlatformManager();
            // An "inet" route is added only when there is both a WLAN or Ethernet address and a
            // running server; only the secure port is set on it.
            String address = DeviceUtil.getLocalWlanOrEthernetIPAddress();
            if (address != null && platform.getServer() != null) {
                Route inet = new Route();
                inet.setIpv4(address);
                inet.setSecurePort(platform.getServer().getPort());
                device.putToRoutes("inet", inet);
            }
            TExternalCommunicationChannelFactory wfd = platform.getExternalChannel("wfd");
            try {
                // With no "wfd" channel the route stays null and no "wfd" entry is added.
                Route route = wfd == null ? null : wfd.getLocalConnInfo();
                if (route != null) {
                    device.putToRoutes("wfd", route);
                }
            } catch (TTransportException e) {
                // A failure to read the wfd route is logged, and the device is still returned with
                // whatever routes it already has.
                Log.warning(TAG, "No wfd route", e);
            }
        }
        return device;
    }

    public static boolean isLocalDevice(Device device) {
        // A null device is never local; a device whose uuid is null is not local either, because
        // equals(null) is false.
        return device != null && isLocalDevice(device.uuid);
    }

    public static boolean isLocalDevice(String uuid) {
        // Reading the local uuid here stores a new one if none exists yet.
        return getLocalDeviceUUID().equals(uuid);
    }

    public static String printDeviceUuid(Device device) {
        // Returns the text "null" instead of a null reference, for use in log messages.
        return device == null ? "null" : device.uuid;
    }

    public static String printDeviceCallback(DeviceCallback callback) {
        return callback == null ? "null" : printDeviceUuid(callback.device);
    }

    /**
     * "compact" and "json" give those protocols; anything else the binary one.
     */
    public static TProtocol convertStringToProtocol(String protocol, TTransport transport) {
        // The match is case-sensitive, so "JSON" or a null name falls through to the binary
        // protocol.
        if ("compact".equals(protocol)) {
            return new TCompactProtocol(transport);
        } else if ("json".equals(protocol)) {
            return new TJSONProtocol(transport);
        }
        return new TBinaryProtocol(transport);
    }

    public static Description getDeviceManagerServiceDescription() {
        Description description = new Description();
        description.sid = DEVICE_MANAGER_SID;
        // The device manager accepts every access level, and version 1 is both its version and its
        // oldest supported one.
        description.accessLevel = AccessLevel.ALL.getValue();
        description.setVersion((short) 1);
        description.setMinSupportedVersion((short) 1);
        return description;
    }

    public static boolean isDeviceManagerService(Description description) {
        return description != null && DEVICE_MANAGER_SID.equals(description.sid);
    }

    public static boolean serviceRequiresVerification(Description description) {
        // Each of these three checks tests one bit of the security bitmask, and a service may
        // require several at once; the description must not be null.
        return (description.security & Security.VERIFIED.getValue()) != 0;
    }

    public static boolean serviceRequiresEncryption(Description description) {
        return (description.security & Security.SERVICE_ENCRYPTION.getValue()) != 0;
    }

    public static boolean serviceRequiresAmazonSigning(Description description) {
        return (description.security & Security.AMAZON_SIGNED.getValue()) != 0;
    }

    /**
     * The lowest authentication level the service's access level accepts: 0 for all, 100 for
     * guests, 1000 for the household, else 1337 for the account.
     */
    public static int getLowestAuthenticationLevel(Description description) {
        // The bits are tested from the most open level to the most closed, so the first match
        // wins: an access value with both the GUEST and HOUSEHOLD bits gives 100, and a value with
        // none of the three bits gives 1337.
        int access = description.accessLevel;
        if ((access & AccessLevel.ALL.getValue()) != 0) {
            return 0;
        } else if ((access & AccessLevel.GUEST.getValue()) != 0) {
            return 100;
        } else if ((access & AccessLevel.HOUSEHOLD.getValue()) != 0) {
            return 1000;
        }
        return 1337;
    }

    /**
     * Data a token must carry for the service: empty unless it only takes signed apps.
     */
    public static String buildVerificationData(Description description) {
        // For example, a signed-only service with sid "a.b" gives "sid:a.b,aa:1".
        return serviceRequiresAmazonSigning(description) ? "sid:" + description.sid + ",aa:1" : "";
    }

    public static Description quickDescriptionLookup(DescriptionFilter filter) throws WPTException {
        RegistrarService registrar = PlatformCoreManager.getPlatformManager().getRegistrar();
        // Without a registrar the lookup fails with a WPTException instead of returning null.
        if (registrar == null) {
            throw new WPTException("No registrar");
        }
        return registrar.getService(filter);
    }
}
