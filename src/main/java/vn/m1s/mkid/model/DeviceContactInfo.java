/*
 * Holds one device's contact cards parsed from a server JSON object: its imei, the card limit, and
 * a list built entry by entry through ContactInfo.parseResponse.
 */
package vn.m1s.mkid.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

public class DeviceContactInfo {

	private String imei;
	private List<ContactInfo> vcardList = new ArrayList<ContactInfo>();
	private int vcardMax;

	public void parseResponse(JSONObject obj) {
		try {
			// getString throws when imei is missing, which skips the rest of the parse and leaves
			// the limit and list as they were.
			imei = obj.getString("imei");
			vcardMax = JsonUtil.getInt(obj, "vcardMax");
			// Replaced rather than appended to, so parsing again never duplicates cards.
			vcardList = new ArrayList<ContactInfo>();
			JSONArray arrContactList = JsonUtil.getJSONArray(obj, "vcardList");
			for (int i = 0; i < arrContactList.length(); i++) {
				JSONObject ctObj = arrContactList.getJSONObject(i);
				ContactInfo contactInfo = new ContactInfo();
				contactInfo.parseResponse(ctObj);
				vcardList.add(contactInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getVcardMax() {
		return vcardMax;
	}

	public void setVcardMax(int vcardMax) {
		this.vcardMax = vcardMax;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public List<ContactInfo> getVcardList() {
		return vcardList;
	}

	public void setVcardList(List<ContactInfo> vcardList) {
		this.vcardList = vcardList;
	}

}
