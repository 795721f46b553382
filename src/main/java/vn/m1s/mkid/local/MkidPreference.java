/*
 * Stores app settings and cached data in the default SharedPreferences: the user profile, login
 * cookie, device and push ids, last location, a cached GPS array, UI switches, per-feature limits,
 * language, last chosen device, an SMS syntax list and per-phone verify-code times. Every save
 * opens an editor and calls commit, which writes synchronously before returning. Every getter
 * supplies a fallback when its key is absent, and these differ: null, empty string, "[]", false, 0
 * or fixed limits. The class keeps no state besides the preferences handle, so instances made from
 * the same application see the same data.
 */
package vn.m1s.mkid.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.define.MkidConstant;
import vn.m1s.mkid.model.SyntaxSms;
import vn.m1s.mkid.model.UserInfo;

public class MkidPreference {
    private SharedPreferences sharedPreferences;

    public MkidPreference(Context context) {
        // The default preferences file is shared with any other code of the app that calls
        // getDefaultSharedPreferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    }

    /**
     * All ten fields go into one editor and one commit. A null string value removes that key, so a
     * later getUserInfo reads null for it.
     */
    public void saveUserInfo(UserInfo userInfo) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("USER_ID", userInfo.getUserId());
        editor.putString("FULL_NAME", userInfo.getFullName());
        editor.putString("EMAIL", userInfo.getEmail());
        editor.putString("PASSWORD", userInfo.getPassword());
        editor.putString("AVATAR", userInfo.getAvatar());
        editor.putString("PHONE", userInfo.getPhone());
        editor.putBoolean("MOBILE_VALIDATE", userInfo.isMobileValidate());
        editor.putBoolean("EMAIL_VALIDATE", userInfo.isEmailValidate());
        editor.putBoolean("UNSUBSCRIBE", userInfo.isUnsubscribe());
        editor.putInt("SEND_AUTHEN_TIME", userInfo.getSendAuthenTime());
        editor.commit();
    }

    /**
     * Always returns a new UserInfo, never null. When nothing was saved, the strings are null, the
     * flags false and the send time 0, so the caller cannot tell "never saved" from the result
     * being null.
     */
    public UserInfo getUserInfo() {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(sharedPreferences.getString("USER_ID", null));
        userInfo.setFullName(sharedPreferences.getString("FULL_NAME", null));
        userInfo.setEmail(sharedPreferences.getString("EMAIL", null));
        userInfo.setPassword(sharedPreferences.getString("PASSWORD", null));
        userInfo.setAvatar(sharedPreferences.getString("AVATAR", null));
        userInfo.setPhone(sharedPreferences.getString("PHONE", null));
        userInfo.setMobileValidate(sharedPreferences.getBoolean("MOBILE_VALIDATE", false));
        userInfo.setEmailValidate(sharedPreferences.getBoolean("EMAIL_VALIDATE", false));
        userInfo.setUnsubscribe(sharedPreferences.getBoolean("UNSUBSCRIBE", false));
        userInfo.setSendAuthenTime(sharedPreferences.getInt("SEND_AUTHEN_TIME", 0));
        return userInfo;
    }

