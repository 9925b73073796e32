/*
 * Integration test that pairs this device with a second platform instance, PlatformHost, running
 * in a child JVM and spoken to through its standard input and output. startHost starts the
 * process; a daemon thread puts each output line into the answers queue, and answer waits for the
 * first line with a given prefix, dropping any others it reads. The test builds the peer Device
 * from the host's DEVICE line, starts the local CoreService and then gets tokens in three stages,
 * checking the level recorded at both ends: no shared proof gives 0, a manual approval gives 100,
 * and a shared account name gives 1337. stop shuts both sides down after each test.
 */
package com.amazon.whisperlink.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.amazon.whisperlink.internal.AuthDaemonExternalService;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.stubs.SettingsAccountInfoProvider;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Pairs this device with a second one, the PlatformHost in a second JVM, over 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private Process host;
    private PrintWriter commands;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
    private ServiceController<CoreService> controller;

    private String startHost() throws Exception {
        // Surefire's class path property is used when it is set, otherwise this JVM's class path,
        // so the child loads the same classes.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child runs with this JVM's java binary and the same temp directory.
        ProcessBuilder builder = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath,
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"),
                PlatformHost.class.getName());
        // The child's error output goes to host.log in the temp directory, so only its answer
        // lines reach the queue.
        builder.redirectError(new File(System.getProperty("java.io.tmpdir"), "host.log"));
        host = builder.start();
        // Auto-flush sends each command to the child as soon as it is printed.
        commands = new PrintWriter(host.getOutputStream(), true);
        // The reader stops at the end of the child's output; an exception adds an "EXIT" line,
        // which matches none of the prefixes the test waits for.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream()))) {
                String line;
                while ((line = out.readLine()) != null) {
                    answers.add(line);
                }
            } catch (Exception e) {
                answers.add("EXIT " + e);
            }
        });
        // As a daemon, the reader cannot keep the test JVM alive after the tests end.
        reader.setDaemon(true);
        reader.start();
        // The long wait covers the child starting Robolectric and the platform before it prints
        // "DEVICE uuid port routes"; the prefix is stripped from the returned text.
        return answer("DEVICE ", 180);
    }

    private String answer(String prefix, int seconds) throws InterruptedException {
        // Lines without the prefix are thrown away for good, so an answer that arrives before the
        // one being waited for is lost. Each poll waits only the time left, and once the deadline
        // passes fail throws, so the return after it is never reached.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            String line = answers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        fail("No answer " + prefix + " from the second device");
        return null;
    }

    private String ask(String command, String prefix) throws InterruptedException {
        commands.println(command);
        return answer(prefix, 30);
    }

    @After
    public void stop() throws Exception {
        // "stop" makes the host leave its loop and destroy its service; if it has not exited after
        // 30 seconds it is killed.
        if (host != null) {
            commands.println("stop");
            if (!host.waitFor(30, TimeUnit.SECONDS)) {
                host.destroyForcibly();
            }
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void pairsAtTheLevelTheProofsReach() throws Exception {
        // The first field is the host's uuid and the second its secure port; the routes text after
        // them is not used.
        String[] device = startHost().split(" ");
        Device peer = new Device();
        peer.uuid = device[0];
        Route route = new Route();
        // The peer is reached over loopback at the host's secure port.
        route.setIpv4("127.0.0.1");
        route.setSecurePort(Integer.parseInt(device[1]));
        peer.putToRoutes("inet", route);

        controller = Robolectric.buildService(CoreService.class).create();
        AuthenticationData auth = controller.get().getAuthenticationData();
        // This uuid is what the host records for the requesting device.
        String self = WhisperLinkUtil.getLocalDeviceUUID();
        String sid = AuthDaemonExternalService.SERVICE_DESCRIPTION.sid;

        // Nothing shared: both ends keep a record at level 0, and the peer accepts the token.
        AuthToken token = auth.getTokenForDevice(AuthDaemonExternalService.SERVICE_DESCRIPTION, peer, false, null);
        assertEquals(Integer.valueOf(0), auth.getCurrentLevels().get(peer.uuid));
        // The host prints its level map with Map.toString, so with one record it reads
        // "{uuid=level}".
        assertEquals("{" + self + "=0}", ask("levels", "LEVELS "));
        assertEquals(AuthResultCode.SUCCESS.getValue() + " 0",
                ask("check " + token.hashedSecret + " " + token.nonce + " " + sid + " " + self + " 5", "CHECK "));

        // Manual approval: the request waits for the user, and once accepted the guest level is reached.
        auth.revokeToken(peer.uuid);
        try {
            auth.getTokenForDevice(AuthDaemonExternalService.SERVICE_DESCRIPTION, peer, true, null);
            fail("paired before the request was accepted");
        } catch (AuthorizationException expected) {
        }
        // The host prints the boolean result of acceptRequest for this device's uuid.
        assertEquals("true", ask("accept " + self, "ACCEPTED "));
        assertNotNull(auth.getTokenForDevice(AuthDaemonExternalService.SERVICE_DESCRIPTION, peer, false, null));
        assertEquals(Integer.valueOf(100), auth.getCurrentLevels().get(peer.uuid));

        // The same account name on both: household and account proofs reach 1337.
        ask("account family", "ACCOUNT ");
        RuntimeEnvironment.getApplication().getSharedPreferences(WhisperLinkUtil.SETTINGS, Context.MODE_PRIVATE)
                .edit().putString(SettingsAccountInfoProvider.ACCOUNT_KEY, "family").commit();
        // Revoking again makes the new pairing take the shared account into account.
        auth.revokeToken(peer.uuid);
        auth.getTokenForDevice(AuthDaemonExternalService.SERVICE_DESCRIPTION, peer, false, null);
        assertEquals(Integer.valueOf(1337), auth.getCurrentLevels().get(peer.uuid));
        assertEquals("{" + self + "=1337}", ask("levels", "LEVELS "));
    }
}
