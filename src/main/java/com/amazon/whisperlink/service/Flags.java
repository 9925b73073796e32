package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Service flags, as bits sent as i32 on the wire.
 */
public class Flags implements TEnum, Serializable {
    /**
     * A single bit; a service's flags are OR-ed together into one i32 on the wire.
     */
    public static final Flags REQUIRE_DEVICE_CONN_INFO = new Flags(1);
    private final int value;

    private Flags(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
