// Stand-in for the Aliyun phone-number auth SDK's FeatureManager: the process-wide feature
// switches set by name.
package com.mobile.auth.gatewayauth.manager;

import java.util.concurrent.ConcurrentHashMap;

public final class FeatureManager {
    private static final FeatureManager INSTANCE = new FeatureManager();

    private final ConcurrentHashMap<String, String> features = new ConcurrentHashMap<>();

    private FeatureManager() {}

    public static FeatureManager getInstance() {
        return INSTANCE;
    }

    public void put(String name, String value) {
        features.put(name, value);
    }
}
