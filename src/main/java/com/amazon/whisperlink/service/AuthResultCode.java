/*
 * Defines a closed set of authorization result codes as fixed instances with int values 0 through
 * 8. It implements Thrift's TEnum so a code can travel as an i32. findByValue maps a wire int back
 * to its constant and findByName maps a constant's name back to it, both returning null for
 * anything else.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class AuthResultCode implements TEnum, Serializable {
    public static final AuthResultCode SUCCESS = new AuthResultCode(0);
    public static final AuthResultCode USER_REJECTED = new AuthResultCode(1);
    public static final AuthResultCode REQUEST_TIMEOUT = new AuthResultCode(2);
    public static final AuthResultCode NOT_AUTHORIZED = new AuthResultCode(3);
    public static final AuthResultCode NO_AUTHORIZATION_RECORD = new AuthResultCode(4);
    public static final AuthResultCode INVALID_AUTHORIZATION_RECORD = new AuthResultCode(5);
    public static final AuthResultCode INVALID_NONCE = new AuthResultCode(6);
    public static final AuthResultCode UNKNOWN_FAILURE = new AuthResultCode(7);
    public static final AuthResultCode UNKNOWN_DEVICE = new AuthResultCode(8);
    private final int value;

    /**
     * Private, so the nine constants below are the only instances the constructor can produce.
     */
    private AuthResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Maps a wire value to its constant, e.g. 6 returns INVALID_NONCE; any value outside 0 to 8,
     * such as -1 or 9, returns null, which callers such as AuthResult.read treat as an absent
     * result.
     */
    public static AuthResultCode findByValue(int value) {
        switch(value) {
            case 0:
                return SUCCESS;
            case 1:
                return USER_REJECTED;
            case 2:
                return REQUEST_TIMEOUT;
            case 3:
                return NOT_AUTHORIZED;
            case 4:
                return NO_AUTHORIZATION_RECORD;
            case 5:
                return INVALID_AUTHORIZATION_RECORD;
            case 6:
                return INVALID_NONCE;
            case 7:
                return UNKNOWN_FAILURE;
            case 8:
                return UNKNOWN_DEVICE;
            default:
                return null;
        }
    }

    /**
     * Needs an exact, case-sensitive match with a constant's name, so "success" returns null; a
     * null name also returns null, because equals against null is false.
     */
    public static AuthResultCode findByName(String name) {
        return "SUCCESS".equals(name) ? SUCCESS : ("USER_REJECTED".equals(name) ? USER_REJECTED : ("REQUEST_TIMEOUT".equals(name) ? REQUEST_TIMEOUT : ("NOT_AUTHORIZED".equals(name) ? NOT_AUTHORIZED : ("NO_AUTHORIZATION_RECORD".equals(name) ? NO_AUTHORIZATION_RECORD : ("INVALID_AUTHORIZATION_RECORD".equals(name) ? INVALID_AUTHORIZATION_RECORD : ("INVALID_NONCE".equals(name) ? INVALID_NONCE : ("UNKNOWN_FAILURE".equals(name) ? UNKNOWN_FAILURE : ("UNKNOWN_DEVICE".equals(name) ? UNKNOWN_DEVICE : null))))))));
    }
}
