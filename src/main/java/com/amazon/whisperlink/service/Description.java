/*
 * Wire form of a service description for Thrift. read accepts fields in any order, matched by id
 * and type, and leaves any field absent from the stream at its previous value. write emits sid
 * only when it is non-null but always emits the five numeric fields, so a zero accessLevel or
 * version is sent as 0 rather than left out. Field ids 1 to 6 and their types must match whatever
 * peer reads or writes this struct.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct for a service: its id, the trust and security it asks for, and its versions.
 */
public class Description implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("Description");
    /**
     * These ids and types are the wire contract; read checks the same id and type pairs, so
     * changing only one side makes the peer skip that field.
     */
    private static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short) 1);
    private static final TField ACCESS_LEVEL_FIELD_DESC = new TField("accessLevel", TType.I32, (short) 2);
    private static final TField SECURITY_FIELD_DESC = new TField("security", TType.I32, (short) 3);
    private static final TField FLAGS_FIELD_DESC = new TField("flags", TType.I32, (short) 4);
    private static final TField VERSION_FIELD_DESC = new TField("version", TType.I16, (short) 5);
    private static final TField MIN_SUPPORTED_VERSION_FIELD_DESC = new TField("minSupportedVersion", TType.I16, (short) 6);

    public String sid;
    public int accessLevel;
    public int security;
    public int flags;
    public short version;
    public short minSupportedVersion;

    public Description() {
    }

    public String getSid() {
        return sid;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public short getMinSupportedVersion() {
        return minSupportedVersion;
    }

    public void setMinSupportedVersion(short minSupportedVersion) {
        this.minSupportedVersion = minSupportedVersion;
    }

    /**
     * Reading into a reused instance keeps old values for fields absent from the stream; for
     * example, a sid read earlier survives a message that carries only field 2.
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
                this.sid = iprot.readString();
            } else if (field.id == 2 && field.type == TType.I32) {
                this.accessLevel = iprot.readI32();
            } else if (field.id == 3 && field.type == TType.I32) {
                this.security = iprot.readI32();
            } else if (field.id == 4 && field.type == TType.I32) {
                this.flags = iprot.readI32();
            } else if (field.id == 5 && field.type == TType.I16) {
                this.version = iprot.readI16();
            } else if (field.id == 6 && field.type == TType.I16) {
                this.minSupportedVersion = iprot.readI16();
            } else {
                TProtocolUtil.skip(iprot, field.type);
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.sid != null) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }
        // The numeric fields have no isset tracking, so they are written every time, even when
        // they were never assigned.
        oprot.writeFieldBegin(ACCESS_LEVEL_FIELD_DESC);
        oprot.writeI32(this.accessLevel);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SECURITY_FIELD_DESC);
        oprot.writeI32(this.security);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(FLAGS_FIELD_DESC);
        oprot.writeI32(this.flags);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(VERSION_FIELD_DESC);
        oprot.writeI16(this.version);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(MIN_SUPPORTED_VERSION_FIELD_DESC);
        oprot.writeI16(this.minSupportedVersion);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // Fields that were never set appear as 0, or as null for sid.
        return "Description(sid:" + sid + ", accessLevel:" + accessLevel + ", security:" + security
                + ", flags:" + flags + ", version:" + version + ", minSupportedVersion:"
                + minSupportedVersion + ")";
    }
}
