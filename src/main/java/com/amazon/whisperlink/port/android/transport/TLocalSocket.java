/*
 * Wraps an Android local (Unix domain) socket as a Thrift stream transport. A client instance is
 * built unconnected and gets its streams only when open() connects to the service name. An
 * instance built around an accepted socket is set up at once. read and write retry a blocking call
 * that failed with "Try again", with the retry limit taken from the timeout. close() flushes and
 * then releases the streams and the socket. It also clears the open flag, and read uses that flag
 * to tell a closed socket from one that was never opened.
 */
package com.amazon.whisperlink.port.android.transport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Socket implementation of the alternate transport, using unix domain sockets.
 */
public class TLocalSocket extends TIOStreamTransport {
    /** The socket that we're wrapping. */
    protected LocalSocket socket_;
    /**
     * Retry limit for "Try again" failures, derived as timeout / DEFAULT_TIMEOUT_BLOCK; 0 means
     * retry without limit.
     */
    protected int numReads;
    protected String service;
    protected boolean isClient;
    /**
     * Volatile because close() may run on a different thread than a blocked read or write.
     */
    private volatile boolean open;

    private static final int SEND_BUFFER_SIZE = 65536;
    private static final int RECEIVE_BUFFER_SIZE = 65536;
    private static final String TAG = "TLocalSocket";

    /** Socket timeout of a single blocking call, in milliseconds */
    public static final int DEFAULT_TIMEOUT_BLOCK = 500;

    /**
     * Creates a new unconnected socket that will connect to the given service.
     * 
     * @param service
     *            Name of the service
     * @param timeout
     *            Time out after retrying on EAGAIN.
     */
    public TLocalSocket(String service, int timeout)
            throws TTransportException {
        this(service, new LocalSocket(), timeout, true);
    }

    /**
     * Constructor that takes an already created socket.
     * 
     * @param socket
     *            Already created socket object
     * @param timeout
     *            Time out after retrying on EAGAIN.
     * @param service
     *            The service identifier
     * @throws TTransportException
     *             if there is an error setting up the streams
     */
    public TLocalSocket(String service, LocalSocket socket, int timeout)
            throws TTransportException {
        this(service, socket, timeout, false);
    }

    public TLocalSocket(String service, LocalSocket socket, int timeout,
            boolean client) throws TTransportException {
        socket_ = socket;
        // Integer division: a timeout of 2000 ms gives 4 retries, while 0 or anything under 500
        // gives 0, which read and write treat as unlimited.
        numReads = timeout / DEFAULT_TIMEOUT_BLOCK;
        this.service = service;
        this.isClient = client;
        // An accepted socket is already connected, so its streams are set up here; a client socket
        // stays closed until open() is called.
        if (!client) {
            init();
            open = true;
        } else {
            open = false;
        }
    }

    private void init() throws TTransportException {
        try {
            // Each blocking read returns after 500 ms, so the retry count in read times this block
            // roughly bounds the total wait.
            socket_.setSoTimeout(DEFAULT_TIMEOUT_BLOCK);
            socket_.setSendBufferSize(SEND_BUFFER_SIZE);
            socket_.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
        } catch (IOException sx) {
            // A failed option change is only logged; the socket still works with its defaults.
            Log.warning(TAG, "Could not configure socket.", sx);
        }

        try {
            inputStream_ = socket_.getInputStream();
            outputStream_ = socket_.getOutputStream();
        } catch (IOException iox) {
            // Without streams the transport is unusable, so the socket is released before the
            // failure is reported.
            close();
            throw new TTransportException(TTransportException.NOT_OPEN, iox);
        }
    }

    /**
     * Checks whether the socket is connected.
     */
    @Override
    public boolean isOpen() {
        return open;
    }

