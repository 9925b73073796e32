/*
 * Base class for launching an application: the constructor copies the four values out of a
 * DialApplicationDescriptionParameters into final fields, and subclasses use them when they start
 * or stop the application.
 */
package com.amazon.whisperlink.platform;

import android.content.Context;

/**
 * An application that DIAL can start and stop.
 */
public abstract class AbstractDialApplicationDescription {
    protected final String targetPackage;
    protected final String startAction;
    protected final String stopAction;
    protected final Context baseContext;

    public AbstractDialApplicationDescription(DialApplicationDescriptionParameters parameters) {
        this.targetPackage = parameters.targetPackage;
        this.startAction = parameters.startAction;
        this.stopAction = parameters.stopAction;
        this.baseContext = parameters.context;
    }

    public abstract void startService();

    public abstract void startService(String param);

    public abstract void sendStopAction();
}
