package jp.dorterel.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "jp.dorterel.app";
    public static final String BUILD_TYPE = "exhibitionDistribution";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 39;
    public static final String VERSION_NAME = "0.8.11-exhibition-distribution";
    public static final boolean LOW_SPEC_BUILD = false;
    public static final boolean EXHIBITION_DEMO = true;
    public static final long EXHIBITION_EXPIRY_MILLIS = 1797865200000L;
}
