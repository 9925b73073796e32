/*
 * Child-process side of PairingTest. main runs serve as a JUnit test so that the Robolectric
 * runner provides the Android environment, and the exit code reports whether it passed. serve
 * starts CoreService, prints a DEVICE line, then reads one command per line from standard input,
 * splits it on spaces and dispatches on the first word, printing a line that begins with the
 * matching answer prefix. Unknown commands get no answer. On "stop" or the end of input the
 * service is destroyed.
 */
package com.amazon.whisperlink.core.android;

import android.content.Context;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.stubs.SettingsAccountInfoProvider;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the platform under Robolectric, its host, and serves until "stop" or the end of standard
 * input. It prints "DEVICE uuid securePort routes", then answers commands, one a line:
 * "levels", "account NAME", "accept UUID", "check HASH NONCE SID UUID VERSION".
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformHost {
    public static void main(String[] args) {
        // Running through JUnitCore gives serve the Robolectric environment; exit code 0 means the
        // test passed and 1 that it failed.
        System.exit(JUnitCore.runClasses(PlatformHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serve() throws Exception {
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
        AuthenticationData auth = controller.get().getAuthenticationData();
        Device self = WhisperLinkUtil.getLocalDevice(true);
        // The port printed is the platform server's port, which PairingTest uses as the secure
        // port; the routes are printed after it.
        System.out.println("DEVICE " + self.uuid + " "
                + PlatformCoreManager.getPlatformManager().getServer().getPort() + " " + self.getRoutes());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The loop also ends when the parent closes the pipe or dies, since readLine then returns
        // null.
        while ((line = in.readLine()) != null && !line.equals("stop")) {
            String[] command = line.split(" ");
            if (command[0].equals("levels")) {
                System.out.println("LEVELS " + auth.getCurrentLevels());
            } else if (command[0].equals("account")) {
                // The account name goes into this JVM's own settings under the same key the parent
                // uses.
                RuntimeEnvironment.getApplication().getSharedPreferences(WhisperLinkUtil.SETTINGS,
                        Context.MODE_PRIVATE).edit().putString(SettingsAccountInfoProvider.ACCOUNT_KEY,
                        command[1]).commit();
                System.out.println("ACCOUNT " + command[1]);
            } else if (command[0].equals("accept")) {
                // The guest feature is cast to the Android implementation to reach acceptRequest,
                // whose boolean result is printed.
                System.out.println("ACCEPTED " + ((AndroidGuestAccountInfoProvider) PlatformCoreManager
                        .getPlatformManager().getFeature(GuestAccountInfoProvider.class))
                        .acceptRequest(command[1]));
            } else if (command[0].equals("check")) {
                // The fields are the hash, the nonce as a long, the sid, the uuid and the version
                // as an int; a malformed number throws, which ends the test with exit code 1.
                AuthResult result = auth.checkToken(new AuthToken(command[1],
                        Long.parseLong(command[2])), command[3], command[4], Integer.parseInt(command[5]));
                System.out.println("CHECK " + result.result.getValue() + " " + result.currentHighLevel);
            }
        }
        controller.destroy();
    }
}
