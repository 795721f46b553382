/*
 * Holds a device's position history parsed from a server JSON object: a found flag, an optional
 * safe zone, and HistoryGps entries in server order.
 */
package vn.m1s.mkid.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

public class DeviceHistory {

	private List<HistoryGps> positionHisDataList = new ArrayList<HistoryGps>();
	private boolean foundData;
	private DeviceSafeZone deviceSafeZone;

	public void parseResponse(JSONObject obj) {
		try {
			foundData = JsonUtil.getBoolean(obj, "foundData");
			
			// Reset first, so a response without the key, or with JSON null, leaves null rather
			// than the previous zone; callers must check for null.
			deviceSafeZone = null;
			if (!obj.isNull("deviceSafeZone")) {
				deviceSafeZone = new DeviceSafeZone();
				JSONObject safeZoneObj = obj.getJSONObject("deviceSafeZone");
				deviceSafeZone.parseResponse(safeZoneObj);
			}
			
			// Rebuilt on each parse; an exception while reading an entry keeps the entries added
			// so far.
			positionHisDataList = new ArrayList<HistoryGps>();
			JSONArray pHisList = JsonUtil.getJSONArray(obj, "positionHisDataList");
			for (int i = 0; i < pHisList.length(); i++) {
				JSONObject pHisObj = pHisList.getJSONObject(i);
				HistoryGps historyGps = new HistoryGps();
				historyGps.parseResponse(pHisObj);
				positionHisDataList.add(historyGps);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isFoundData() {
		return foundData;
	}

	public void setFoundData(boolean foundData) {
		this.foundData = foundData;
	}

	public DeviceSafeZone getDeviceSafeZone() {
		return deviceSafeZone;
	}

	public void setDeviceSafeZone(DeviceSafeZone deviceSafeZone) {
		this.deviceSafeZone = deviceSafeZone;
	}

	public List<HistoryGps> getPositionHisDataList() {
		return positionHisDataList;
	}

	public void setPositionHisDataList(List<HistoryGps> positionHisDataList) {
		this.positionHisDataList = positionHisDataList;
	}

}
