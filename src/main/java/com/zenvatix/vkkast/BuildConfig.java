package com.zenvatix.vkkast;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
        public static final boolean DEBUG = Boolean.parseBoolean("false");
        public static final String APPLICATION_ID = "com.zenvatix.vkkast";
        public static final String BUILD_TYPE = "release";
        public static final int VERSION_CODE = 73;
        public static final String VERSION_NAME = "2.9.4";
}
