package com.amazon.whisperlink.core.android.explorers.util;

import com.amazon.whisperlink.core.android.explorers.AndroidMdnsRecord;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The discovery record format shared by the explorers. TXT entries: "n" name, "u" uuid, "t"
 * device type, "a" access level, "v" service version, "dpv" 1. A service's name starts with its
 * service id, up to the first '_'.
 */
public class AndroidMdnsUtil {
    /**
     * Sequences run from 0 to 999.
     */
    private static final int SEQUENCE_RANGE = 1000;

    public static int createRandomSequence() {
        return EncryptionUtil.randomGenerator.nextInt(SEQUENCE_RANGE);
    }

    public static int getNextSequence(int sequence) {
        // Wraps around, so 999 goes to 0.
        return (sequence + 1) % SEQUENCE_RANGE;
    }

    public static String getAccountHint() {
        return WhisperLinkUtil.getLocalDevice(false).getAccountHint();
    }

    /**
     * Gives "sid_uuid_snapshot_sequence", for example "svc_u1_ab12_7". Listeners read the sid back
     * up to the first '_', so a sid containing '_' comes back cut short.
     */
    public static String compileAvahiServiceName(String sid, String uuid, String snapshot, int sequence) {
        return sid + "_" + uuid + "_" + snapshot + "_" + sequence;
    }

    /**
     * Neither transport nor unused goes into the pairs. "dpv" is always 1.
     */
    public static Map<String, String> compileAvahiTxtRecordPairs(String transport, String unused,
            Device device, Description description) {
        Map<String, String> pairs = new HashMap<String, String>();
        pairs.put("n", device.getFriendlyName());
        pairs.put("u", device.getUuid());
        pairs.put("t", String.valueOf(device.getDeviceType()));
        pairs.put("a", String.valueOf(description.getAccessLevel()));
        pairs.put("v", String.valueOf(description.getVersion()));
        pairs.put("dpv", String.valueOf(1));
        return pairs;
    }

    /**
     * The device the record describes, reached on the channel by the route; null without a uuid.
     */
    public static Device populateDevice(Map<String, String> txt, String channel, Route route,
            AndroidMdnsRecord record) {
        // An empty uuid counts as missing. The friendly name may be null.
        if (StringUtil.isEmpty(txt.get("u"))) {
            return null;
        }
        Device device = new Device();
        device.uuid = txt.get("u");
        device.friendlyName = txt.get("n");
        try {
            // A missing "t" leaves the type unset. A non-numeric "t" rejects the whole record.
            if (txt.get("t") != null) {
                device.setDeviceType(Integer.parseInt(txt.get("t")));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        device.putToRoutes(channel, route);
        return device;
    }

    /**
     * The service the record describes; null without a service id, access level or version.
     */
    public static Description populateService(Map<String, String> txt, AndroidMdnsRecord record) {
        if (StringUtil.isEmpty(record.getSid()) || txt.get("a") == null || txt.get("v") == null) {
            return null;
        }
        Description description = new Description();
        description.sid = record.getSid();
        try {
            description.accessLevel = Integer.parseInt(txt.get("a"));
            // "v" must fit in a short (-32768 to 32767). A value of "40000" rejects the record.
            description.setVersion(Short.parseShort(txt.get("v")));
        } catch (NumberFormatException e) {
            return null;
        }
        return description;
    }
}
