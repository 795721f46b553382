/*
 * Defines string keys as constants so every place that stores or passes a value uses the same
 * spelling. Each value repeats its constant's name, and the keys fall into two groups: user and
 * app state such as login, limits and last selections, then the EXTRA_ group.
 */
package vn.m1s.mkid.define;

public class PrefConstant {
    /**
     * Changing one of these strings makes any value already stored under the old string
     * unreachable, so the text must stay fixed even if the constant itself is renamed.
     */
    public static final String USER_ID = "USER_ID";
    public static final String AUTH_TOKEN = "AUTH_TOKEN";
    public static final String EMAIL = "EMAIL";
    public static final String PASSWORD = "PASSWORD";
    public static final String FULL_NAME = "FULL_NAME";
    public static final String AVATAR = "AVATAR";
    public static final String PHONE = "PHONE";
    public static final String MOBILE_VALIDATE = "MOBILE_VALIDATE";
    public static final String EMAIL_VALIDATE = "EMAIL_VALIDATE";
    public static final String UNSUBSCRIBE = "UNSUBSCRIBE";
    public static final String SEND_AUTHEN_TIME = "SEND_AUTHEN_TIME";
    public static final String LAT = "LAT";
    public static final String LNG = "LNG";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String MAX_CONTACT = "MAX_CONTACT";
    public static final String MAX_CALENDAR = "MAX_CALENDAR";
    public static final String MAX_SAFEZONE = "MAX_SAFEZONE";
    public static final String SWITCH_SAFE_ZONE = "SWITCH_SAFE_ZONE";
    public static final String SWITCH_PLAY_BACK = "SWITCH_PLAY_BACK";
    public static final String SYNTAX_SMS = "SYNTAX_SMS";
    public static final String LAST_TRACKING_LBS = "LAST_TRACKING_LBS";
    public static final String PUSH_TOKEN = "PUSH_TOKEN";
    public static final String LANGUAGE = "LANGUAGE";
    public static final String ALL_DEVICE_GPS = "ALL_DEVICE_GPS";
    public static final String LAST_DEVICE_IMEI = "LAST_DEVICE_IMEI";
    public static final String LAST_SHOW_MENU = "LAST_SHOW_MENU";

    /**
     * All values across both groups are distinct; a new key must not reuse an existing string, or
     * two entries placed in one container would overwrite each other.
     */
    public static final String EXTRA_LINK = "EXTRA_LINK";
    public static final String EXTRA_TOKEN = "EXTRA_TOKEN";
    public static final String EXTRA_HEADER = "EXTRA_HEADER";
    public static final String EXTRA_AVATAR = "EXTRA_AVATAR";
    public static final String EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
    public static final String EXTRA_PHONE = "EXTRA_PHONE";
    public static final String EXTRA_INTERVAL = "EXTRA_INTERVAL";
    public static final String EXTRA_SAFEZONE = "EXTRA_SAFEZONE";
    public static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    public static final String EXTRA_EMPTY_DEVICE = "EXTRA_EMPTY_DEVICE";
    public static final String EXTRA_IMEI = "EXTRA_IMEI";
    public static final String EXTRA_REGISTER_ID = "EXTRA_REGISTER_ID";
    public static final String EXTRA_AUTHEN_CODE = "EXTRA_AUTHEN_CODE";
    public static final String EXTRA_MKID_VALIDATED = "EXTRA_MKID_VALIDATED";
    public static final String EXTRA_MKID_CHANGE_SIM = "EXTRA_MKID_CHANGE_SIM";
    public static final String EXTRA_MKID_PROTOCOL_VERSION = "EXTRA_MKID_PROTOCOL_VERSION";
}
