/*
 * Holds one tracked device's latest position report parsed from a server JSON object: coordinates,
 * time, battery level, flags, tracking type and a nested safe-zone setup.
 */
package vn.m1s.mkid.model;

import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

public class DeviceGps {

	private String imei;
	/**
	 * Not read by parseResponse; only setAddress fills it.
	 */
	private String address;
	private String deviceName;
	private String currentTime;
	private double currentLat;
	private double currentLon;

	private boolean foundData;
	private boolean gps;
	private int bat;

	private boolean overUpdate;

	private DeviceSafeZone deviceSafeZone;

	private int trackingType;
	
	/**
	 * Fields are read in order inside one try, so an exception part way through leaves the later
	 * fields with their previous values and only logs the error.
	 */
	public void parseResponse(JSONObject obj) {
		try {
			imei = JsonUtil.getString(obj, "imei");
			deviceName = JsonUtil.getString(obj, "deviceName");
			currentTime = JsonUtil.getString(obj, "currentTime");
			currentLat = JsonUtil.getDouble(obj, "currentLat");
			currentLon = JsonUtil.getDouble(obj, "currentLon");
			foundData = JsonUtil.getBoolean(obj, "foundData");
			gps = JsonUtil.getBoolean(obj, "gps");
			overUpdate = JsonUtil.getBoolean(obj, "overUpdate");
			bat = JsonUtil.getInt(obj, "bat");

			// Always replaced with a fresh object, which stays empty when the key is missing or
			// JSON null. getDeviceSafeZone is therefore non-null after any parse that reaches this
			// line, unlike DeviceHistory, which leaves it null.
			deviceSafeZone = new DeviceSafeZone();
			if (!obj.isNull("deviceSafeZone")) {
				// getJSONObject throws if the value is not an object, which also skips
				// trackingType below.
				JSONObject szone = obj.getJSONObject("deviceSafeZone");
				deviceSafeZone.parseResponse(szone);
			}
			
			trackingType = JsonUtil.getInt(obj, "trackingType");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public double getCurrentLat() {
		return currentLat;
	}

	public void setCurrentLat(double currentLat) {
		this.currentLat = currentLat;
	}

	public double getCurrentLon() {
		return currentLon;
	}

	public void setCurrentLon(double currentLon) {
		this.currentLon = currentLon;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public boolean isFoundData() {
		return foundData;
	}

	public void setFoundData(boolean foundData) {
		this.foundData = foundData;
	}

	public boolean isGps() {
		return gps;
	}

	public void setGps(boolean gps) {
		this.gps = gps;
	}

	public int getBat() {
		return bat;
	}

	public void setBat(int bat) {
		this.bat = bat;
	}

	public boolean isOverUpdate() {
		return overUpdate;
	}

	public void setOverUpdate(boolean overUpdate) {
		this.overUpdate = overUpdate;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public DeviceSafeZone getDeviceSafeZone() {
		return deviceSafeZone;
	}

	public void setDeviceSafeZone(DeviceSafeZone deviceSafeZone) {
		this.deviceSafeZone = deviceSafeZone;
	}

	public int getTrackingType() {
		return trackingType;
	}

	public void setTrackingType(int trackingType) {
		this.trackingType = trackingType;
	}
	
}
