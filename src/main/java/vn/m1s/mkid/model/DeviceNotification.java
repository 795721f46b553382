package vn.m1s.mkid.model;

import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

/**
 * One safe-zone alert of a device: type 0 is shown as entering a zone, any other as leaving it.
 * createdDate is in milliseconds since the epoch.
 */
public class DeviceNotification {

	private int type;
	private long createdDate;
	private double lat;
	private double lon;
	private String imei;

	public void parseResponse(JSONObject obj) {
		try {
			type = JsonUtil.getInt(obj, "type");
			createdDate = JsonUtil.getLong(obj, "createdDate");
			lat = JsonUtil.getDouble(obj, "lat");
			lon = JsonUtil.getDouble(obj, "lon");
			imei = JsonUtil.getString(obj, "imei");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getType() {
		return type;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getImei() {
		return imei;
	}

}
