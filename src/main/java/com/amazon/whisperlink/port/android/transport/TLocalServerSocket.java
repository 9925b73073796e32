package com.amazon.whisperlink.port.android.transport;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.amazon.whisperlink.util.Log;

import java.io.IOException;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Server socket implementation of the alternate transport, using unix domain
 * sockets.
 */
public class TLocalServerSocket extends TServerTransport {
    private static final String TAG = "TLocalServerSocket";

    private LocalServerSocket serverSocket_ = null;

    /**
     * Passed to every accepted TLocalSocket as its read and write retry timeout.
     */
    private int clientTimeout_ = 0;

    /**
     * Creates a local server socket using the given service
     * 
     * @param service
     *            The identifier for the server socket.
     * @param clientTimeout
     *            The socket timeout
     * @throws TTransportException
     *             in case of unrecoverable error
     */
    public TLocalServerSocket(String service, int clientTimeout)
            throws TTransportException {
        Log.debug(TAG, "creating server socket");

        if (service == null) {
            throw new NullPointerException("service name cannot be null.");
        }
        clientTimeout_ = clientTimeout;
        try {
            serverSocket_ = new LocalServerSocket(service);
        } catch (IOException ioe) {
            serverSocket_ = null;
            ioe.printStackTrace();
            throw new TTransportException("Could not create ServerSocket on '"
                    + service + "'.");
        }
    }

    /**
     * Nothing to do in this implementation
     */
    @Override
    public void listen() throws TTransportException {
    }

    /**
     * Close the server socket This is called to interrupt the listening thread
     */
    @Override
    public void close() {
        if (serverSocket_ != null) {
            try {
                // In case we are listening on a separate thread, we need to
                // interrupt it, so that serverSocket_.accept does not hang.
                LocalSocketAddress addr = serverSocket_
                        .getLocalSocketAddress();
                // Connecting to our own address wakes an accept() blocked on another thread. That
                // wake-up connection is then dropped by acceptImpl.
                LocalSocket ls = new LocalSocket();
                ls.connect(addr);
                ls.close();
                if (serverSocket_ != null)
                    serverSocket_.close();
                else {
                    Log.error(TAG, "Server socket interrupted, server socket is null");
                }
            } catch (IOException iox) {
                Log.error(TAG, "Could not close server socket.", iox);
            } finally {
                // Cleared on every path, so a second close does nothing and acceptImpl then throws
                // NOT_OPEN.
                serverSocket_ = null;
            }
        }
    }

    /**
     * Interrupt the listening thread. This call is equivalent to the close.
     */
    @Override
    public void interrupt() {
        this.close();
    }

    /**
     * Waits for a client connection and wraps it in a new TLocalSocket.
     * Returns null if the server socket was closed in the meantime.
     */
    @Override
    protected TLocalSocket acceptImpl() throws TTransportException {
        if (serverSocket_ == null) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "No underlying server socket.");
        }
        try {
            LocalSocket result = serverSocket_.accept();
            // A null here means close ran while accept was blocked. The returned socket is then
            // close's own wake-up connection and is not wrapped.
            return serverSocket_ == null ? null : new TLocalSocket(
                    serverSocket_.getLocalSocketAddress().getName(), result, clientTimeout_);
        } catch (IOException iox) {
            throw new TTransportException(iox);
        }
    }
}
