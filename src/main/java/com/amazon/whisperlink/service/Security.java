package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
 * Security requirements of a service, as bits sent as i32 on the wire.
 */
public class Security implements TEnum, Serializable {
    /**
     * Each value is its own bit (1, 2, 4, 8), so requirements OR into one i32; for example, 1 | 4
     * gives 5.
     */
    public static final Security EXTERNAL_ENCRYPTION = new Security(1);
    public static final Security SERVICE_ENCRYPTION = new Security(2);
    public static final Security VERIFIED = new Security(4);
    public static final Security AMAZON_SIGNED = new Security(8);
    private final int value;

    private Security(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