    public void saveLoginCookie(String playSession) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("AUTH_TOKEN", playSession);
        editor.commit();
    }

    public String getLoginCookie() {
        // Defaults to the empty string, unlike the device id and push token, which default to
        // null.
        return sharedPreferences.getString("AUTH_TOKEN", "");
    }

    public String getDeviceId() {
        return sharedPreferences.getString("DEVICE_ID", null);
    }

    public void saveDeviceId(String deviceId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("DEVICE_ID", deviceId);
        editor.commit();
    }

    public String getPushToken() {
        return sharedPreferences.getString("PUSH_TOKEN", null);
    }

    public void savePushToken(String pushToken) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PUSH_TOKEN", pushToken);
        editor.commit();
    }

    /**
     * Coordinates are stored as text and parsed back with Double.valueOf. Missing keys give "0",
     * so an unsaved location reads as latitude 0, longitude 0. Text that is not a number throws
     * NumberFormatException.
     */
    public Location getLocation() {
        Location location = new Location("Me");
        location.setLatitude(Double.valueOf(sharedPreferences.getString("LAT", "0")));
        location.setLongitude(Double.valueOf(sharedPreferences.getString("LNG", "0")));
        return location;

    }

    public void saveLocation(Location location) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Concatenating with "" turns the double into its decimal text, e.g. 21.0285 becomes
        // "21.0285", which getLocation parses back.
        editor.putString("LAT", location.getLatitude() + "");
        editor.putString("LNG", location.getLongitude() + "");
        editor.commit();
    }

    public void saveAllDeviceGps(JSONArray arr) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ALL_DEVICE_GPS", arr.toString());
        editor.commit();
    }

    /**
     * A missing key reads as "[]" and gives an empty array. Unparsable text is caught and also
     * gives an empty array, so the result is never null.
     */
    public JSONArray getAllDeviceGps() {
        JSONArray array;
        try {
            String arr = sharedPreferences.getString("ALL_DEVICE_GPS", "[]");
            array = new JSONArray(arr);
        } catch (Exception e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;
    }

    public void saveSafeZoneAction(boolean isShow) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SWITCH_SAFE_ZONE", isShow);
        editor.commit();
    }

    public boolean getSafeZoneAction() {
        return sharedPreferences.getBoolean("SWITCH_SAFE_ZONE", false);
    }

    public void savePlayBackAction(boolean isPlayBack) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SWITCH_PLAY_BACK", isPlayBack);
        editor.commit();
    }

    public boolean getPlayBackAction() {
        return sharedPreferences.getBoolean("SWITCH_PLAY_BACK", false);
    }

    public void saveMaxCalendar(int maxCalendar) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("MAX_CALENDAR", maxCalendar);
        editor.commit();
    }

    public void saveMaxContact(int maxContact) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("MAX_CONTACT", maxContact);
        editor.commit();
    }

    public void saveMaxSafeZone(int maxSafezone) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("MAX_SAFEZONE", maxSafezone);
        editor.commit();
    }

    /**
     * Writes the three limits in one commit instead of the three separate commits made by the
     * single setters above.
     */
    public void saveMaxConfig(int maxCalendar, int maxContact, int maxSafezone) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("MAX_CALENDAR", maxCalendar);
        editor.putInt("MAX_CONTACT", maxContact);
        editor.putInt("MAX_SAFEZONE", maxSafezone);
        editor.commit();
    }

    /**
     * 20, 9 and 10 are the limits used when none has been saved.
     */
    public int getMaxCalendar() {
        return sharedPreferences.getInt("MAX_CALENDAR", 20);
    }

    public int getMaxContact() {
        return sharedPreferences.getInt("MAX_CONTACT", 9);
    }

    public int getMaxSafezone() {
        return sharedPreferences.getInt("MAX_SAFEZONE", 10);
    }

    public void saveLanguage(String lang) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("LANGUAGE", lang);
        editor.commit();
    }

    /**
     * Only "en" selects English. Any other stored value, or the "vi" default when nothing is
     * saved, gives the Vietnamese locale vi_VN.
     */
    public Locale loadLanguage() {
        String currentLanguage = sharedPreferences.getString("LANGUAGE", "vi");

        if (currentLanguage.equals("en")) {
            return Locale.ENGLISH;
        } else {
            return new Locale("vi", "VN");
        }

    }


    public void storeLastSelectDeviceImei(String imei) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("LAST_DEVICE_IMEI", imei);
        editor.commit();
    }

    public String restoreLastSelectDeviceImei() {
        return sharedPreferences.getString("LAST_DEVICE_IMEI", null);
    }

    public void storeLastTrackingLbs(String trackingLbs) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("LAST_TRACKING_LBS", trackingLbs);
        editor.commit();
    }


    public boolean restoreShowRightMenu() {
        return sharedPreferences.getBoolean("LAST_SHOW_MENU", false);
    }

    public void storeShowRightMenu(boolean isShow) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("LAST_SHOW_MENU", isShow);
        editor.commit();
    }

    /**
     * Falls back to MkidConstant.MAP_TRACING_LBS_ON when nothing has been stored.
     */
    public String restoreLastTrackingLbs() {
        return sharedPreferences.getString("LAST_TRACKING_LBS", MkidConstant.MAP_TRACING_LBS_ON);
    }

    public void storeSyntaxSms(String obj) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("SYNTAX_SMS", obj);
        editor.commit();
    }

    /**
     * The stored string must be a JSON array of objects. Any exception while reading it, including
     * one bad element, makes the whole result null rather than a partial list, so callers must
     * handle null.
     */
    public List<SyntaxSms> loadSyntaxSms() {
        List<SyntaxSms> list;
        try {
            String arr = sharedPreferences.getString("SYNTAX_SMS", null);
            JSONArray arrObj = new JSONArray(arr);
            list = new ArrayList<>();
            for (int i = 0; i < arrObj.length(); i++) {
                JSONObject obj = arrObj.getJSONObject(i);
                SyntaxSms syntaxSms = new SyntaxSms();
                // Each element fills a fresh SyntaxSms through its own parseResponse, and the list
                // keeps the stored order.
                syntaxSms.parseResponse(obj);
                list.add(syntaxSms);

            }

        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }


    /**
     * The phone number string itself is the key, giving one entry per number. The result is 0 when
     * no time has been stored for that number.
     */
    public long loadSendVerifyCodeAtByPhone(String phoneNumber) {
        return sharedPreferences.getLong(phoneNumber, 0);
    }

    /**
     * The caller chooses the time unit. It is stored unchanged as a long and read back by
     * loadSendVerifyCodeAtByPhone.
     */
    public void saveSendVerifyCodeAtByPhone(String phoneNumber, long currentTime) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(phoneNumber, currentTime);
        editor.commit();
    }

}
