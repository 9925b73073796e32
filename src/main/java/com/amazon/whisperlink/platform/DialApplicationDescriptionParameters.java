package com.amazon.whisperlink.platform;

import android.content.Context;

/**
 * What a DIAL application is launched with: its package, the optional start and stop actions,
 * and the context that launches it.
 */
public class DialApplicationDescriptionParameters {
    public final String targetPackage;
    public final String startAction;
    public final String stopAction;
    public final Context context;

    /**
     * Stores the arguments as given, with no checks; a null package or context reaches the
     * description unchanged.
     */
    public DialApplicationDescriptionParameters(String targetPackage, String startAction,
            String stopAction, Context context) {
        this.targetPackage = targetPackage;
        this.startAction = startAction;
        this.stopAction = stopAction;
        this.context = context;
    }
}
