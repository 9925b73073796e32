package com.amazon.whisperlink.port.android.transport;

import android.annotation.TargetApi;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Thrift transport over a Wi-Fi Direct connection.
 *
 * 1. open(): connects to the peer (or reuses an existing connection), waits
 * for the target ip address and opens a TCP socket to it.
 * 2. read(), write(): read or write through the socket.
 * 3. close(): close the socket and remove the Wi-Fi Direct group.
 */
@TargetApi(14)
public class TWFDSocket extends TTransport {
    private static final String TAG = "TWFDSocket";

    private static final int CONNECT_TIMEOUT = 20000; // 20 sec
    protected TSocket socket;

    private int port;
    private TWFDSocketFactory.ConnListener connectionListener;
    private String macAddress = null;
    private TWFDSocketFactory factory;

    private final int connectTimeout;

    private int readTimeout;

    private WifiDirectConnectionManager mManager;

    public TWFDSocket() throws TTransportException {
        connectTimeout = 0;
    }

    public TWFDSocket(String macAddress, int port,
            TWFDSocketFactory factory, int connectTimeout, int readTimeout) throws TTransportException {
        this.port = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.macAddress = macAddress;
        this.factory = factory;
        this.mManager = factory.getCommunicationManager();
    }

    /**
     * set read timeout
     *
     * @param readTimeout
     */
    public void setReadTimeout(int readTimeout) {
        // Applies only to a socket that already exists.
        if (socket != null) {
            socket.setTimeout(readTimeout);
        }
    }

    @Override
    public boolean isOpen() {
        return socket != null && socket.isOpen();
    }

    @Override
    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // The Wi-Fi Direct group is removed even when no socket was ever opened.
        tearDownSocket();
    }

    @Override
    public void open() throws TTransportException {
        // Checked before anything is registered, so a disabled radio fails fast and leaves no
        // listener behind in the factory.
        if (!mManager.isEnabled()){
            throw new TTransportException("Wifi Direct is not enabled.");
        }

        // create connectionListener
        connectionListener = new TWFDSocketFactory.ConnListener(macAddress, factory.mManager);
        // The listener must be registered before connect or requestConnectionInfo is issued,
        // because the factory's connected() callback only notifies listeners already in its list.
        factory.addConnectedListener(connectionListener);

        WifiP2pManager manager;
        Channel c;
        // The channel and manager are read as a pair under the manager's lock, but the requests
        // themselves are made outside it.
        synchronized (mManager) {
            c = mManager.getChannel();
            manager = mManager.getManager();
        }

        // use connectionListener to connect
        if (mManager.isConnected()) {
            // currently connected
            Log.debug(TAG, "is connected already");
            // calling requestConnectionInfo will trigger onConnectionInfoAvailable in connectionListener
            manager.requestConnectionInfo(c, connectionListener);
        } else {
            Log.debug(TAG, "not conencted, need to make a connection");
            WifiP2pConfig config = WifiDirectConnectionManager.getConfig(macAddress);
            // calling connect will trigger onSuccess or onFailure in connectionListener
            manager.connect(c, config, connectionListener);
        }

        // wait until the listener reports a connection
        synchronized (connectionListener) {
            // A failure also wakes the waiter, with the flag still false, so the wait ends on the
            // first wake-up and lasts at most CONNECT_TIMEOUT (20000 ms).
            if (!connectionListener.isConnected()) {
                try {
                    connectionListener.wait(CONNECT_TIMEOUT);
                } catch (InterruptedException e) {
                    Log.error(TAG, "Interrupted waiting for connect", e);
                }
            }
        }

        if (!connectionListener.isConnected()) {
            throw new TTransportException(
                    "Failed to connect to remote Wifi Direct device!");
        }

        String targetIpAddr = connectionListener.getTargetIpAddr();
        Log.debug(TAG, "target Ip address to connect to=" + targetIpAddr);

        // A null or empty address leaves socket null, so open() returns without error, isOpen() is
        // false, read() returns -1 and write/flush do nothing.
        if(!StringUtil.isEmpty(targetIpAddr)) {
            socket = new TSocket(targetIpAddr, port, connectTimeout);
        }

        if (socket != null) {
            socket.open();
            // The 0.6.1 socket takes one timeout, used to connect; reads then use readTimeout.
            setReadTimeout(readTimeout);
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        if (socket != null) {
            return socket.read(buf, off, len);
        }
        // -1 signals that no socket is open.
        return -1;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        if (socket != null) {
            socket.write(buf, off, len);
        }
    }

    @Override
    public void flush() throws TTransportException {
        if (socket != null) {
            socket.flush();
        }
    }

    protected void tearDownSocket() {
        WifiP2pManager manager;
        Channel c;
        synchronized (mManager) {
            c = mManager.getChannel();
            manager = mManager.getManager();
        }
        manager.removeGroup(c, new ActionListener() {
            @Override
            public void onSuccess() {
                Log.debug(TAG, "removing group success");

            }

            @Override
            public void onFailure(int reason) {
                Log.debug(TAG, "removing group failed");

            }
        });

        // removeGroup completes asynchronously and its result is only logged; the listener is
        // deregistered without waiting for it.
        if (connectionListener != null) {
            factory.removeConnectedListener(connectionListener);
        }

    }

}
