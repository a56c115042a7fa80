package de.cydenor.bicult;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.trilux.bicult";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "trilux";
    public static final int VERSION_CODE = 90;
    public static final String VERSION_NAME = "3.2.6";
}
