/*
 * Holds the parameters of an authorization request as a Thrift struct and moves them to and from a
 * TProtocol. There are three fields: a string-to-string levels map (id 1), a 64-bit nonce (id 2)
 * and a manual-approval flag (id 3). Presence of levels is tracked by a null map, while the two
 * primitives each get a slot in a boolean isset array. Their setters, unsetters, read and clear
 * keep that array up to date. read fills fields from the stream and write emits them in id order;
 * levels and the flag go out only when present, but the nonce always does. equals, hashCode and
 * compareTo walk the same fields in the same order.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class AuthParameters implements Serializable {
    /**
     * Slot indexes into __isset_vector; a long or boolean cannot be null, so these slots record
     * whether nonce and useManualApproval hold a real value.
     */
    private static final int __NONCE_ISSET_ID = 0;
    private static final int __USEMANUALAPPROVAL_ISSET_ID = 1;
    /**
     * Descriptors used only by write; read matches incoming fields by the numeric ids 1, 2 and 3
     * directly, so an id changed here must also change in read.
     */
    private static final TField LEVELS_FIELD_DESC = new TField("levels", TType.MAP, (short)1);
    private static final TField NONCE_FIELD_DESC = new TField("nonce", TType.I64, (short)2);
    private static final TField USE_MANUAL_APPROVAL_FIELD_DESC = new TField("useManualApproval", TType.BOOL, (short)3);
    /**
     * One flag per primitive field, indexed by the two constants above; levels needs no slot
     * because null already means absent.
     */
    private boolean[] __isset_vector = new boolean[2];
    public Map<String, String> levels;
    public long nonce;
    public boolean useManualApproval;

    public AuthParameters() {
    }

    /**
     * Marks nonce as set but leaves useManualApproval unset, so write omits the flag until
     * setUseManualApproval is called; the levels map is stored as given, not copied.
     */
    public AuthParameters(Map<String, String> levels, long nonce) {
        this();
        this.levels = levels;
        this.nonce = nonce;
        this.__isset_vector[__NONCE_ISSET_ID] = true;
    }

    public AuthParameters(AuthParameters other) {
        // Copying the flags first makes the copy report exactly the same presence as the source,
        // including an unset nonce or flag.
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.levels != null) {
            // A fresh HashMap means a later putToLevels on either object does not show up in the
            // other; the String keys and values are immutable, so sharing them is harmless.
            Map<String, String> thisLevels = new HashMap<String, String>();
            Iterator<Entry<String, String>> levelsIterator = other.levels.entrySet().iterator();

            while(levelsIterator.hasNext()) {
                Entry<String, String> otherElement = levelsIterator.next();
                String otherKey = otherElement.getKey();
                String otherValue = otherElement.getValue();
                thisLevels.put(otherKey, otherValue);
            }

            this.levels = thisLevels;
        }

        this.nonce = other.nonce;
        this.useManualApproval = other.useManualApproval;
    }

    public AuthParameters deepCopy() {
        return new AuthParameters(this);
    }

    /**
     * Returns the struct to its freshly constructed state: levels absent, both isset flags false
     * and both primitives zeroed.
     */
    public void clear() {
        this.levels = null;
        this.setNonceIsSet(false);
        this.nonce = 0L;
        this.setUseManualApprovalIsSet(false);
        this.useManualApproval = false;
    }

    public int getLevelsSize() {
        return this.levels == null ? 0 : this.levels.size();
    }

    /**
     * Creates the map lazily, so the first put on an object with no levels also makes isSetLevels
     * true.
     */
    public void putToLevels(String key, String val) {
        if (this.levels == null) {
            this.levels = new HashMap<>();
        }

        this.levels.put(key, val);
    }

    /**
     * Returns the live map, not a copy; changes made through it are seen by this object and by
     * write.
     */
    public Map<String, String> getLevels() {
        return this.levels;
    }

    public void setLevels(Map<String, String> levels) {
        this.levels = levels;
    }

    public void unsetLevels() {
        this.levels = null;
    }

    public boolean isSetLevels() {
        return this.levels != null;
    }

    /**
     * Passing true has no effect, because levels counts as set only when the map is non-null; only
     * false changes state, by dropping the map.
     */
    public void setLevelsIsSet(boolean value) {
        if (!value) {
            this.levels = null;
        }

    }

    public long getNonce() {
        return this.nonce;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
        this.__isset_vector[__NONCE_ISSET_ID] = true;
    }

    /**
     * Only the flag is cleared; the stored value stays and is still written by write, since write
     * ignores this flag.
     */
    public void unsetNonce() {
        this.__isset_vector[__NONCE_ISSET_ID] = false;
    }

    public boolean isSetNonce() {
        return this.__isset_vector[__NONCE_ISSET_ID];
    }

    public void setNonceIsSet(boolean value) {
        this.__isset_vector[__NONCE_ISSET_ID] = value;
    }

    public boolean isUseManualApproval() {
        return this.useManualApproval;
    }

    public void setUseManualApproval(boolean useManualApproval) {
        this.useManualApproval = useManualApproval;
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
    }

    public void unsetUseManualApproval() {
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = false;
    }

    public boolean isSetUseManualApproval() {
        return this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
    }

    public void setUseManualApprovalIsSet(boolean value) {
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = value;
    }

    public boolean equals(Object that) {
        return that == null ? false : (that instanceof AuthParameters ? this.equals((AuthParameters)that) : false);
    }

    /**
     * Fields are compared in id order and the first mismatch returns false.
     */
    public boolean equals(AuthParameters that) {
        if (that == null) {
            return false;
        } else {
            boolean this_present_levels = this.isSetLevels();
            boolean that_present_levels = that.isSetLevels();
            // Equal when both maps are absent, or both present with equal contents; one null and
            // one non-null map is unequal even if the other map is empty.
            if (!this_present_levels && !that_present_levels || this_present_levels && that_present_levels && this.levels.equals(that.levels)) {
                // Here nonce counts as present on both sides whatever its isset flag, so only the
                // values are compared: an unset nonce of 0 equals a set nonce of 0.
                boolean this_present_nonce = true;
                boolean that_present_nonce = true;
                if (!this_present_nonce && !that_present_nonce || this_present_nonce && that_present_nonce && this.nonce == that.nonce) {
                    // For the flag, presence decides first; two objects with the flag unset are
                    // equal even if the stored booleans differ.
                    boolean this_present_useManualApproval = this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
                    boolean that_present_useManualApproval = that.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
                    if (!this_present_useManualApproval && !that_present_useManualApproval || this_present_useManualApproval && that_present_useManualApproval && this.useManualApproval == that.useManualApproval) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Follows the same presence rules as equals, appending a presence marker before each value, so
     * objects that equals accepts get the same hash.
     */
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_levels = this.isSetLevels();
        builder.append(present_levels);
        if (present_levels) {
            builder.append(this.levels);
        }
        boolean present_nonce = true;
        builder.append(present_nonce);
        if (present_nonce) {
            builder.append(this.nonce);
        }
        boolean present_useManualApproval = this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        builder.append(present_useManualApproval);
        if (present_useManualApproval) {
            builder.append(this.useManualApproval);
        }
        return builder.toHashCode();
    }

    /**
     * Orders by class name when classes differ; a null argument throws NullPointerException at
     * getClass. For the same class it compares each field's presence first, with unset sorting
     * before set, then its value.
     */
    public int compareTo(Object otherObject) {
        if (!this.getClass().equals(otherObject.getClass())) {
            return this.getClass().getName().compareTo(otherObject.getClass().getName());
        } else {
            AuthParameters other = (AuthParameters)otherObject;
            int lastComparison = 0;
            lastComparison = TBaseHelper.compareTo(this.isSetLevels(), other.isSetLevels());
            if (lastComparison != 0) {
                return lastComparison;
            } else {
                if (this.isSetLevels()) {
                    lastComparison = TBaseHelper.compareTo(this.levels, other.levels);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }

                // Unlike equals, this comparison does consult the nonce isset flag, so an unset
                // nonce sorts before any set nonce.
                lastComparison = TBaseHelper.compareTo(this.__isset_vector[__NONCE_ISSET_ID], other.__isset_vector[__NONCE_ISSET_ID]);
                if (lastComparison != 0) {
                    return lastComparison;
                } else {
                    if (this.__isset_vector[__NONCE_ISSET_ID]) {
                        lastComparison = TBaseHelper.compareTo(this.nonce, other.nonce);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    lastComparison = TBaseHelper.compareTo(this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID], other.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]);
                    if (lastComparison != 0) {
                        return lastComparison;
                    } else {
                        if (this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]) {
                            lastComparison = TBaseHelper.compareTo(this.useManualApproval, other.useManualApproval);
                            if (lastComparison != 0) {
                                return lastComparison;
                            }
                        }

                        return 0;
                    }
                }
            }
        }
    }

    /**
     * Reads fields until the STOP marker, dispatching on field id and checking each field's wire
     * type. Fields missing from the stream keep whatever value the object already had, because
     * nothing is cleared first.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();

        while(true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                iprot.readStructEnd();
                // validate runs after the whole struct is consumed; it checks nothing here, so a
                // struct with no fields at all still reads successfully.
                this.validate();
                return;
            }

            TMap _map27;
            switch(field.id) {
                case 1:
                    if (field.type == TType.MAP) {
                        _map27 = iprot.readMapBegin();
                        // Sizes the new map from the announced entry count, and each occurrence of
                        // field 1 replaces the whole map rather than merging into it.
                        this.levels = new HashMap<>(2 * _map27.size);

                        for(int _i28 = 0; _i28 < _map27.size; ++_i28) {
                            String _key29 = iprot.readString();
                            String _val30 = iprot.readString();
                            // A repeated key in the stream keeps the last value read.
                            this.levels.put(_key29, _val30);
                        }

                        iprot.readMapEnd();
                    } else {
                        // A field with a known id but the wrong wire type is skipped rather than
                        // failing, leaving the current value and isset flag untouched.
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == TType.I64) {
                        this.nonce = iprot.readI64();
                        this.__isset_vector[__NONCE_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == TType.BOOL) {
                        this.useManualApproval = iprot.readBool();
                        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    // Unknown field ids are skipped, so a sender that adds fields can still be
                    // read by this struct.
                    TProtocolUtil.skip(iprot, field.type);
            }

            iprot.readFieldEnd();
        }
    }

    /**
     * Emits fields in id order followed by a STOP marker, which is what the read loop waits for.
     */
    public void write(TProtocol oprot) throws TException {
        this.validate();
        oprot.writeStructBegin(new TStruct("AuthParameters"));
        if (this.levels != null) {
            oprot.writeFieldBegin(LEVELS_FIELD_DESC);
            // The header carries both element types and the entry count, and the loop below must
            // write exactly that many key-value pairs for a reader to stay aligned.
            oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.levels.size()));
            Iterator<Entry<String, String>> entryIterator = this.levels.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<String, String> _iter32 = entryIterator.next();
                oprot.writeString(_iter32.getKey());
                oprot.writeString(_iter32.getValue());
            }

            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }

        // Nonce is written even when its isset flag is false, and a reader then marks it set. For
        // example, unsetNonce followed by write and read gives a copy whose isSetNonce is true.
        oprot.writeFieldBegin(NONCE_FIELD_DESC);
        oprot.writeI64(this.nonce);
        oprot.writeFieldEnd();
        // The flag goes out only when set, so a reader leaves its own flag unset and its value at
        // whatever it held before.
        if (this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]) {
            oprot.writeFieldBegin(USE_MANUAL_APPROVAL_FIELD_DESC);
            oprot.writeBool(this.useManualApproval);
            oprot.writeFieldEnd();
        }

        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Always shows levels (as "null" when absent) and nonce, and shows the flag only when it is
     * set, e.g. "AuthParameters(levels:{a=b}, nonce:5, useManualApproval:true)".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("AuthParameters(");
        boolean first = true;
        sb.append("levels:");
        if (this.levels == null) {
            sb.append("null");
        } else {
            sb.append(this.levels);
        }

        first = false;
        if (!first) {
            sb.append(", ");
        }

        sb.append("nonce:");
        sb.append(this.nonce);
        first = false;
        if (this.isSetUseManualApproval()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("useManualApproval:");
            sb.append(this.useManualApproval);
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Holds no required-field checks; read calls it after decoding and write calls it before
     * encoding, so any future checks will run on both paths.
     */
    public void validate() throws TException {
    }
}
