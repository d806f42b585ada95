package kr.co.lanleto.companity.q0;

/**
 * Process-wide static settings. logLevel starts at 6; the other fields keep Java defaults of false
 * or null.
 */
public final class AppConfig {

    public static boolean enabled;
    public static boolean testMode;
    public static boolean verbose;
    public static String prefix;
    public static String suffix;
    public static boolean active;

    public static int logLevel;

    static {
        String separator = "~" + System.getProperty("line.separator");
        logLevel = 6;
    }
}
