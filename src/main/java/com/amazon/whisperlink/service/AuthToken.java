/*
 * Holds a Thrift struct with three fields: a string hashedSecret (id 1), a 64-bit nonce (id 2) and
 * a string verifiedData (id 3). It provides serialization, copying, equality, hashing and ordering
 * for that struct. Each string counts as set when it is non-null. The primitive nonce tracks
 * presence in a one-slot boolean vector, which setNonce, the two-argument constructor and read
 * turn on, and which unsetNonce and clear turn off. read fills the fields from a protocol and then
 * calls validate; write calls validate first and then emits the fields in id order.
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

/**
 * Authorization token made of a hashed secret, a nonce and optional verified data.
 */
public class AuthToken implements Serializable {
    private static final TStruct STRUCT_DESC = new TStruct("AuthToken");

    /**
     * These ids and wire types must match the peer's definition, and read switches on these same
     * ids.
     */
    private static final TField HASHED_SECRET_FIELD_DESC = new TField("hashedSecret", TType.STRING, (short)1);
    private static final TField NONCE_FIELD_DESC = new TField("nonce", TType.I64, (short)2);
    private static final TField VERIFIED_DATA_FIELD_DESC = new TField("verifiedData", TType.STRING, (short)3);

    public String hashedSecret;
    /**
     * Because the field is a primitive, 0 cannot signal absence, so presence is recorded in
     * __isset_vector instead.
     */
    public long nonce;
    public String verifiedData;

    // isset id assignments
    private static final int __NONCE_ISSET_ID = 0;
    /**
     * One slot per primitive field, indexed by __NONCE_ISSET_ID; the copy constructor copies it so
     * that presence survives copying.
     */
    private boolean[] __isset_vector = new boolean[1];

    public AuthToken() {
    }

    public AuthToken(
            String hashedSecret,
            long nonce) {
        this();
        this.hashedSecret = hashedSecret;
        this.nonce = nonce;
        // Marks the nonce as present even when the value passed is 0.
        setNonceIsSet(true);
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public AuthToken(AuthToken other) {
        // The presence flags are copied first; the strings are immutable, so sharing their
        // references still gives an independent copy.
        System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
        if (other.isSetHashedSecret()) {
            this.hashedSecret = other.hashedSecret;
        }
        // The nonce is copied whether or not it is flagged as set, so an unset copy keeps the same
        // raw value.
        this.nonce = other.nonce;
        if (other.isSetVerifiedData()) {
            this.verifiedData = other.verifiedData;
        }
    }

    public AuthToken deepCopy() {
        return new AuthToken(this);
    }

    public void clear() {
        this.hashedSecret = null;
        // Clearing the flag and zeroing the value together return the token to the state the
        // no-argument constructor produces.
        setNonceIsSet(false);
        this.nonce = 0;
        this.verifiedData = null;
    }

    public String getHashedSecret() {
        return this.hashedSecret;
    }

    public void setHashedSecret(String hashedSecret) {
        this.hashedSecret = hashedSecret;
    }

    public void unsetHashedSecret() {
        this.hashedSecret = null;
    }

    /** Returns true if field hashedSecret is set (has been assigned a value) and false otherwise */
    public boolean isSetHashedSecret() {
        return this.hashedSecret != null;
    }

    /**
     * Passing true does nothing, because a string field becomes set only when a non-null value is
     * assigned.
     */
    public void setHashedSecretIsSet(boolean value) {
        if (!value) {
            this.hashedSecret = null;
        }
    }

    public long getNonce() {
        return this.nonce;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
        setNonceIsSet(true);
    }

    /**
     * Only the flag is cleared; getNonce still returns the old value, and write still emits it.
     */
    public void unsetNonce() {
        __isset_vector[__NONCE_ISSET_ID] = false;
    }

    /** Returns true if field nonce is set (has been assigned a value) and false otherwise */
    public boolean isSetNonce() {
        return __isset_vector[__NONCE_ISSET_ID];
    }

    public void setNonceIsSet(boolean value) {
        __isset_vector[__NONCE_ISSET_ID] = value;
    }

    public String getVerifiedData() {
        return this.verifiedData;
    }

    public void setVerifiedData(String verifiedData) {
        this.verifiedData = verifiedData;
    }

    public void unsetVerifiedData() {
        this.verifiedData = null;
    }

    /** Returns true if field verifiedData is set (has been assigned a value) and false otherwise */
    public boolean isSetVerifiedData() {
        return this.verifiedData != null;
    }

    public void setVerifiedDataIsSet(boolean value) {
        if (!value) {
            this.verifiedData = null;
        }
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof AuthToken) {
            return this.equals((AuthToken)that);
        }
        return false;
    }

