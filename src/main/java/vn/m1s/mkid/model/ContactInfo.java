package vn.m1s.mkid.model;

import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

/**
 * One contact stored on the watch. role is "MONITOR" for a contact that may monitor the watch.
 */
public class ContactInfo {

	private String id;
	private String fn;
	private String cellnum;
	private String role;

	public void parseResponse(JSONObject obj) {
		try {
			id = JsonUtil.getString(obj, "id");
			fn = JsonUtil.getString(obj, "fn");
			cellnum = JsonUtil.getString(obj, "cellnum");
			role = JsonUtil.getString(obj, "role");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public String getFn() {
		return fn;
	}

	public String getCellnum() {
		return cellnum;
	}

	public String getRole() {
		return role;
	}

}
