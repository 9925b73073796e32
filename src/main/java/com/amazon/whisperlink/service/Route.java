/*
 * Holds one route to a device, an IPv4 address, a hardware address and two ports, and moves it to
 * and from a Thrift protocol by field id. The two strings count as set when they are non-null. The
 * two int ports cannot be null, so each keeps a flag in a two-slot vector; the port setters raise
 * these flags, and read goes through those setters. write emits only set fields, so an unset port
 * is absent on the wire and reads back as zero with its flag down. equals and hashCode compare
 * values only and ignore the set flags, so a port set to 0 equals an unset one.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.Objects;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct for one way to reach a device: addresses and ports.
 */
public class Route implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("Route");
    private static final TField IPV4_FIELD_DESC = new TField("ipv4", TType.STRING, (short) 1);
    private static final TField HARDWARE_ADDR_FIELD_DESC = new TField("hardwareAddr", TType.STRING, (short) 2);
    private static final TField UNSECURE_PORT_FIELD_DESC = new TField("unsecurePort", TType.I32, (short) 3);
    private static final TField SECURE_PORT_FIELD_DESC = new TField("securePort", TType.I32, (short) 4);

    /**
     * Slot 0 marks the unsecure port as set and slot 1 the secure port; nothing here ever lowers a
     * slot once it is raised.
     */
    private boolean[] __isset_vector = new boolean[2];
    public String ipv4;
    public String hardwareAddr;
    public int unsecurePort;
    public int securePort;

    public Route() {
    }

    public String getIpv4() {
        return ipv4;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    /**
     * Being set is only a null check, so setIpv4(null) makes the address unset again and write
     * then leaves field 1 out.
     */
    public boolean isSetIpv4() {
        return ipv4 != null;
    }

    public String getHardwareAddr() {
        return hardwareAddr;
    }

    public void setHardwareAddr(String hardwareAddr) {
        this.hardwareAddr = hardwareAddr;
    }

    public boolean isSetHardwareAddr() {
        return hardwareAddr != null;
    }

    public int getUnsecurePort() {
        return unsecurePort;
    }

    public void setUnsecurePort(int unsecurePort) {
        this.unsecurePort = unsecurePort;
        this.__isset_vector[0] = true;
    }

    public boolean isSetUnsecurePort() {
        return __isset_vector[0];
    }

    public int getSecurePort() {
        return securePort;
    }

    public void setSecurePort(int securePort) {
        this.securePort = securePort;
        this.__isset_vector[1] = true;
    }

    public boolean isSetSecurePort() {
        return __isset_vector[1];
    }

    @Override
    public boolean equals(Object that) {
        // A null argument fails the instanceof test, so equals(null) is false rather than
        // throwing.
        if (!(that instanceof Route)) {
            return false;
        }
        Route other = (Route) that;
        return Objects.equals(ipv4, other.ipv4) && Objects.equals(hardwareAddr, other.hardwareAddr)
                && unsecurePort == other.unsecurePort && securePort == other.securePort;
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipv4, hardwareAddr, unsecurePort, securePort);
    }

    /**
     * Takes fields in whatever order they arrive until the stop marker. A field missing from the
     * input keeps the value this object already had, so reading into a used Route can mix old and
     * new data.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            // Fields with an unknown id or an unexpected type are skipped.
            if (field.id == 1 && field.type == TType.STRING) {
                this.ipv4 = iprot.readString();
            } else if (field.id == 2 && field.type == TType.STRING) {
                this.hardwareAddr = iprot.readString();
            } else if (field.id == 3 && field.type == TType.I32) {
                // Going through the setter raises the port's set flag, so a port that was read in
                // is written back out by write.
                setUnsecurePort(iprot.readI32());
            } else if (field.id == 4 && field.type == TType.I32) {
                setSecurePort(iprot.readI32());
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    /**
     * For example, a route with only ipv4 set and setSecurePort(4443) called writes field 1, then
     * field 4, then the stop marker; hardwareAddr and the unsecure port are left out.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.ipv4 != null) {
            oprot.writeFieldBegin(IPV4_FIELD_DESC);
            oprot.writeString(this.ipv4);
            oprot.writeFieldEnd();
        }
        if (this.hardwareAddr != null) {
            oprot.writeFieldBegin(HARDWARE_ADDR_FIELD_DESC);
            oprot.writeString(this.hardwareAddr);
            oprot.writeFieldEnd();
        }
        if (isSetUnsecurePort()) {
            oprot.writeFieldBegin(UNSECURE_PORT_FIELD_DESC);
            oprot.writeI32(this.unsecurePort);
            oprot.writeFieldEnd();
        }
        if (isSetSecurePort()) {
            oprot.writeFieldBegin(SECURE_PORT_FIELD_DESC);
            oprot.writeI32(this.securePort);
            oprot.writeFieldEnd();
        }
        // The stop marker closes the struct; the loop in read needs it to end.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // Unset ports print as 0, the same as ports set to 0.
        return "Route(ipv4:" + ipv4 + ", hardwareAddr:" + hardwareAddr + ", unsecurePort:"
                + unsecurePort + ", securePort:" + securePort + ")";
    }
}
