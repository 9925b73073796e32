/*
 * Launches a target Android package for a DIAL request and can also tell a history receiver about
 * the launch. startService builds a start intent in one of two ways: the package's default launch
 * intent, or an intent from a custom action limited to the package. It attaches any parameter,
 * starts the activity, and then broadcasts a history intent if the DialServer feature supplies a
 * history action. sendStopAction broadcasts a stop intent to the package, but only when a stop
 * action is set.
 */
package com.amazon.whisperlink.core.android.dial;

import android.content.Intent;

import com.amazon.whisperlink.core.android.feature.DialServer;
import com.amazon.whisperlink.platform.AbstractDialApplicationDescription;
import com.amazon.whisperlink.platform.DialApplicationDescriptionParameters;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

public class DialApplicationDescription extends AbstractDialApplicationDescription {
    public DialApplicationDescription(final DialApplicationDescriptionParameters parameters) {
        super(parameters);
    }

    @Override
    public void startService() {
        // Delegates with a null parameter, so neither intent gets a DIAL_PARAM extra.
        startService(null);
    }

    @Override
    public void startService(String param) {
        Intent startServiceIntent = null;
        Intent historyIntent = null;
        DialServer dialOptions = PlatformManager.getPlatformManager().getFeature(DialServer.class);
        // The history action and category come from the platform's DialServer feature, and a
        // history intent is built only when that action is non-empty.
        String histAction = dialOptions.getDialServerDetailsAction();
        String histCat = dialOptions.getDialServerDetailsCategory();

        if (startAction == null) {
            Log.info("DialApplicationDescription", "Launching " + targetPackage + " with default launch intent");
            startServiceIntent = baseContext.getPackageManager().getLaunchIntentForPackage(targetPackage);
            if (startServiceIntent == null) {
                // Not installed, or no launcher activity: nothing is started and no history sent.
                Log.error("DialApplicationDescription", "No launch intent for " + targetPackage);
                return;
            }
        } else {
            Log.info("DialApplicationDescription", "Launching " + targetPackage + " with custom action launch " + startAction);
            startServiceIntent = new Intent(startAction);
            // NEW_TASK is needed to start an activity from a non-Activity context, and setPackage
            // limits resolution of the custom action to the target package.
            startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startServiceIntent.setPackage(targetPackage);
        }

        // Null and empty parameters are both left off the start intent.
        if (!StringUtil.isEmpty(param)) {
            startServiceIntent.putExtra("com.amazon.extra.DIAL_PARAM", param);
        }

        if (!StringUtil.isEmpty(histAction)) {
            Log.info("DialApplicationDescription", "Building history intent " + histAction);
            historyIntent = new Intent(histAction);
            if (!StringUtil.isEmpty(histCat)) {
                historyIntent.addCategory(histCat);
            }
            historyIntent.putExtra("com.amazon.extra.DIAL_PACKAGE", targetPackage);
            // Unlike the start intent, the history intent gets the parameter whenever it is
            // non-null, so an empty string is still passed here.
            if (null != param) {
                historyIntent.putExtra("com.amazon.extra.DIAL_PARAM", param);
            }
        }

        // The activity is started before the history broadcast, so the broadcast goes out only if
        // startActivity returns without throwing.
        baseContext.startActivity(startServiceIntent);

        if (null != historyIntent) {
            Log.debug("DialApplicationDescription", "Broadcasting history intent " + histAction + " " + histCat);
            baseContext.sendBroadcast(historyIntent);
        }
    }

    @Override
    public void sendStopAction() {
        Intent intent;
        // When no stop action is configured, nothing is sent.
        if (null != stopAction) {
            Log.debug("DialApplicationDescription", "Broadcasting stop intent ");
            intent = new Intent(stopAction);
            intent.setPackage(targetPackage);
            baseContext.sendBroadcast(intent);
        }
    }
}
