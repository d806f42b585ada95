/*
 * Holds integer resource identifiers for strings so other code can refer to them by name. Most are
 * set inline. Eight are blank finals assigned once in the static initializer, so they are not
 * compile-time constants and get their values when the class is initialized.
 */
package app.login;

/**
 * String resource IDs.
 */
public final class StringIds {
    public static final int getforminfo_new = 2131820751;

    /**
     * Blank final: Java requires exactly one assignment, which the static block below provides.
     */
    public static final int login_svc_authorizeduser_msg;

    public static final int password_check_loginpassword_msg;
    public static final int password_change_success;
    public static final int password_check_rules_msg;
    public static final int password_notmatch_msg;
    public static final int password_no_respond_msg;
    public static final int login_svc_wrong_pw_msg;
    public static final int login_svc_blocked_device_msg;


    public static final int password_temp_message = 2131820906;
    public static final int password_temp_message_title = 2131820907;
    public static final int app_name = 2131820589;


    public static final int gps_network_not_enabled = 2131820759;
    public static final int open_location_settings = 2131820850;
    public static final int Cancel = 2131820544;
    public static final int status_bar_notification_info_overflow = 2131820978;
    public static final int beacon_message1 = 2131820599;

    static {
        login_svc_authorizeduser_msg = 2131820781;
        login_svc_blocked_device_msg = 2131820782;
        login_svc_wrong_pw_msg = 2131820783;
        password_change_success = 2131820898;
        password_check_loginpassword_msg = 2131820899;
        password_check_rules_msg = 2131820900;
        password_no_respond_msg = 2131820904;
        password_notmatch_msg = 2131820905;
    }
}
