/*
 * Holds the four values of a Thrift-style struct (a string-to-string map, a 64-bit value and two
 * strings) and moves them to and from a TProtocol by numeric field id. write emits the fields in
 * id order and then a stop marker, and read loops over incoming fields until that marker, filling
 * the ones it recognizes and skipping the rest. The object fields count as present when non-null.
 * The primitive cnonce keeps its presence in a one-slot boolean vector, which the setters, clear,
 * read and the copy constructor keep in step. equals, hashCode and compareTo all walk the fields
 * in the same id order.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class ReturnAuthParameters implements Serializable {
    /**
     * Wire descriptors giving the name, type tag and id (1 to 4) that write uses; read matches on
     * the same ids and types in its switch, so the two must change together or round trips break.
     */
    private static final TField LEVELS_FIELD_DESC = new TField("levels", TType.MAP, (short) 1);
    private static final TField CNONCE_FIELD_DESC = new TField("cnonce", TType.I64, (short) 2);
    private static final TField SECRET_FIELD_DESC = new TField("secret", TType.STRING, (short) 3);
    private static final TField FINGERPRINT_FIELD_DESC = new TField("fingerprint", TType.STRING, (short) 4);
    /**
     * Slot of cnonce's presence flag in __isset_vector; a long can't be null, so its presence is
     * tracked here, and the vector has exactly this one slot.
     */
    private static final int __CNONCE_ISSET_ID = 0;
    private boolean[] __isset_vector = new boolean[1];
    public Map<String, String> levels;
    public long cnonce;
    public String secret;
    public String fingerprint;

    public ReturnAuthParameters() {
    }

    /**
     * Copies the presence flags, builds a fresh HashMap with the same entries, and shares the
     * cnonce and string references. Because the map is new, putToLevels on the copy leaves the
     * source's map alone. A null source throws NullPointerException on the first line.
     */
    public ReturnAuthParameters(ReturnAuthParameters other) {
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.levels != null) {
            Map<String, String> __this__levels = new HashMap<>();
            for (Map.Entry<String, String> other_element : other.levels.entrySet()) {
                String other_element_key = other_element.getKey();
                String other_element_value = other_element.getValue();
                __this__levels.put(other_element_key, other_element_value);
            }
            this.levels = __this__levels;
        }
        this.cnonce = other.cnonce;
        if (other.secret != null) {
            this.secret = other.secret;
        }
        if (other.fingerprint != null) {
            this.fingerprint = other.fingerprint;
        }
    }

    /**
     * The map is kept by reference, so later changes to the caller's map show up here; cnonce is
     * marked present whatever its value, zero included.
     */
    public ReturnAuthParameters(Map<String, String> levels, long cnonce, String secret, String fingerprint) {
        this();
        this.levels = levels;
        this.cnonce = cnonce;
        setCnonceIsSet(true);
        this.secret = secret;
        this.fingerprint = fingerprint;
    }

    public ReturnAuthParameters deepCopy() {
        return new ReturnAuthParameters(this);
    }

    /**
     * Returns every field to the no-argument state: null references, and cnonce zero and flagged
     * absent.
     */
    public void clear() {
        this.levels = null;
        setCnonceIsSet(false);
        this.cnonce = 0;
        this.secret = null;
        this.fingerprint = null;
    }

    public int getLevelsSize() {
        return this.levels == null ? 0 : this.levels.size();
    }

    /**
     * Creates the map on first use, so adding works even while levels is null; an existing key is
     * overwritten per Map.put.
     */
    public void putToLevels(String key, String val) {
        if (this.levels == null) {
            this.levels = new HashMap<>();
        }
        this.levels.put(key, val);
    }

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
     * Passing true does nothing, because presence of levels just means non-null; only false clears
     * it. The same holds for setSecretIsSet and setFingerprintIsSet.
     */
    public void setLevelsIsSet(boolean value) {
        if (!value) {
            this.levels = null;
        }
    }

    public long getCnonce() {
        return this.cnonce;
    }

    public void setCnonce(long cnonce) {
        this.cnonce = cnonce;
        setCnonceIsSet(true);
    }

    /**
     * Only the flag is cleared; the stored value stays, and getCnonce, equals, hashCode and write
     * still use it.
     */
    public void unsetCnonce() {
        this.__isset_vector[__CNONCE_ISSET_ID] = false;
    }

    public boolean isSetCnonce() {
        return this.__isset_vector[__CNONCE_ISSET_ID];
    }

    public void setCnonceIsSet(boolean value) {
        this.__isset_vector[__CNONCE_ISSET_ID] = value;
    }

    public String getSecret() {
        return this.secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void unsetSecret() {
        this.secret = null;
    }

    public boolean isSetSecret() {
        return this.secret != null;
    }

    public void setSecretIsSet(boolean value) {
        if (!value) {
            this.secret = null;
        }
    }

    public String getFingerprint() {
        return this.fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void unsetFingerprint() {
        this.fingerprint = null;
    }

    public boolean isSetFingerprint() {
        return this.fingerprint != null;
    }

    public void setFingerprintIsSet(boolean value) {
        if (!value) {
            this.fingerprint = null;
        }
    }

    /**
     * Delegates to the typed overload only for ReturnAuthParameters instances; null or any other
     * type gives false.
     */
    public boolean equals(Object that) {
        return that != null && (that instanceof ReturnAuthParameters) ? equals((ReturnAuthParameters) that) : false;
    }

    /**
     * Two object fields match when both are null, or both are non-null and equal. cnonce is
     * compared by value only, because its presence is taken as always true here. For example, two
     * instances with cnonce 0, one flagged set and one not, are equal.
     */
    public boolean equals(ReturnAuthParameters that) {
        if (that == null) {
            return false;
        }
        boolean this_present_levels = this.levels != null;
        boolean that_present_levels = that.levels != null;
        if (!((!this_present_levels && !that_present_levels) || (this_present_levels && that_present_levels && this.levels.equals(that.levels)))) {
            return false;
        }
        boolean this_present_cnonce = true;
        boolean that_present_cnonce = true;
        if (!((!this_present_cnonce && !that_present_cnonce) || (this_present_cnonce && that_present_cnonce && this.cnonce == that.cnonce))) {
            return false;
        }
        boolean this_present_secret = this.secret != null;
        boolean that_present_secret = that.secret != null;
        if ((!this_present_secret && !that_present_secret) || (this_present_secret && that_present_secret && this.secret.equals(that.secret))) {
            boolean this_present_fingerprint = this.fingerprint != null;
            boolean that_present_fingerprint = that.fingerprint != null;
            return (!this_present_fingerprint && !that_present_fingerprint) || (this_present_fingerprint && that_present_fingerprint && this.fingerprint.equals(that.fingerprint));
        }
        return false;
    }

    /**
     * Mirrors equals: each object field adds a presence bit and then its value if present, and
     * cnonce adds a constant true plus its value, so equal instances hash alike.
     */
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_levels = this.levels != null;
        builder.append(present_levels);
        if (present_levels) {
            builder.append(this.levels);
        }
        builder.append(true);
        builder.append(this.cnonce);
        boolean present_secret = this.secret != null;
        builder.append(present_secret);
        if (present_secret) {
            builder.append(this.secret);
        }
        boolean present_fingerprint = this.fingerprint != null;
        builder.append(present_fingerprint);
        if (present_fingerprint) {
            builder.append(this.fingerprint);
        }
        return builder.toHashCode();
    }

    /**
     * Orders by class name when the classes differ. Otherwise it compares levels, cnonce, secret
     * and fingerprint in turn, presence before value, returning at the first difference. Unlike
     * equals, the cnonce values are compared only when both flags are set. A null argument throws
     * NullPointerException.
     */
    public int compareTo(Object otherObject) {
        if (!getClass().equals(otherObject.getClass())) {
            return getClass().getName().compareTo(otherObject.getClass().getName());
        }
        int lastComparison;
        ReturnAuthParameters other = (ReturnAuthParameters) otherObject;
        lastComparison = TBaseHelper.compareTo(isSetLevels(), other.isSetLevels());
        if (lastComparison == 0) {
            if (isSetLevels()) {
                lastComparison = TBaseHelper.compareTo(this.levels, other.levels);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            lastComparison = TBaseHelper.compareTo(isSetCnonce(), other.isSetCnonce());
            if (lastComparison == 0) {
                if (isSetCnonce()) {
                    lastComparison = TBaseHelper.compareTo(this.cnonce, other.cnonce);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }
                lastComparison = TBaseHelper.compareTo(isSetSecret(), other.isSetSecret());
                if (lastComparison == 0) {
                    if (isSetSecret()) {
                        lastComparison = TBaseHelper.compareTo(this.secret, other.secret);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }
                    lastComparison = TBaseHelper.compareTo(isSetFingerprint(), other.isSetFingerprint());
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                    if (isSetFingerprint()) {
                        lastComparison = TBaseHelper.compareTo(this.fingerprint, other.fingerprint);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }
                    return 0;
                }
                return lastComparison;
            }
            return lastComparison;
        }
        return lastComparison;
    }

    /**
     * Nothing is cleared first, so any field absent from the stream keeps the value the object
     * already had.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            // validate runs only on this normal exit; a protocol exception partway through leaves
            // the fields read so far assigned.
            if (field.type == TType.STOP) {
                iprot.readStructEnd();
                validate();
                return;
            }
            // An unknown id, or a known id arriving with an unexpected type, is skipped whole so
            // the reader stays aligned on the next field header.
            switch (field.id) {
                case 1:
                    if (field.type == TType.MAP) {
                        TMap _map17 = iprot.readMapBegin();
                        // A new map replaces any earlier levels. Sizing it at twice the declared
                        // count keeps it under the load threshold: 6 entries ask for 12, which
                        // rounds to 16 buckets with a threshold of 12, so no rehash happens. A key
                        // repeated in the stream keeps its later value.
                        this.levels = new HashMap<>(_map17.size * 2);
                        for (int _i18 = 0; _i18 < _map17.size; _i18++) {
                            String _key19 = iprot.readString();
                            String _val20 = iprot.readString();
                            this.levels.put(_key19, _val20);
                        }
                        iprot.readMapEnd();
                        break;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    break;
                case 2:
                    if (field.type == TType.I64) {
                        this.cnonce = iprot.readI64();
                        // Receiving the value marks cnonce present, the same as setCnonce.
                        setCnonceIsSet(true);
                        break;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    break;
                case 3:
                    if (field.type == TType.STRING) {
                        this.secret = iprot.readString();
                        break;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    break;
                case 4:
                    if (field.type == TType.STRING) {
                        this.fingerprint = iprot.readString();
                        break;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
    }

    /**
     * Null levels, secret or fingerprint are left out. cnonce is always written, even when flagged
     * unset, so a reader will mark it set. The closing field stop is what read's loop waits for.
     */
    public void write(TProtocol oprot) throws TException {
        validate();
        oprot.writeStructBegin(new TStruct("ReturnAuthParameters"));
        if (this.levels != null) {
            oprot.writeFieldBegin(LEVELS_FIELD_DESC);
            // The header announces the entry count before the keys and values alternate, so the
            // map must not change while it is being written.
            oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, this.levels.size()));
            for (Map.Entry<String, String> _iter21 : this.levels.entrySet()) {
                oprot.writeString(_iter21.getKey());
                oprot.writeString(_iter21.getValue());
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(CNONCE_FIELD_DESC);
        oprot.writeI64(this.cnonce);
        oprot.writeFieldEnd();
        if (this.secret != null) {
            oprot.writeFieldBegin(SECRET_FIELD_DESC);
            oprot.writeString(this.secret);
            oprot.writeFieldEnd();
        }
        if (this.fingerprint != null) {
            oprot.writeFieldBegin(FINGERPRINT_FIELD_DESC);
            oprot.writeString(this.fingerprint);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * first is reset to false before every check, so a separator always comes before the later
     * fields. A fresh instance prints ReturnAuthParameters(levels:null, cnonce:0, secret:null,
     * fingerprint:null), and secret is printed as is.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("ReturnAuthParameters(");
        sb.append("levels:");
        if (this.levels == null) {
            sb.append("null");
        } else {
            sb.append(this.levels);
        }
        boolean first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("cnonce:");
        sb.append(this.cnonce);
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("secret:");
        if (this.secret == null) {
            sb.append("null");
        } else {
            sb.append(this.secret);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("fingerprint:");
        if (this.fingerprint == null) {
            sb.append("null");
        } else {
            sb.append(this.fingerprint);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Called by read after the stop marker and by write before any output; it checks nothing, so
     * no field is required.
     */
    public void validate() throws TException {
    }
}
