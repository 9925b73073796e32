/*
 * Feature contract that hands the Android Context to platform code.
 */
package com.amazon.whisperlink.port.android.feature;

import android.content.Context;

public interface AndroidApplicationContext {
    Context getAndroidContext();
}
