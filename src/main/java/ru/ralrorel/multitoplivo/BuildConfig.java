package ru.ralrorel.multitoplivo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "withoutLogsProductionServerPlayTargetKitKat";
    public static final String PROVIDER_AUTHORITY = "ru.ralrorel.multitoplivo.provider";
    public static final boolean SHOW_LOGS = false;
    public static final boolean USE_TEST_SERVER = false;
    public static final int VERSION_CODE = 431;
    public static final String VERSION_NAME = "3.8a";
    public static final String APPLICATION_ID = "ru.ralrorel.multitoplivo";
    @Deprecated
    public static final String PACKAGE_NAME = "ru.ralrorel.multitoplivo";
    public static final String FLAVOR_device = "play";
    public static final String FLAVOR_targetVersion = "targetKitKat";
    public static final String FLAVOR_logs = "withoutLogs";
    public static final String FLAVOR_server = "productionServer";
}
