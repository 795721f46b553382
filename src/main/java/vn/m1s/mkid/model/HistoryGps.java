/*
 * Holds one GPS history record read from a JSON object. parseResponse fills the start and end time
 * strings, the latitude, the longitude and the gps flag through JsonUtil, and plain getters and
 * setters expose them afterwards.
 */
package vn.m1s.mkid.model;

import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

public class HistoryGps {
	private String startTime;
	private String endTime;
	private boolean gps;
	private double historyLat;
	private double historyLon;

	public void parseResponse(JSONObject o) {
		// The reads run in order, so if one throws, the fields read before it keep their new
		// values and the later ones keep their old values; the exception is only printed.
		try {
			startTime = JsonUtil.getString(o, "startTime");
			endTime = JsonUtil.getString(o, "endTime");
			historyLat = JsonUtil.getDouble(o, "historyLat");
			historyLon = JsonUtil.getDouble(o, "historyLon");
			gps = JsonUtil.getBoolean(o, "gps");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double getHistoryLat() {
		return historyLat;
	}

	public void setHistoryLat(double historyLat) {
		this.historyLat = historyLat;
	}

	public double getHistoryLon() {
		return historyLon;
	}

	public void setHistoryLon(double historyLon) {
		this.historyLon = historyLon;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public boolean isGps() {
		return gps;
	}

	public void setGps(boolean gps) {
		this.gps = gps;
	}

}
