package tech.torvarix.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.mobileapp";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.0.0";
    public static final int VERSION_CODE = 1;
    public static final String TORVARIX_BASE_URL = System.getProperty("torvarix.baseUrl", "");
}
