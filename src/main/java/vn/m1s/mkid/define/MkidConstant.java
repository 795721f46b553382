/*
 * Holds app-wide constants: a push sender id, a platform tag, validation retry values, tracing
 * ON/OFF labels, a package version and three distinct SIM verification status codes 0, 1 and 2.
 */
package vn.m1s.mkid.define;

public class MkidConstant {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String SMARTPHONE_TYPE = "android";
    public static final int RETRY_VALIDATE_SECOND = 60;
    public static final int RETRY_VALIDATE_INTERVAL = 10;
    public static final String MAP_TRACING_LBS_OFF = "OFF";
    public static final String MAP_TRACING_LBS_ON = "ON";

    public static final int MKID_PACKAGE_VERSION = 3;

    public static final int MKID_STATUS_NOT_VERIFY = 0;
    public static final int MKID_STATUS_VERIFY = 1;
    public static final int MKID_STATUS_SIM_CHANGE = 2;
}
