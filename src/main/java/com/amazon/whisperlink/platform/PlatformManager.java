package com.amazon.whisperlink.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running platform and the feature objects registered with it, looked up by their type.
 */
public abstract class PlatformManager {
    /**
     * Volatile so a manager set on one thread is seen by others; it is null until a subclass sets
     * it.
     */
    protected static volatile PlatformManager platformManager;

    private final Map<Class<?>, Object> features = new ConcurrentHashMap<Class<?>, Object>();

    public static PlatformManager getPlatformManager() {
        return platformManager;
    }

    /**
     * One feature per type: adding again replaces it. ConcurrentHashMap rejects null, so a null
     * feature throws NullPointerException.
     */
    public <T> void addFeature(Class<T> type, T feature) {
        features.put(type, feature);
    }

    public <T> T getFeature(Class<T> type) {
        return type.cast(features.get(type));
    }

    public boolean isFeatureSupported(Class<?> type) {
        return features.containsKey(type);
    }
}
