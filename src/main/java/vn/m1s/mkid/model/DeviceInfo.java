/*
 * Holds a tracked device's profile parsed from a server JSON object, mapping imei, phoneNumber,
 * intervalConnect and avatarLinkPath onto differently named fields.
 */
package vn.m1s.mkid.model;

import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

public class DeviceInfo {

	private String deviceImei;
	private String deviceName;
	private String devicePhone;
	private int deviceInterval;
	/**
	 * Filled from mkidVersion, the last key read, so it is among the fields left unchanged when an
	 * earlier read throws.
	 */
	private int mkidVersion;
	private String avatar;
	private int verifyStatusSIM;

	public void parseResponse(JSONObject obj) {
		try {
			deviceImei = JsonUtil.getString(obj, "imei");
			deviceName = JsonUtil.getString(obj, "deviceName");
			devicePhone = JsonUtil.getString(obj, "phoneNumber");
			// obj.getInt throws when intervalConnect is missing or not a number. The catch then
			// logs it, and avatar, verifyStatusSIM and mkidVersion keep their earlier values,
			// while the three fields above are already set.
			deviceInterval = obj.getInt("intervalConnect");
			avatar = JsonUtil.getString(obj, "avatarLinkPath");	
			verifyStatusSIM = JsonUtil.getInt(obj, "verifyStatusSIM");
			mkidVersion = JsonUtil.getInt(obj, "mkidVersion");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getDeviceImei() {
		return deviceImei;
	}

	public void setDeviceImei(String deviceImei) {
		this.deviceImei = deviceImei;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDevicePhone() {
		return devicePhone;
	}

	public void setDevicePhone(String devicePhone) {
		this.devicePhone = devicePhone;
	}

	public int getDeviceInterval() {
		return deviceInterval;
	}

	public void setDeviceInterval(int deviceInterval) {
		this.deviceInterval = deviceInterval;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getVerifyStatusSIM() {
		return verifyStatusSIM;
	}

	public void setVerifyStatusSIM(int verifyStatusSIM) {
		this.verifyStatusSIM = verifyStatusSIM;
	}

	public int getMkidVersion() {
		return mkidVersion;
	}

	public void setMkidVersion(int mkidVersion) {
		this.mkidVersion = mkidVersion;
	}

}
