package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TTransportManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransport;

@Deprecated
public class CallbackExecutor {
    public static final int MAX_WORKING_THREADS = 3;
    public static final int MIN_WORKING_THREADS = 1;
    private static final String TAG = "CallbackExecutor";
    private final ArrayList<DeviceCallback> callbacks;
    private final ThreadPoolExecutor executor;

    // Hook for subclasses to wrap the transport used to reach a callback.
    protected TTransport wrapTransport(TTransport serviceTransport) {
        return serviceTransport;
    }

    public CallbackExecutor() {
        // One core thread, at most three, idle extras dropped after 60 seconds.
        this(MIN_WORKING_THREADS, MAX_WORKING_THREADS);
    }

    public CallbackExecutor(int minWorkingThreads, int maxWorkingThreads) {
        SynchronousQueue<Runnable> executorQueue = new SynchronousQueue<>();
        // A SynchronousQueue holds no tasks, so once maxWorkingThreads threads are busy, further
        // callbacks run on the calling thread instead of being rejected.
        this.executor = new ThreadPoolExecutor(minWorkingThreads, maxWorkingThreads, 60, TimeUnit.SECONDS, executorQueue,
                new ThreadPoolExecutor.CallerRunsPolicy());
        this.callbacks = new ArrayList<>();
    }

    public void addCallback(DeviceCallback callback) {
        synchronized (this.callbacks) {
            this.callbacks.add(callback);
        }
    }

    public void removeCallback(DeviceCallback callback) {
        synchronized (this.callbacks) {
            this.callbacks.remove(callback);
        }
    }

    public void executeCallbacks(final CallbackExecutorHandler handler, final TServiceClientFactory<?> factory, final String protocol) {
        // The lock covers only submission; callbacks run later on pool threads (on this thread
        // only while all of those are busy), so one added or removed meanwhile may or may not be
        // invoked.
        synchronized (this.callbacks) {
            Iterator<DeviceCallback> it = this.callbacks.iterator();
            while (it.hasNext()) {
                final DeviceCallback cb = it.next();
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        TTransport transport = null;
                        try {
                            // Each callback is opened on a pool thread; a port of -1 is passed to
                            // the transport manager, and a null result is logged rather than
                            // thrown.
                            transport = wrapTransport(TTransportManager.getTransportManager().getTransport(cb, -1, protocol));
                            if (transport == null) {
                                Log.error(TAG, "DeviceCallback transport not found: " + WhisperLinkUtil.printDeviceCallback(cb));
                            } else {
                                TServiceClient client = factory.getClient(WhisperLinkUtil.convertStringToProtocol(protocol, transport));
                                // The transport is opened only after the client is built and
                                // closed on success and on every failure path.
                                transport.open();
                                handler.executeConnection(client);
                                transport.close();
                            }
                        } catch (Exception e) {
                            Log.error(TAG, "Fail to execute callback", e);
                            if (transport != null) {
                                transport.close();
                            }
                        } catch (Throwable th) {
                            if (transport != null) {
                                transport.close();
                            }
                            throw th;
                        }
                    }
                });
            }
        }
    }
}
