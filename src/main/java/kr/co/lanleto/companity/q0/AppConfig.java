package kr.co.lanleto.companity.q0;

/**
 * Process-wide static settings. LEVEL_COLOR_COUNT is 6; the other fields keep Java defaults of false
 * or null.
 */
public final class AppConfig {

    public static boolean relockRequired;
    public static boolean signedIn;
    public static boolean timeoutCancelled;
    public static String uploadedPhotoPath;
    public static String uploadedBackgroundPath;
    public static boolean pgmSettingBlocked;

    public static final int LEVEL_COLOR_COUNT;

    static {
        LEVEL_COLOR_COUNT = 6;
    }
}
