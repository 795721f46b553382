/*
 * Holds one safe zone, either parsed from a server JSON object or filled in by the app through its
 * setters, and formats its weekday flags for display. parseResponse sets every field except
 * flagAdd, which changes only through setFlagAdd.
 */
package vn.m1s.mkid.model;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

/**
 * One safe zone: a circle (radius in km) active from startTime to endTime (minutes of the day) on
 * the checked weekdays. flagAdd is never read from JSON: it marks a zone the app is adding.
 */
public class SafeZone {

	private String id;
	private String zoneName;
	private double lat;
	private double lng;
	private double radius;
	/**
	 * Minutes of the day, per the class note: 0 is midnight and 90 is 01:30.
	 */
	private int startTime;
	private int endTime;
	private boolean mon;
	private boolean tue;
	private boolean wed;
	private boolean thu;
	private boolean fri;
	private boolean sat;
	private boolean sun;
	private boolean flagAdd;

	public void parseResponse(JSONObject obj) {
		try {
			id = JsonUtil.getString(obj, "id");
			zoneName = JsonUtil.getString(obj, "zoneName");
			lat = JsonUtil.getDouble(obj, "lat");
			lng = JsonUtil.getDouble(obj, "lng");
			radius = JsonUtil.getDouble(obj, "radius");
			startTime = JsonUtil.getInt(obj, "startTime");
			endTime = JsonUtil.getInt(obj, "endTime");
			mon = JsonUtil.getBoolean(obj, "mon");
			tue = JsonUtil.getBoolean(obj, "tue");
			wed = JsonUtil.getBoolean(obj, "wed");
			thu = JsonUtil.getBoolean(obj, "thu");
			fri = JsonUtil.getBoolean(obj, "fri");
			sat = JsonUtil.getBoolean(obj, "sat");
			sun = JsonUtil.getBoolean(obj, "sun");
		} catch (Exception e) {
			// The first key that fails to read stops parsing, so that field and the ones after it
			// keep their earlier values.
			e.printStackTrace();
		}
	}

	/**
	 * The checked weekdays, Monday first, by their short names in the default locale, e.g.
	 * "Mon, Wed, Fri".
	 */
	public String getDayString() {
		// The array is indexed by the Calendar day constants, with SUNDAY at 1 and index 0 empty,
		// so names are looked up through days[i] rather than through i.
		String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
		// flags and days are parallel arrays, both starting on Monday, so the output always runs
		// Monday to Sunday whatever the locale's first weekday is.
		boolean[] flags = {mon, tue, wed, thu, fri, sat, sun};
		int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
		StringBuilder dayString = new StringBuilder();
		for (int i = 0; i < days.length; i++) {
			if (flags[i]) {
				// The separator goes before every name but the first: with mon, wed and fri set,
				// the text grows as "Mon", then "Mon, Wed", then "Mon, Wed, Fri"; with no day set
				// the result is empty.
				dayString.append(dayString.length() > 0 ? ", " : "").append(names[days[i]]);
			}
		}
		return dayString.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public boolean isMon() {
		return mon;
	}

	public void setMon(boolean mon) {
		this.mon = mon;
	}

	public boolean isTue() {
		return tue;
	}

	public void setTue(boolean tue) {
		this.tue = tue;
	}

	public boolean isWed() {
		return wed;
	}

	public void setWed(boolean wed) {
		this.wed = wed;
	}

	public boolean isThu() {
		return thu;
	}

	public void setThu(boolean thu) {
		this.thu = thu;
	}

	public boolean isFri() {
		return fri;
	}

	public void setFri(boolean fri) {
		this.fri = fri;
	}

	public boolean isSat() {
		return sat;
	}

	public void setSat(boolean sat) {
		this.sat = sat;
	}

	public boolean isSun() {
		return sun;
	}

	public void setSun(boolean sun) {
		this.sun = sun;
	}

	public boolean isFlagAdd() {
		return flagAdd;
	}

	/**
	 * Only this setter changes flagAdd; parseResponse leaves it alone.
	 */
	public void setFlagAdd(boolean flagAdd) {
		this.flagAdd = flagAdd;
	}

}
