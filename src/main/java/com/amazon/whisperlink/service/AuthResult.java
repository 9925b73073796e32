/*
 * Carries the outcome of an authorization as a Thrift struct: a result code (id 1, an
 * AuthResultCode sent as its i32 value) and a current high level (id 2, an i32). The result's
 * presence is tracked by a null reference and the level's by a one-slot isset array. read turns
 * the wire int into a code through AuthResultCode.findByValue, and write sends getValue back.
 * equals, hashCode and compareTo apply field-by-field presence rules in the same way
 * AuthParameters does.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthResult implements Serializable {
    /**
     * Index of the only isset slot; result needs none because a null reference already means
     * absent.
     */
    private static final int __CURRENTHIGHLEVEL_ISSET_ID = 0;
    private static final TField RESULT_FIELD_DESC = new TField("result", TType.I32, (short)1);
    private static final TField CURRENT_HIGH_LEVEL_FIELD_DESC = new TField("currentHighLevel", TType.I32, (short)2);
    private boolean[] __isset_vector = new boolean[1];
    public AuthResultCode result;
    public int currentHighLevel;

    public AuthResult() {
    }

    /**
     * Marks the level as set; a null result is accepted and simply leaves the result unset.
     */
    public AuthResult(AuthResultCode result, int currentHighLevel) {
        this();
        this.result = result;
        this.currentHighLevel = currentHighLevel;
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = true;
    }

    public AuthResult(AuthResult other) {
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.result != null) {
            // The code object is shared rather than copied, since AuthResultCode instances hold
            // only a final int.
            this.result = other.result;
        }

        this.currentHighLevel = other.currentHighLevel;
    }

    public AuthResult deepCopy() {
        return new AuthResult(this);
    }

    /**
     * Resets to the state of the no-argument constructor: no result, level 0 and unset.
     */
    public void clear() {
        this.result = null;
        this.setCurrentHighLevelIsSet(false);
        this.currentHighLevel = 0;
    }

    public AuthResultCode getResult() {
        return this.result;
    }

    public void setResult(AuthResultCode result) {
        this.result = result;
    }

    public void unsetResult() {
        this.result = null;
    }

    public boolean isSetResult() {
        return this.result != null;
    }

    /**
     * Passing true does nothing; only a non-null result makes the field count as set.
     */
    public void setResultIsSet(boolean value) {
        if (!value) {
            this.result = null;
        }

    }

    public int getCurrentHighLevel() {
        return this.currentHighLevel;
    }

    public void setCurrentHighLevel(int currentHighLevel) {
        this.currentHighLevel = currentHighLevel;
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = true;
    }

    /**
     * Clears only the flag; write still sends the stored level, because it does not check this
     * flag.
     */
    public void unsetCurrentHighLevel() {
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = false;
    }

    public boolean isSetCurrentHighLevel() {
        return this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID];
    }

    public void setCurrentHighLevelIsSet(boolean value) {
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = value;
    }

    public boolean equals(Object that) {
        return that == null ? false : (that instanceof AuthResult ? this.equals((AuthResult)that) : false);
    }

    public boolean equals(AuthResult that) {
        if (that == null) {
            return false;
        } else {
            boolean this_present_result = this.isSetResult();
            boolean that_present_result = that.isSetResult();
            // Results match when both are null or both are non-null and equal; otherwise the
            // method returns false immediately.
            if (!this_present_result && !that_present_result || this_present_result && that_present_result && this.result.equals(that.result)) {
                // The level is treated as present on both sides whatever its isset flag, so two
                // objects with level 0 are equal even if only one has it set.
                boolean this_present_currentHighLevel = true;
                boolean that_present_currentHighLevel = true;
                return (!this_present_currentHighLevel && !that_present_currentHighLevel || this_present_currentHighLevel && that_present_currentHighLevel && this.currentHighLevel == that.currentHighLevel);
            } else {
                return false;
            }
        }
    }

    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_result = this.isSetResult();
        builder.append(present_result);
        if (present_result) {
            // Hashes the code's int value rather than the object, matching how the code travels on
            // the wire.
            builder.append(this.result.getValue());
        }

        boolean present_currentHighLevel = true;
        builder.append(present_currentHighLevel);
        if (present_currentHighLevel) {
            builder.append(this.currentHighLevel);
        }

        return builder.toHashCode();
    }

    /**
     * Orders by class name across classes, then by result presence and value, then by level
     * presence and value; unlike equals, the level's isset flag matters here.
     */
    public int compareTo(Object otherObject) {
        if (!this.getClass().equals(otherObject.getClass())) {
            return this.getClass().getName().compareTo(otherObject.getClass().getName());
        } else {
            AuthResult other = (AuthResult)otherObject;
            int lastComparison = 0;
            lastComparison = TBaseHelper.compareTo(this.isSetResult(), other.isSetResult());
            if (lastComparison != 0) {
                return lastComparison;
            } else {
                if (this.isSetResult()) {
                    lastComparison = TBaseHelper.compareTo(this.result, other.result);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = TBaseHelper.compareTo(this.isSetCurrentHighLevel(), other.isSetCurrentHighLevel());
                if (lastComparison != 0) {
                    return lastComparison;
                } else {
                    if (this.isSetCurrentHighLevel()) {
                        lastComparison = TBaseHelper.compareTo(this.currentHighLevel, other.currentHighLevel);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    return 0;
                }
            }
        }
    }

    /**
     * Reads fields until STOP; wrong-typed or unknown fields are skipped, and fields not present
     * in the stream keep their earlier values.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();

        while(true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                iprot.readStructEnd();
                this.validate();
                return;
            }

            switch(field.id) {
                case 1:
                    if (field.type == TType.I32) {
                        // An int that findByValue does not know yields null, so the result reads
                        // as unset; for example, a wire value of 9 leaves isSetResult false and a
                        // later write omits field 1.
                        this.result = AuthResultCode.findByValue(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == TType.I32) {
                        // Reading the level also marks it set, which matters for compareTo and
                        // isSetCurrentHighLevel.
                        this.currentHighLevel = iprot.readI32();
                        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
            }

            iprot.readFieldEnd();
        }
    }

    /**
     * Writes the result only when non-null, but always writes the level, even after
     * unsetCurrentHighLevel.
     */
    public void write(TProtocol oprot) throws TException {
        this.validate();
        oprot.writeStructBegin(new TStruct("AuthResult"));
        if (this.result != null) {
            oprot.writeFieldBegin(RESULT_FIELD_DESC);
            oprot.writeI32(this.result.getValue());
            oprot.writeFieldEnd();
        }

        oprot.writeFieldBegin(CURRENT_HIGH_LEVEL_FIELD_DESC);
        oprot.writeI32(this.currentHighLevel);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Shows the result via the code object's own toString and always shows the level, regardless
     * of its isset flag.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("AuthResult(");
        boolean first = true;
        sb.append("result:");
        if (this.result == null) {
            sb.append("null");
        } else {
            sb.append(this.result);
        }

        first = false;
        if (!first) {
            sb.append(", ");
        }

        sb.append("currentHighLevel:");
        sb.append(this.currentHighLevel);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Performs no checks, so a struct missing its result code still reads and writes without
     * error.
     */
    public void validate() throws TException {
    }
}
