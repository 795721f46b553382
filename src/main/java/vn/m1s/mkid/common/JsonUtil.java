/*
 * Reads typed values from an org.json JSONObject without throwing: each getter wraps the lookup in
 * a try, prints any exception's stack trace and returns a fixed default (empty string, 0, false or
 * a new empty array), so callers can't tell a failed read from a stored default.
 */
package vn.m1s.mkid.common;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
    public static String getString(JSONObject jObj, String jName) {
        String val = "";
        try {
            // isNull is true for a missing key or an explicit JSON null, and both give "" with no
            // stack trace; present values are trimmed.
            if (jObj.isNull(jName) == false) val = jObj.getString(jName).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static double getDouble(JSONObject jObj, String jName) {
        double val = 0;
        try {
            val = jObj.getDouble(jName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static int getInt(JSONObject jObj, String jName) {
        int val = 0;
        try {
            // The has check returns 0 quietly for a missing key; a present but non-numeric value
            // still throws and is logged.
            if (jObj.has(jName)) val = jObj.getInt(jName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static long getLong(JSONObject jObj, String jName) {
        long val = 0;
        try {
            val = jObj.getLong(jName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static boolean getBoolean(JSONObject jObj, String jName) {
        boolean val = false;
        try {
            val = jObj.getBoolean(jName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static JSONArray getJSONArray(JSONObject object, String key) {
        JSONArray jArray = new JSONArray();
        try {
            jArray = object.getJSONArray(key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jArray;
    }
}
