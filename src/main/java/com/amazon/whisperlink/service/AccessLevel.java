package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * The lowest level of trust a service accepts, as bits sent as i32 on the wire.
 */
public class AccessLevel implements TEnum, Serializable {
    /**
     * One bit per level (1, 2, 4, 8), so levels can be OR-ed into one int, e.g. GUEST | HOUSEHOLD
     * = 6.
     */
    public static final AccessLevel ALL = new AccessLevel(1);
    public static final AccessLevel GUEST = new AccessLevel(2);
    public static final AccessLevel HOUSEHOLD = new AccessLevel(4);
    public static final AccessLevel ACCOUNT = new AccessLevel(8);
    private final int value;

    private AccessLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
