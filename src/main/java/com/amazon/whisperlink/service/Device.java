/*
 * Wire form of a device for Thrift, with value equality over all five data fields. read fills the
 * fields from a stream and builds the routes map entry by entry, decoding each value with Route.
 * write emits only the fields that are set: the strings and routes when they are non-null, and
 * deviceType only once its isset flag is on. That flag is raised only through setDeviceType, which
 * read also uses, so assigning the public deviceType field directly leaves it out of the written
 * struct.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct for a device: its identity and its routes keyed by channel id.
 */
public class Device implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("Device");
    private static final TField FRIENDLY_NAME_FIELD_DESC = new TField("friendlyName", TType.STRING, (short) 1);
    private static final TField UUID_FIELD_DESC = new TField("uuid", TType.STRING, (short) 2);
    private static final TField DEVICE_TYPE_FIELD_DESC = new TField("deviceType", TType.I32, (short) 3);
    /**
     * Routes travel as a Thrift map from string channel ids to Route structs; read accepts them
     * only as field 4 with MAP type.
     */
    private static final TField ROUTES_FIELD_DESC = new TField("routes", TType.MAP, (short) 4);
    private static final TField ACCOUNT_HINT_FIELD_DESC = new TField("accountHint", TType.STRING, (short) 5);

    /**
     * Slot 0 records whether deviceType was set; it is not part of equals or hashCode, so two
     * equal devices can still write different bytes.
     */
    private boolean[] __isset_vector = new boolean[1];
    public String friendlyName;
    public String uuid;
    public int deviceType;
    /**
     * Null until a route is added or read; getRoutes then returns null, not an empty map.
     */
    public Map<String, Route> routes;
    public String accountHint;

    public Device() {
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUuid() {
        return uuid;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
        this.__isset_vector[0] = true;
    }

    public Map<String, Route> getRoutes() {
        return routes;
    }

    /**
     * Creates the map lazily, so a device with no routes writes no routes field at all; adding a
     * channel that is already present replaces its earlier route.
     */
    public void putToRoutes(String channel, Route route) {
        if (this.routes == null) {
            this.routes = new HashMap<String, Route>();
        }
        this.routes.put(channel, route);
    }

    public String getAccountHint() {
        return accountHint;
    }

    /**
     * Compares the five data fields null-safely, with routes compared by Map.equals, which relies
     * on Route's own equals; hashCode uses the same fields, and since they are public and mutable,
     * changing them after the object is stored in a hash-based collection changes its hash.
     */
    @Override
    public boolean equals(Object that) {
        if (!(that instanceof Device)) {
            return false;
        }
        Device other = (Device) that;
        return Objects.equals(friendlyName, other.friendlyName) && Objects.equals(uuid, other.uuid)
                && deviceType == other.deviceType && Objects.equals(routes, other.routes)
                && Objects.equals(accountHint, other.accountHint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(friendlyName, uuid, deviceType, routes, accountHint);
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // Fields with an unknown id or an unexpected type are skipped.
            if (field.id == 1 && field.type == TType.STRING) {
                this.friendlyName = iprot.readString();
            } else if (field.id == 2 && field.type == TType.STRING) {
                this.uuid = iprot.readString();
            } else if (field.id == 3 && field.type == TType.I32) {
                setDeviceType(iprot.readI32());
            } else if (field.id == 4 && field.type == TType.MAP) {
                // A routes map that was set earlier is replaced, not merged; the capacity is twice
                // the entry count, for example 6 for 3 routes, which keeps the map under its load
                // factor.
                TMap map = iprot.readMapBegin();
                this.routes = new HashMap<String, Route>(2 * map.size);
                for (int i = 0; i < map.size; ++i) {
                    String key = iprot.readString();
                    Route value = new Route();
                    value.read(iprot);
                    this.routes.put(key, value);
                }
                iprot.readMapEnd();
            } else if (field.id == 5 && field.type == TType.STRING) {
                this.accountHint = iprot.readString();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.friendlyName != null) {
            oprot.writeFieldBegin(FRIENDLY_NAME_FIELD_DESC);
            oprot.writeString(this.friendlyName);
            oprot.writeFieldEnd();
        }
        if (this.uuid != null) {
            oprot.writeFieldBegin(UUID_FIELD_DESC);
            oprot.writeString(this.uuid);
            oprot.writeFieldEnd();
        }
        // deviceType is written only if setDeviceType has run, so a value of 0 that was set is
        // sent, while one that was only assigned is not.
        if (this.__isset_vector[0]) {
            oprot.writeFieldBegin(DEVICE_TYPE_FIELD_DESC);
            oprot.writeI32(this.deviceType);
            oprot.writeFieldEnd();
        }
        if (this.routes != null) {
            oprot.writeFieldBegin(ROUTES_FIELD_DESC);
            // The header records STRING keys, STRUCT values and the entry count, so the reader
            // knows how many pairs follow.
            oprot.writeMapBegin(new TMap(TType.STRING, TType.STRUCT, this.routes.size()));
            for (Map.Entry<String, Route> entry : this.routes.entrySet()) {
                oprot.writeString(entry.getKey());
                entry.getValue().write(oprot);
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        if (this.accountHint != null) {
            oprot.writeFieldBegin(ACCOUNT_HINT_FIELD_DESC);
            oprot.writeString(this.accountHint);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        return "Device(friendlyName:" + friendlyName + ", uuid:" + uuid + ", deviceType:"
                + deviceType + ", routes:" + routes + ", accountHint:" + accountHint + ")";
    }
}
