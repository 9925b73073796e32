/*
 * Describes a service the platform serves itself: its implementing object, a Thrift processor for
 * it, and its description.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.service.Description;

import org.apache.thrift.TProcessor;

/**
 * A service the platform itself serves.
 */
public abstract class DefaultSystemService {
    public abstract Object getProcessorImpl();

    public abstract TProcessor createProcessor();

    public abstract Description getSystemServiceDescription();
}
