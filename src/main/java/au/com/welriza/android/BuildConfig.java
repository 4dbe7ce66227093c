package au.com.welriza.android;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "au.com.welriza.android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "4.8.23";
    public static final int VERSION_CODE = 184;
}
