package com.amazon.whisperlink.port.android.transport;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

/**
 * Utility class that converts an inet route to a URI and back.
 */
public class CloudInetUri {
    private static final String TAG = "CloudInetUri";
    private static final char URI_DELIMITER = ':';
    private static final String INET_ROUTE_URI_PREFIX = "uri:urn:inet-endpoint";
    private static final String URI_FIELD_SSID = "ssid";
    private static final String URI_FIELD_MAC = "mac";
    private static final String URI_FIELD_IPV4 = "ipv4";
    private static final String URI_FIELD_UNSEC_PORT = "unsec";
    private static final String URI_FIELD_SEC_PORT = "sec";

    private final Route inetRoute;
    private final String inetUri;
    private final Context context;

    /**
     * Creates the uri for a given {@link Route}.
     * 
     * @param inetRoute
     *            The route to process.
     * @param context
     *            The context to extract the ssid from.
     */
    public CloudInetUri(Route inetRoute, Context context) {
        this.inetRoute = inetRoute;
        this.context = context;
        this.inetUri = buildInetUri(inetRoute, context);
    }

    /**
     * Processes and creates an {@link Route} from the given uri. In case of
     * invalid input, or a device in another network, the route will be null.
     * 
     * @param inetUri
     *            The uri to process.
     * @param context
     *            The context to extract the ssid from.
     */
    public CloudInetUri(String inetUri, Context context) {
        this.inetUri = inetUri;
        this.context = context;
        this.inetRoute = convertUriToInetRoute(inetUri, context);
    }

    /**
     * @return The route created from the uri, or null if for invalid input, or
     *         if device is not in same network.
     */
    public Route getRoute() {
        return inetRoute;
    }

    /**
     * @return The uri created from the route, or null in case the input was
     *         null or if some or all of the information needed to retrieve the
     *         route were missing.
     */
    public String getUri() {
        return inetUri;
    }

    /**
     * Creates a uri representing the given {@link Route}.
     * 
     * The uri contains: the hardware address, the ipv4 address an unsecure
     * port, a secure port, and the ssid of the network as well a prefix that
     * states that this is an inet endpoint uri.
     * 
     * The uri fields are separated by {@value CloudInetUri#URI_DELIMITER} and
     * each field follows the following format:
     * 
     * <field_name><URI_DELIMITER><field_value>
     * 
     * Example: uri:urn:inet-endpoint:ssid:example\:ssid:mac:xx\:xx\:xx\:xx\:xx\
     * :xx:ipv4:ipv4:XXX:unsec:XXX:sec:XXX
     * 
     * @return The uri, or null if the route is incomplete or the local ssid is
     *         unavailable.
     */
    private String buildInetUri(Route inetRoute, Context context) {
        // A route needs an ipv4 address and at least one port that is set and non-negative. A
        // route with only a secure port is accepted.
        if (inetRoute == null || !inetRoute.isSetIpv4() || ((!inetRoute.isSetUnsecurePort() || inetRoute.getUnsecurePort() < 0) && (!inetRoute.isSetSecurePort() || inetRoute.getSecurePort() < 0))) {
            Log.info(TAG, "Incomplete or null inet route");
            return null;
        }

        // A null SSID stays null after escaping, so a missing Wi-Fi connection also stops here.
        String ssid = escape(getSsid());
        if (StringUtil.isEmpty(ssid)) {
            Log.info(TAG, "Invalid local SSID");
            return null;
        }

        // Put together the uri.
        StringBuilder builder = new StringBuilder();
        // The fields are written in a fixed order, but the parser accepts them in any order.
        builder.append(
                INET_ROUTE_URI_PREFIX)
                .append(URI_DELIMITER);

        builder.append(
                URI_FIELD_SSID)
                .append(URI_DELIMITER)
                .append(ssid)
                .append(URI_DELIMITER);

        String mac = escape(inetRoute.getHardwareAddr());
        builder.append(
                URI_FIELD_MAC)
                .append(URI_DELIMITER)
                .append(mac)
                .append(URI_DELIMITER);

        builder.append(
                URI_FIELD_IPV4)
                .append(URI_DELIMITER)
                .append(inetRoute.getIpv4())
                .append(URI_DELIMITER);

        builder.append(
                URI_FIELD_UNSEC_PORT)
                .append(URI_DELIMITER)
                .append(inetRoute.getUnsecurePort())
                .append(URI_DELIMITER);

        // The last field has no trailing delimiter. The parser stops at the end of the string.
        builder.append(
                URI_FIELD_SEC_PORT)
                .append(URI_DELIMITER)
                .append(inetRoute.getSecurePort());

        Log.debug(TAG, "Created uri for local inet route");
        return builder.toString();
    }

