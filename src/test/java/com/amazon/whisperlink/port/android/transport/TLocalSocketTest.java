/*
 * Tests the "unx" internal channel of a created CoreService. A server transport and a client
 * transport made with the same name connect to each other. One Thrift AuthService call is served
 * on a daemon thread, and that side also reports the peer's app id. The error test covers
 * connecting to a name with no server, reading after the server side closed, and closing the
 * server while accept() blocks.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import com.amazon.whisperlink.core.android.CoreService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AuthResult;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TLocalSocketTest {
    private ServiceController<CoreService> controller;
    private TInternalCommunicationChannelFactory unx;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(CoreService.class).create();
        unx = PlatformCoreManager.getPlatformManager().getInternalChannel("unx");
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * The thread is a daemon, so an accept() that is still blocked cannot keep the test JVM alive.
     */
    private static Thread inBackground(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    public void thriftCallGoesThroughTheServiceSocket() throws Exception {
        // The name "test.auth" is what links this server to the client transport opened below.
        final TServerTransport server = unx.getServerTransport("test.auth", 5000);
        final AtomicReference<String> peerApp = new AtomicReference<String>();
        // Both ends run in this process, so the peer uid is the test's own; mapping that uid to
        // com.example.caller gives getPeerAppId a known answer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackagesForUid(Process.myUid(), "com.example.caller");
        // Any exception is stored in peerApp, so the final assertion shows the exception text
        // instead of an app id.
        inBackground(() -> {
            try {
                TLocalSocket accepted = (TLocalSocket) server.accept();
                peerApp.set(accepted.getPeerAppId());
                TProtocol protocol = new TBinaryProtocol(accepted);
                // The processor answers authorize with SUCCESS and the target's accessLevel, and
                // it serves exactly one call.
                new AuthService.Processor<AuthService.Iface>(
                        (from, to) -> new AuthResult(AuthResultCode.SUCCESS, to.accessLevel))
                        .process(protocol, protocol);
            } catch (Exception e) {
                peerApp.set(e.toString());
            }
        });
        TTransport client = unx.getTransport("test.auth", 5000);
        client.open();
        Description to = new Description();
        // The value 4 is echoed back, which shows the Description crossed the socket intact.
        to.accessLevel = 4;
        AuthResult result = new AuthService.Client.Factory().getClient(new TBinaryProtocol(client))
                .authorize(new Device(), to);
        assertEquals(new AuthResult(AuthResultCode.SUCCESS, 4), result);
        assertEquals("com.example.caller", peerApp.get());
        client.close();
        server.close();
    }

    @Test
    public void errorPaths() throws Exception {
        try {
            // No server listens on this name, so open() must fail with NOT_OPEN.
            unx.getTransport("nobody.serves", 5000).open();
            fail("connected to nobody");
        } catch (TTransportException e) {
            assertEquals(TTransportException.NOT_OPEN, e.getType());
        }

        final TServerTransport server = unx.getSecureServerTransport("test.eof", 5000);
        inBackground(() -> {
            try {
                // The server side closes at once, so the client's read below must see END_OF_FILE.
                server.accept().close();
            } catch (TTransportException ignored) {
            }
        });
        TTransport client = unx.getSecureTransport("test.eof", 5000);
        client.open();
        try {
            client.read(new byte[4], 0, 4);
            fail("read from a closed peer");
        } catch (TTransportException e) {
            assertEquals(TTransportException.END_OF_FILE, e.getType());
        }
        client.close();

        // The same server accepts again, with no client this time, so accept() blocks.
        Thread accepting = inBackground(() -> {
            try {
                server.accept();
            } catch (TTransportException ignored) {
            }
        });
        // The 200 ms pause gives the thread time to block in accept(). Closing the server must
        // then end that call within the 5 s join.
        Thread.sleep(200);
        server.close();
        accepting.join(5000);
        assertFalse(accepting.isAlive());
    }
}
