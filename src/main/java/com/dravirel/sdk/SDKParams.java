package com.dravirel.sdk;

import java.util.Properties;

/**
 * The SDK settings, read from the assets file that SySdk.loadSDKParams loads.
 */
public class SDKParams {
    private final Properties properties;

    public SDKParams(Properties properties) {
        this.properties = properties;
    }

    /**
     * The value of key, or "" when the settings have none.
     */
    public String getString(String key) {
        return properties.getProperty(key, "");
    }
}
