/*
 * Android service that builds the platform in onCreate and takes it down in onDestroy. onCreate
 * creates the PlatformCoreManager and registers its features and the registrar. It then adds a
 * Thrift server for the authentication service, the local and Wi-Fi Direct channels, and finally
 * starts each explorer against the registrar. onDestroy stops the explorers, the Wi-Fi Direct
 * channel and the server, then closes the record store on a worker thread for a bounded time. If
 * the server or Wi-Fi Direct cannot be created, that field stays null and onDestroy skips it.
 */
package com.amazon.whisperlink.core.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.amazon.whisperlink.core.android.explorers.AndroidMdnsExplorer;
import com.amazon.whisperlink.core.android.explorers.AndroidWifiP2pExplorer;
import com.amazon.whisperlink.core.android.feature.DialServer;
import com.amazon.whisperlink.core.platform.AuthenticationFeatures;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthDaemonExternalService;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.NonceManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.AuthDataStorageProvider;
import com.amazon.whisperlink.port.android.SecurityManagerFactory;
import com.amazon.whisperlink.port.android.feature.AndroidApplicationContext;
import com.amazon.whisperlink.port.android.transport.TLocalSocketFactory;
import com.amazon.whisperlink.port.android.transport.TWFDSocketFactory;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.stubs.SettingsAccountInfoProvider;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.TransportUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the platform when created and stops it when destroyed. The DIAL history intent comes
 * from the settings "dialDetailsAction" and "dialDetailsCategory".
 */
public class CoreService extends Service {
    private static final String TAG = "CoreService";
    /**
     * Longest wait in milliseconds for the record store to close in onDestroy.
     */
    private static final long STOP_TIMEOUT = 5000;

    private SQLiteAuthDataStorageProvider storage;
    private AuthenticationData authenticationData;
    private WPServer server;
    private TWFDSocketFactory wfd;
    /**
     * Filled in onCreate. The Wi-Fi Direct explorer is added only when the Wi-Fi Direct channel
     * starts.
     */
    private final List<Explorer> explorers = new ArrayList<Explorer>();

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        final SharedPreferences settings =
                context.getSharedPreferences(WhisperLinkUtil.SETTINGS, Context.MODE_PRIVATE);
        storage = new SQLiteAuthDataStorageProvider(context);
        final AccountInfoProvider account = new SettingsAccountInfoProvider(settings);

        // Constructing the manager makes it the static platform, so code reading features through
        // PlatformCoreManager.getPlatformManager(), such as DeviceUtil, sees the features added
        // below.
        PlatformCoreManager platform = new PlatformCoreManager();
        platform.addFeature(AuthenticationFeatures.class, new AuthenticationFeatures() {
            @Override
            public AccountInfoProvider getAccountInfoProvider() {
                return account;
            }

            @Override
            public AuthDataStorageProvider getAuthDataStorageProvider() {
                return storage;
            }
        });
        platform.addFeature(GuestAccountInfoProvider.class, new AndroidGuestAccountInfoProvider());
        platform.addFeature(AndroidApplicationContext.class, new AndroidApplicationContext() {
            @Override
            public Context getAndroidContext() {
                return context;
            }
        });
        platform.addFeature(DialServer.class, new DialServer() {
            @Override
            public String getDialServerDetailsAction() {
                return settings.getString("dialDetailsAction", null);
            }

            @Override
            public String getDialServerDetailsCategory() {
                return settings.getString("dialDetailsCategory", null);
            }
        });

        SecurityManagerFactory.getInstance().init(context);

        RegistrarService registrar = new RegistrarService();
        platform.setRegistrar(registrar);

        authenticationData = new AuthenticationData(new NonceManager());
        AuthDaemonExternalService authService = new AuthDaemonExternalService(authenticationData);
        // The authentication service is registered under this app's package name, which getAppId
        // then returns for its sid.
        registrar.addLocalService(authService.getSystemServiceDescription(), context.getPackageName());
        try {
            // Port 0 lets the system choose a free TCP port.
            server = new WPServer(TransportUtil.getTCPServerSocket(0, 0, null, null), authService);
            server.start();
            platform.setServer(server);
        } catch (Exception e) {
            Log.error(TAG, "Can't serve the system services", e);
        }

        platform.addChannel(new TLocalSocketFactory());
        try {
            wfd = new TWFDSocketFactory();
            wfd.initialize(context, null);
            wfd.start();
            platform.addChannel(wfd);
            explorers.add(new AndroidWifiP2pExplorer());
        } catch (InstantiationException e) {
            Log.warning(TAG, "No Wi-Fi Direct", e);
            wfd = null;
        }
        explorers.add(new AndroidMdnsExplorer(context));
        // The registrar serves as both the provider and the registrar. A failing explorer is
        // logged and the others still start.
        for (Explorer explorer : explorers) {
            try {
                explorer.start(registrar, registrar, null);
            } catch (Exception e) {
                Log.error(TAG, "Can't start explorer " + explorer.getExplorerIdentifier(), e);
            }
        }
    }

    @Override
    public void onDestroy() {
        for (Explorer explorer : explorers) {
            // force is true for each explorer; the mDNS explorer ignores it.
            explorer.stop(true);
        }
        if (wfd != null) {
            // With no one listening, the stopped manager stops following the P2P state too.
            wfd.getCommunicationManager().removeListener(wfd);
            wfd.stop();
        }
        if (server != null) {
            server.stop();
        }
        // Records still being written finish before the store closes.
        final CountDownLatch closed = new CountDownLatch(1);
        ThreadUtils.runInWorker(new Runnable() {
            @Override
            public void run() {
                storage.close();
                closed.countDown();
            }
        });
        try {
            // The wait ends after STOP_TIMEOUT even if close has not finished, and onDestroy
            // carries on regardless.
            closed.await(STOP_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.warning(TAG, "Interrupted closing the store");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so clients can start this service but cannot bind to it.
        return null;
    }

    public AuthenticationData getAuthenticationData() {
        return authenticationData;
    }

    public List<Explorer> getExplorers() {
        // Returns the live list, not a copy.
        return explorers;
    }
}