    /**
     * Strings are compared only when at least one side has them: one null and one non-null gives
     * false, while both null counts as equal.
     */
    public boolean equals(AuthToken that) {
        if (that == null) {
            return false;
        }

        boolean this_present_hashedSecret = true && this.isSetHashedSecret();
        boolean that_present_hashedSecret = true && that.isSetHashedSecret();
        if (this_present_hashedSecret || that_present_hashedSecret) {
            if (!(this_present_hashedSecret && that_present_hashedSecret)) {
                return false;
            }
            if (!this.hashedSecret.equals(that.hashedSecret)) {
                return false;
            }
        }

        // The nonce is treated as always present, so tokens are compared on the nonce value alone,
        // regardless of their isset flags.
        boolean this_present_nonce = true;
        boolean that_present_nonce = true;
        if (this_present_nonce || that_present_nonce) {
            if (!(this_present_nonce && that_present_nonce)) {
                return false;
            }
            if (this.nonce != that.nonce) {
                return false;
            }
        }

        boolean this_present_verifiedData = true && this.isSetVerifiedData();
        boolean that_present_verifiedData = true && that.isSetVerifiedData();
        if (this_present_verifiedData || that_present_verifiedData) {
            if (!(this_present_verifiedData && that_present_verifiedData)) {
                return false;
            }
            if (!this.verifiedData.equals(that.verifiedData)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A presence boolean is appended before each value, in step with equals: the nonce is always
     * appended, and the strings only when non-null, so tokens that equals accepts produce the same
     * appended sequence.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();

        boolean present_hashedSecret = true && (isSetHashedSecret());
        builder.append(present_hashedSecret);
        if (present_hashedSecret)
            builder.append(hashedSecret);

        boolean present_nonce = true;
        builder.append(present_nonce);
        if (present_nonce)
            builder.append(nonce);

        boolean present_verifiedData = true && (isSetVerifiedData());
        builder.append(present_verifiedData);
        if (present_verifiedData)
            builder.append(verifiedData);

        return builder.toHashCode();
    }

    /**
     * Fields are compared in id order. For each field, an unset value sorts before a set one
     * (Boolean false before true), and values are compared only when both are set. Objects of a
     * different class are ordered by class name, and other must be non-null because getClass is
     * called on it.
     */
    public int compareTo(Object other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        AuthToken typedOther = (AuthToken)other;

        lastComparison = Boolean.valueOf(isSetHashedSecret()).compareTo(typedOther.isSetHashedSecret());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetHashedSecret()) {
            lastComparison = TBaseHelper.compareTo(this.hashedSecret, typedOther.hashedSecret);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Here the nonce flag takes part in the ordering. For example, a token whose nonce 0 was
        // never set sorts before one where setNonce(0) was called, although equals treats the two
        // nonces as matching.
        lastComparison = Boolean.valueOf(isSetNonce()).compareTo(typedOther.isSetNonce());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetNonce()) {
            lastComparison = TBaseHelper.compareTo(this.nonce, typedOther.nonce);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isSetVerifiedData()).compareTo(typedOther.isSetVerifiedData());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetVerifiedData()) {
            lastComparison = TBaseHelper.compareTo(this.verifiedData, typedOther.verifiedData);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Unknown ids and known ids with unexpected wire types are skipped, so a struct with extra
     * fields still decodes; fields missing from the input keep their current values.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id) {
                case 1: // HASHED_SECRET
                    if (field.type == TType.STRING) {
                        this.hashedSecret = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2: // NONCE
                    if (field.type == TType.I64) {
                        this.nonce = iprot.readI64();
                        // Reading field 2 is what marks the nonce present; input without it leaves
                        // the flag unchanged.
                        setNonceIsSet(true);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3: // VERIFIED_DATA
                    if (field.type == TType.STRING) {
                        this.verifiedData = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();

        validate();
    }

    public void write(TProtocol oprot) throws TException {
        validate();

        oprot.writeStructBegin(STRUCT_DESC);
        // Null strings are left out of the output, but the nonce is always written, even when
        // unset, so a reader of this output always marks it present.
        if (this.hashedSecret != null) {
            oprot.writeFieldBegin(HASHED_SECRET_FIELD_DESC);
            oprot.writeString(this.hashedSecret);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(NONCE_FIELD_DESC);
        oprot.writeI64(this.nonce);
        oprot.writeFieldEnd();
        if (this.verifiedData != null) {
            if (isSetVerifiedData()) {
                if (this.verifiedData != null) {
                    oprot.writeFieldBegin(VERIFIED_DATA_FIELD_DESC);
                    oprot.writeString(this.verifiedData);
                    oprot.writeFieldEnd();
                }
            }
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // hashedSecret (printed as null if absent) and nonce always appear, but verifiedData only
        // when it is set, e.g. AuthToken(hashedSecret:x, nonce:7).
        StringBuffer sb = new StringBuffer("AuthToken(");
        boolean first = true;

        sb.append("hashedSecret:");
        if (this.hashedSecret == null) {
            sb.append("null");
        } else {
            sb.append(this.hashedSecret);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("nonce:");
        sb.append(this.nonce);
        first = false;
        if (isSetVerifiedData()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("verifiedData:");
            if (this.verifiedData == null) {
                sb.append("null");
            } else {
                sb.append(this.verifiedData);
            }
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    public void validate() throws TException {
    }
}
