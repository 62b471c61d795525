package net.pelratra.android.pirate_ja;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.pelratra.android.pirate_ja";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 263;
    public static final String VERSION_NAME = "2.6.3";
}
