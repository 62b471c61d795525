package com.melvodor.nakamap.sdk;

/** The SDK's settings, one instance for the process. */
public final class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }
}
