/*
 * Adapts the Explorer interface to a JmdnsManager by forwarding start, stop, search and record
 * changes to it. start keeps the provider and registrar, so onNetworkConnected can restart the
 * manager with them, and a network loss stops it. It always reports itself as enabled,
 * discoverable and public.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;

import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.WhisperLinkUtil;

/**
 * Explorer for the "inet" transport over mDNS; the JmdnsManager does the work.
 */
public class AndroidMdnsExplorer implements Explorer {
    private final JmdnsManager manager;
    private DescriptionProvider provider;
    private Registrar.Iface registrar;

    public AndroidMdnsExplorer(Context context) {
        manager = new JmdnsManager(context, this);
    }

    @Override
    public synchronized void start(DescriptionProvider provider, Registrar.Iface registrar,
            ServiceUpdate serviceUpdate) {
        this.provider = provider;
        this.registrar = registrar;
        manager.start(provider, registrar, false);
    }

    @Override
    public void stop(boolean force) {
        // force is ignored; stopping is the same either way.
        manager.stop();
    }

    @Override
    public String getExplorerIdentifier() {
        return "mdns";
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        return new String[]{"inet"};
    }

    @Override
    public void makeDiscoverable() {
    }

    @Override
    public void stopDiscoverable() {
    }

    @Override
    public boolean isDiscoverable() {
        return true;
    }

    @Override
    public void search(boolean explorerOnly) {
        // explorerOnly is ignored and the manager is always asked with false.
        manager.search(false);
    }

    @Override
    public void stopSearch() {
        manager.stopSearch();
    }

    @Override
    public void addDiscoveryRecord(Description service) {
        manager.addDiscoveryRecord(service);
    }

    @Override
    public void removeDiscoveryRecord(Description service) {
        manager.removeDiscoveryRecord(service);
    }

    @Override
    public boolean isExplorerPrivate() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public synchronized void onNetworkConnected(String type) {
        // provider stays null until start runs, so a network event before start does nothing.
        if (provider != null) {
            manager.start(provider, registrar, false);
        }
    }

    @Override
    public void onNetworkDisconnected(String type) {
        manager.stop();
    }

    @Override
    public void clearDiscoveredCache() {
        manager.clearDiscoveredCache();
    }

    @Override
    public void announceDiscoveryRecords(ServiceUpdate serviceUpdate) {
        // Announces only the device manager service record and does not use the ServiceUpdate.
        manager.addDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
    }

    @Override
    public void reAnnounceDiscoveryRecords(ServiceUpdate serviceUpdate, boolean full) {
        // A re-announce, full or not, does the same as announceDiscoveryRecords.
        announceDiscoveryRecords(serviceUpdate);
    }
}