    /**
     * Connects the socket to the service.
     */
    @Override
    public void open() throws TTransportException {
        if (isOpen()) {
            throw new TTransportException(TTransportException.ALREADY_OPEN,
                    "Socket already connected.");
        }

        try {
            socket_.connect(new LocalSocketAddress(service));
            // Connection state comes from the socket itself, not from connect() returning
            // normally.
            open = socket_.isConnected();
            if (!open) {
                close();
                throw new TTransportException(
                        TTransportException.NOT_OPEN,
                        "Unable to connect to client socket");
            }
            // Streams are fetched only after a successful connect.
            this.init();
        } catch (IOException iox) {
            close();
            throw new TTransportException(TTransportException.NOT_OPEN, iox);
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        if (inputStream_ == null) {
            // The open flag tells a socket closed by close() (END_OF_FILE) from one never opened
            // (NOT_OPEN).
            if (isOpen() == false) {
                // The inputStream was closed
                throw new TTransportException(TTransportException.END_OF_FILE,
                        "Socket was closed already");
            }
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Cannot read from null inputStream");
        }

        int n = 0;

        /* If timeout is set to 0, retry indefinitely on EAGAIN */
        while (true) {
            try {
                // On success n holds the byte count; after a thrown read it keeps its old value
                // and serves as the retry counter below.
                n = inputStream_.read(buf, off, len);

                if (n < 0) {
                    throw new TTransportException(TTransportException.END_OF_FILE);
                }
                break;
            } catch (IOException iox) {
                // With numReads 4, failures with n at 0 through 3 retry and the fifth "Try again"
                // throws, so up to five attempts. Any other message ends the read at once.
                if ((numReads == 0 || n++ < numReads)
                        && iox.getMessage().trim().equals("Try again")) {
                    continue;
                }
                Log.debug(TAG, "EOF reached after reading " + numReads
                        + " times.");
                throw new TTransportException(
                        TTransportException.END_OF_FILE, iox.getMessage(), iox);
            } catch (NullPointerException e) {
                Log.error(TAG, "TLocalSocket is closed, and input stream is null");
                throw new TTransportException(TTransportException.END_OF_FILE);
            }
        }

        return n;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (outputStream_ == null) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "Cannot write to null outputStream");
        }
        int n = 0;

        while (true) {
            try {
                outputStream_.write(buf, off, len);
                break;
            } catch (IOException iox) {
                // Same retry limit as read, but the message is compared without trimming, and
                // every failure is reported as NOT_OPEN rather than END_OF_FILE.
                if ((numReads != 0 && n++ >= numReads)
                        || !iox.getMessage().equals("Try again")) {
                    throw new TTransportException(
                            TTransportException.NOT_OPEN, iox);
                }
            } catch (NullPointerException e) {
                Log.error(TAG,
                        "TLocalSocket is closed, and output stream is null");
                throw new TTransportException(TTransportException.NOT_OPEN);
            }
        }
    }

    /**
     * Closes the socket.
     */
    @Override
    public void close() {
        // Cleared first so a concurrent read that finds a null stream reports END_OF_FILE.
        open = false;
        try {
            // Pending output is flushed before super.close() releases the streams.
            if (outputStream_ != null)
                flush();
        } catch (TTransportException e) {
            Log.warning(TAG, "Failed to flush stream", e);
        }
        super.close();
        if (socket_ != null) {
            try {
                socket_.close();
            } catch (IOException iox) {
                Log.warning(TAG, "Could not close socket.", iox);
            }
        }
    }

    /**
     * Returns the app ID of the peer if available.
     * null in case of error or no package found.
     */
    public String getPeerAppId() {
        try {
            Context ctx = PlatformManager.getPlatformManager().getFeature(AndroidApplicationContext.class).getAndroidContext();
            PackageManager pkgMgr = ctx.getPackageManager();
            // Maps the peer's Unix user id to its packages; when several packages share that id,
            // only the first is returned.
            String[] pkgIds = pkgMgr.getPackagesForUid(socket_.getPeerCredentials().getUid());
            if (pkgIds != null && pkgIds.length > 0) {
                return pkgIds[0];
            } else {
                Log.error(TAG, "Unable to get peer package name on LocalSocket");
            }
        } catch (Exception e) {
            Log.error(TAG, "Unable to get peer credentials or name for uid on LocalSocket", e);
        }
        return null;
    }
}
