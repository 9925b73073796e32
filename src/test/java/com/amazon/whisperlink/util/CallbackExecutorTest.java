/*
 * Tests that CallbackExecutor runs a given call against each registered DeviceCallback it can
 * reach. `servedCallback` starts a Thrift AuthService server on a free local port that always
 * answers with a fixed level, and wraps a device routed to it. `run` executes a callback that
 * calls `authorize` and records `currentHighLevel`. It waits for the expected number of calls and
 * returns the levels sorted, so the order in which threads finish does not matter.
 */
package com.amazon.whisperlink.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Route;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackExecutorTest {
    /**
     * A device whose "inet" route reaches a server that answers with the given level.
     */
    private static DeviceCallback servedCallback(final int level) throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back when building the
        // route.
        final TServerSocket server = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        server.listen();
        Thread serving = new Thread(() -> {
            try {
                // Handles one connection fully before accepting the next; the loop ends only when
                // `accept` or `process` throws, and that exception is swallowed.
                while (true) {
                    TProtocol protocol = new TBinaryProtocol(server.accept());
                    new AuthService.Processor<AuthService.Iface>(
                            (from, to) -> new AuthResult(AuthResultCode.SUCCESS, level)).process(protocol, protocol);
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread, so the JVM can exit while it is still blocked in `accept`.
        serving.setDaemon(true);
        serving.start();
        Route route = new Route();
        route.setIpv4("127.0.0.1");
        route.setUnsecurePort(server.getServerSocket().getLocalPort());
        Device device = new Device();
        // Distinct uuids keep the callbacks apart, so each can be removed on its own.
        device.uuid = "device-" + level;
        device.putToRoutes("inet", route);
        return new DeviceCallback(device);
    }

    private static List<Integer> run(CallbackExecutor executor, int expected) throws Exception {
        // Synchronized because callbacks append from executor threads.
        final List<Integer> levels = Collections.synchronizedList(new ArrayList<Integer>());
        // Counts only the callbacks expected to run; a device with no route is not counted.
        final CountDownLatch done = new CountDownLatch(expected);
        executor.executeCallbacks(client -> {
            levels.add(((AuthService.Client) client).authorize(new Device(), new Description()).currentHighLevel);
            // Each callback stays busy for a while, as a remote one does.
            Thread.sleep(300);
            done.countDown();
        }, new AuthService.Client.Factory(), "binary");
        // Fails the test if the expected calls do not finish within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Gives any extra, unexpected callback time to add its level, so a surplus shows up in the
        // comparison.
        Thread.sleep(200);
        Collections.sort(levels);
        return levels;
    }

    @Test
    public void callsEachReachableCallback() throws Exception {
        CallbackExecutor executor = new CallbackExecutor();
        DeviceCallback first = servedCallback(100);
        DeviceCallback second = servedCallback(1000);
        Device routeless = new Device();
        routeless.uuid = "routeless";
        executor.addCallback(first);
        // This device has no routes, so it cannot be reached: the run expects 2 calls, and no
        // third level appears.
        executor.addCallback(new DeviceCallback(routeless));
        executor.addCallback(second);
        assertEquals(java.util.Arrays.asList(100, 1000), run(executor, 2));

        // After removal only the level-100 server should be called, so the expected count drops to
        // 1.
        executor.removeCallback(second);
        assertEquals(java.util.Arrays.asList(100), run(executor, 1));
    }

    @Test
    public void callbacksBeyondTheFreeThreadsStillRun() throws Exception {
        CallbackExecutor executor = new CallbackExecutor();
        // Four callbacks, each kept busy 300 ms; all four levels must still return within the
        // timeout.
        for (int level : new int[] {0, 100, 1000, 1337}) {
            executor.addCallback(servedCallback(level));
        }
        assertEquals(java.util.Arrays.asList(0, 100, 1000, 1337), run(executor, 4));
    }
}