    /**
     * Creates a route from the given uri. All fields in the uri must be
     * present, and the ssid associated with the uri must be the same as the one
     * of the device, otherwise the method will return null;
     * 
     * @return The route contained in the uri, or null if uri is invalid or is
     *         for a different network.
     */
    private Route convertUriToInetRoute(String inetUri, Context context) {
        if (inetUri == null || !inetUri.startsWith(INET_ROUTE_URI_PREFIX)) {
            Log.debug(TAG, "Inet uri is null or has invalid prefix");
            return null;
        }

        Route inetRoute = new Route();

        // The +1 skips the delimiter after the prefix. The prefix is 21 characters long, so
        // parsing starts at index 22.
        int startIndex = INET_ROUTE_URI_PREFIX.length() + 1;
        boolean sameSsid = false;

        try {
            // A name with no value after it, as in a uri ending in "sec:", makes getNextField
            // return null, and the whole uri is rejected.
            while (startIndex < inetUri.length()) {
                // Get the field name
                String fieldName = getNextField(inetUri, startIndex);
                if (fieldName == null) {
                    Log.debug(TAG, "Invalid field name");
                    return null;
                }
                // Lengths are taken from the raw field, escape backslashes included, so the index
                // stays aligned with the uri.
                startIndex += fieldName.length() + 1;

                // Get the field value
                String fieldValue = getNextField(inetUri, startIndex);
                if (fieldValue == null) {
                    Log.debug(TAG, "Missing or invalid field value");
                    return null;
                }
                startIndex += fieldValue.length() + 1;

                if (fieldName.equals(URI_FIELD_SSID)) {
                    // uri is only valid if from the same network
                    String receivedSsid = unescape(fieldValue);
                    String currentSsid = getSsid();
                    // The received SSID is unescaped first, then compared with the raw local SSID.
                    // An empty value never matches.
                    if (StringUtil.isEmpty(receivedSsid) || !StringUtil.sameString(receivedSsid, currentSsid)) {
                        Log.debug(TAG,
                                "Device is not in the same network as the local one "
                                        + receivedSsid);
                        return null;
                    }
                    sameSsid = true;
                } else if (fieldName.equals(URI_FIELD_MAC)) {
                    String hardwareAddr = unescape(fieldValue);
                    inetRoute.setHardwareAddr(hardwareAddr);
                } else if (fieldName.equals(URI_FIELD_IPV4)) {
                    inetRoute.setIpv4(fieldValue);
                } else if (fieldName.equals(URI_FIELD_UNSEC_PORT)) {
                    int unsecurePort = Integer.valueOf(fieldValue);
                    // A port of 0 or less is parsed but left unset. An empty value such as "sec::"
                    // throws NumberFormatException and rejects the uri.
                    if (unsecurePort > 0) {
                        inetRoute.setUnsecurePort(unsecurePort);
                    }
                } else if (fieldName.equals(URI_FIELD_SEC_PORT)) {
                    int securePort = Integer.valueOf(fieldValue);
                    if (securePort > 0) {
                        inetRoute.setSecurePort(securePort);
                    }
                } else {
                    // Unknown fields are skipped, so extra fields do not invalidate the uri. If a
                    // field repeats, the last mac, ipv4 or port value wins.
                    Log.debug(TAG, "Unknown field");
                }
            }
        } catch (NumberFormatException e) {
            Log.debug(TAG, "Invalid port");
            return null;
        }

        // The ssid field must have been seen and matched. Without it, a complete route is still
        // rejected.
        if (!inetRoute.isSetHardwareAddr() || !inetRoute.isSetIpv4()
                || !sameSsid
                || (!inetRoute.isSetUnsecurePort() && !inetRoute
                        .isSetSecurePort())) {
            Log.debug(TAG, "Incomplete inet route");
            return null;
        }

        return inetRoute;
    }

    /**
     * Escapes a text containing {@link CloudInetUri#URI_DELIMITER} by adding a
     * '\' before their occurrence: i.e: This:is:a:ssid:example will become:
     * This\:is\:a\:ssid\:example If URI_DELIMITER is ':'. Backslashes are
     * doubled as well.
     * 
     * @return The escaped text
     */
    private String escape(String text) {
        String escapedText = null;
        if (text != null) {
            // Backslashes are doubled before delimiters are escaped; otherwise the backslash added
            // before each delimiter would be doubled too. For example, a\b:c becomes a\\b\:c.
            escapedText = text.replaceAll("\\\\", "\\\\\\\\").replaceAll(
                    Character.toString(URI_DELIMITER), "\\\\" + URI_DELIMITER);
        }
        return escapedText;
    }

    /**
     * Unescapes a text previously escaped by a call to escape(). If the
     * URI_DELIMITER is ':' and the input is "ssid\:example" it will return
     * "ssid:example"
     * 
     * @return The unescaped text
     */
    private String unescape(String text) {
        String unescapedText = null;
        if (text != null) {
            unescapedText = text.replaceAll("\\\\\\\\", "\\\\").replaceAll(
                    "\\\\" + URI_DELIMITER, Character.toString(URI_DELIMITER));
        }
        return unescapedText;
    }

    /**
     * Returns the field that starts at the given index and ends before the
     * next non-escaped {@link CloudInetUri#URI_DELIMITER} or at the end of the
     * string. Escaped delimiters are kept in the field. An escape character,
     * \\ that comes last, with no character to escape, makes the input invalid.
     * 
     * @param uri
     *            The uri to extract the fields from.
     * @param startIndex
     *            The start index in the given uri.
     * @return The field at the given index, or null if invalid input.
     */
    private String getNextField(String uri, int startIndex) {
        // Reaching the end of the string returns null, which the parser treats as a missing field.
        if (uri == null || startIndex >= uri.length()) {
            return null;
        }

        int i = startIndex;
        for (; i < uri.length(); ++i) {
            char c = uri.charAt(i);
            if (c == URI_DELIMITER) {
                break;
            }
            // A backslash also consumes the next character, so an escaped delimiter stays inside
            // the field.
            if (c == '\\') {
                // Skip the escaped character
                ++i;
            }
        }
        // i passes the length only when the last character is a lone backslash. For "ab\" starting
        // at 0, the backslash at 2 moves i to 3, the loop moves it to 4, and 4 > 3 gives null.
        if (i > uri.length()) {
            return null;
        }
        return uri.substring(startIndex, i);
    }

    /**
     * @return The service set identifier.
     */
    private String getSsid() {
        WifiManager wifiMgr = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wifiMgr.getConnectionInfo();
        // This returns null when there is no connection info.
        return wifi != null ? wifi.getSSID() : null;
    }
}
