package com.amazon.whisperlink.service;

import java.util.List;

import org.apache.thrift.TException;

/**
 * Registrar service: what this device knows of devices and services.
 */
public class Registrar {
    /**
     * The calls of the registrar service; each may fail with a TException from the transport or
     * the far end.
     */
    public interface Iface {
        /**
         * The known devices; a null filter selects all of them.
         */
        public List<Device> getKnownDevices(DescriptionFilter filter) throws TException;

        /**
         * The id of the app that provides a local service.
         */
        public String getAppId(String sid) throws TException;
    }
}
