/*
 * Backs Android's local sockets under Robolectric with UNIX-domain socket channels, keyed by the
 * address name. A server instance binds a socket file. `accept` then hands each new connection to
 * the shadow of the LocalSocketImpl passed in, not to itself. A client instance connects a channel
 * to the same file. The streams read and write whichever channel an instance holds, so they only
 * work on a connected or accepted instance. `create`, `listen` and `setOption` do nothing. The
 * only state shared between instances is the static folder.
 */
package com.amazon.whisperlink.testing;

import android.net.Credentials;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Host stand-in: the SDK jar's local sockets have no native socket here, so this shadow backs
 * them with Java's UNIX-domain sockets, one socket file per name in a temp folder.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    /**
     * Shared by every instance in the process, so a server and a client using the same name
     * resolve to the same file; created once on first use.
     */
    private static Path folder;
    private SocketChannel channel;
    private ServerSocketChannel server;

    /**
     * Synchronized so two first calls racing cannot create two different folders.
     */
    private static synchronized Path path(LocalSocketAddress address) throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("unx");
        }
        // The name becomes a file directly under the folder, e.g. name "foo" gives <tmp>/unx…/foo.
        return folder.resolve(address.getName());
    }

    @Implementation
    protected void create(int type) {
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Path file = path(address);
        // Binding a UNIX socket to a path that already exists fails, so a file left by an earlier
        // server of the same name is removed first.
        Files.deleteIfExists(file);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(file));
    }

    @Implementation
    protected void listen(int backlog) {
    }

    /**
     * Blocks until a client connects, then stores the connection in the other impl's shadow; this
     * instance keeps only `server`, so `bind` must come first.
     */
    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        ((ShadowLocalSocketImpl) Shadow.extract(accepted)).channel = server.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        // Opens a blocking connection and ignores `timeout`; fails if no server has bound this
        // name.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(path(address)));
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Masks the byte so values 0x80–0xff come back as 128–255 rather than negative,
                // keeping -1 free for end of stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // On a blocking channel this returns at least one byte, or -1 at end of stream,
                // but may return fewer than `len`.
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                // A channel write may take only part of the buffer, so it loops until every byte
                // is sent.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        // A server instance holds only `server`, while a client or accepted instance holds only
        // `channel`, so either may be null.
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            server.close();
        }
    }

    @Implementation
    protected void setOption(int option, Object value) {
    }

    @Implementation
    protected Credentials getPeerCredentials() {
        // Both ends live in this one process, so the peer is reported as this process's pid and
        // uid, with gid 0.
        return new Credentials(Process.myPid(), Process.myUid(), 0);
    }
}
