/*
 * Accepts connections on one server socket and serves each on its own daemon thread, dispatching
 * on a service id that the peer sends first. The constructor maps each system service's sid to a
 * new processor; a later service with the same sid replaces the earlier one. start runs an accept
 * loop until stop clears the running flag and closes the socket, which makes a blocked accept
 * fail. While a connection is served, its transport sits in a thread-local that service code reads
 * through getCurrentTransport.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Serves the system services on one secure server transport. A connection first names its
 * service by id; that service's processor then answers until the peer closes.
 */
public class WPServer {
    private static final String TAG = "WPServer";
    /**
     * Holds the connection only for the thread serving it; serve sets it and removes it in its
     * finally block, so any other thread reads null.
     */
    private static final ThreadLocal<TTransport> CURRENT_TRANSPORT = new ThreadLocal<TTransport>();

    private final TServerSocket serverTransport;
    private final Map<String, TProcessor> processors = new HashMap<String, TProcessor>();
    /**
     * Volatile so that the acceptor thread sees the false written by stop.
     */
    private volatile boolean running;

    public WPServer(TServerSocket serverTransport, DefaultSystemService... services) {
        this.serverTransport = serverTransport;
        for (DefaultSystemService service : services) {
            processors.put(service.getSystemServiceDescription().getSid(), service.createProcessor());
        }
    }

    /**
     * The connection of the call being served on this thread.
     */
    public static TTransport getCurrentTransport() {
        return CURRENT_TRANSPORT.get();
    }

    public int getPort() {
        return serverTransport.getServerSocket().getLocalPort();
    }

    public void start() {
        running = true;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        // The cast assumes the server socket hands out TSocket instances.
                        final TSocket socket = (TSocket) serverTransport.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Every accepted connection is tagged as the "inet" channel.
                                serve(new TWhisperLinkTransport(socket, "inet"));
                            }
                        }, TAG + "-connection");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (TTransportException e) {
                        // After stop, the closed socket makes accept fail; this check keeps that
                        // expected failure out of the error log.
                        if (running) {
                            Log.error(TAG, "Accept failed", e);
                        }
                    }
                }
            }
        }, TAG);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        running = false;
        serverTransport.close();
    }

    private void serve(TWhisperLinkTransport transport) {
        TProtocol protocol = new TBinaryProtocol(transport);
        try {
            // The first data on the connection is the sid as a binary-protocol string, which is
            // what Connection.connect writes before any call.
            String sid = protocol.readString();
            TProcessor processor = processors.get(sid);
            if (processor == null) {
                Log.error(TAG, "No service " + sid);
                return;
            }
            CURRENT_TRANSPORT.set(transport);
            // Serves call after call on the same connection until process returns false or throws;
            // a transport failure, such as the peer closing, is logged only at debug level.
            while (processor.process(protocol, protocol)) {
                Log.debug(TAG, "Served a call of " + sid);
            }
        } catch (TTransportException e) {
            Log.debug(TAG, "Connection closed: " + e.getMessage());
        } catch (TException e) {
            Log.error(TAG, "Call failed", e);
        } finally {
            // Runs on every exit path, including an unknown sid, so the thread-local is always
            // cleared and the connection is always closed.
            CURRENT_TRANSPORT.remove();
            transport.close();
        }
    }
}
