/*
 * Holds a device's safe-zone setup parsed from a server JSON object: the imei, which notification
 * channels are on (SMS, email, app), an SMS send count, and the zones, each parsed by
 * SafeZone.parseResponse.
 */
package vn.m1s.mkid.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

public class DeviceSafeZone {

	private String imei;
	/**
	 * Starts empty, so getListSafeZone is non-null before any parse.
	 */
	private List<SafeZone> listSafeZone = new ArrayList<SafeZone>();
	private boolean notifySMS;
	private boolean notifyEmail;
	private boolean notifyApp;
	private int countSendSMS;

	public void parseResponse(JSONObject obj) {
		try {
			// getString throws when imei is missing, which skips every field below and keeps their
			// old values; the error is only logged.
			imei = obj.getString("imei");
			notifySMS = JsonUtil.getBoolean(obj, "notifySMS");
			notifyEmail = JsonUtil.getBoolean(obj, "notifyEmail");
			notifyApp = JsonUtil.getBoolean(obj, "notifyApp");
			countSendSMS = JsonUtil.getInt(obj, "countSendSMS");

			// A new list on each parse, so zones never pile up across calls; their order follows
			// safeZoneList in the response.
			listSafeZone = new ArrayList<SafeZone>();
			JSONArray safeZoneList = JsonUtil.getJSONArray(obj, "safeZoneList");
			for (int i = 0; i < safeZoneList.length(); i++) {
				JSONObject szoneObj = safeZoneList.getJSONObject(i);
				SafeZone safeZone = new SafeZone();
				safeZone.parseResponse(szoneObj);
				listSafeZone.add(safeZone);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public List<SafeZone> getListSafeZone() {
		return listSafeZone;
	}

	public void setListSafeZone(List<SafeZone> listSafeZone) {
		this.listSafeZone = listSafeZone;
	}

	public boolean isNotifySMS() {
		return notifySMS;
	}

	public void setNotifySMS(boolean notifySMS) {
		this.notifySMS = notifySMS;
	}

	public int getCountSendSMS() {
		return countSendSMS;
	}

	public void setCountSendSMS(int countSendSMS) {
		this.countSendSMS = countSendSMS;
	}

	public boolean isNotifyEmail() {
		return notifyEmail;
	}

	public void setNotifyEmail(boolean notifyEmail) {
		this.notifyEmail = notifyEmail;
	}

	public boolean isNotifyApp() {
		return notifyApp;
	}

	public void setNotifyApp(boolean notifyApp) {
		this.notifyApp = notifyApp;
	}

}
