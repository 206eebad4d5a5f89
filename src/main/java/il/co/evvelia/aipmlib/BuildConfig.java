package il.co.evvelia.aipmlib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    // Fields from default config.
    public static final boolean DEBUG = Boolean.parseBoolean("true");  // GENERATED
    public static final String BUILD_TYPE = "debug";   // GENERATED
    public static final String LIBRARY_PACKAGE_NAME = "il.co.evvelia.aipmlib";   // GENERATED
}
