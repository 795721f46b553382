package vn.m1s.mkid.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

/**
 * One calendar event. startDate and endDate are in milliseconds since the epoch. rule is 0: once,
 * 1: daily, 2: weekly on daysOfWeek (1 = Monday ... 7 = Sunday), 3: monthly, 4: yearly. action
 * holds SILENT, VIB, AUDIO and LOCKMEDIA keys.
 */
public class EventInfo {

	private String id;
	private String title;
	private long startDate;
	private long endDate;
	private int rule;
	private List<Integer> daysOfWeek = new ArrayList<Integer>();
	// The first colour of the picker's palette, kept when the server sends none.
	private String color = "#7bd148";
	private List<String> action = new ArrayList<String>();

	public void parseResponse(JSONObject obj) {
		try {
			id = JsonUtil.getString(obj, "id");
			title = JsonUtil.getString(obj, "title");
			startDate = JsonUtil.getLong(obj, "startDate");
			endDate = JsonUtil.getLong(obj, "endDate");
			rule = JsonUtil.getInt(obj, "rule");
			if (!JsonUtil.getString(obj, "color").equals("")) {
				color = JsonUtil.getString(obj, "color");
			}

			daysOfWeek = new ArrayList<Integer>();
			JSONArray days = JsonUtil.getJSONArray(obj, "daysOfWeek");
			for (int i = 0; i < days.length(); i++) {
				daysOfWeek.add(days.getInt(i));
			}
			action = new ArrayList<String>();
			JSONArray actions = JsonUtil.getJSONArray(obj, "action");
			for (int i = 0; i < actions.length(); i++) {
				action.add(actions.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public int getRule() {
		return rule;
	}

	public List<Integer> getDaysOfWeek() {
		return daysOfWeek;
	}

	public String getColor() {
		return color;
	}

	public List<String> getAction() {
		return action;
	}

}
