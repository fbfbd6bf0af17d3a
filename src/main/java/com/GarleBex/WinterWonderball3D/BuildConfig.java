package com.GarleBex.WinterWonderball3D;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.GarleBex.WinterWonderball3D";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.4";
    public static final int VERSION_CODE = 4;
}
