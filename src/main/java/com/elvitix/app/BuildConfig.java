package com.elvitix.app;

/**
 * 编译期常量。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elvitix.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.2";
    public static final int VERSION_CODE = 7;
    public static final String BASE_URL = "https://app.example";
}
