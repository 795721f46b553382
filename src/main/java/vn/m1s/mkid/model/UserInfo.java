/*
 * Holds the account as read from a server JSON object, plus a password that the app sets itself.
 * parseResponse reads every field except password, so parsing a later reply keeps a password that
 * was set earlier.
 */
package vn.m1s.mkid.model;

import org.json.JSONObject;

import vn.m1s.mkid.common.JsonUtil;

/**
 * The signed-in account. The server never sends the password: the app sets it after sign-in. A
 * new instance has a null user id, which marks the logged-out state.
 */
public class UserInfo {

	private String userId;
	private String fullName;
	private String email;
	private String password;
	private String avatar;
	private String phone;
	/**
	 * Both flags start false and stay false when parsing stops before their keys.
	 */
	private boolean mobileValidate;
	private boolean emailValidate;
	private boolean unsubscribe;
	private int sendAuthenTime;

	/**
	 * Keys are read in order; the first one that throws is printed and stops the rest, so that
	 * field and the later ones keep their earlier values.
	 */
	public void parseResponse(JSONObject obj) {
		try {
			userId = JsonUtil.getString(obj, "userId");
			fullName = JsonUtil.getString(obj, "fullName");
			email = JsonUtil.getString(obj, "email");
			phone = JsonUtil.getString(obj, "phone");
			avatar = JsonUtil.getString(obj, "avatar");
			mobileValidate = JsonUtil.getBoolean(obj, "mobileValidate");
			emailValidate = JsonUtil.getBoolean(obj, "emailValidate");
			unsubscribe = JsonUtil.getBoolean(obj, "unsubscribe");
			sendAuthenTime = JsonUtil.getInt(obj, "sendAuthenTime");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Setting null puts the object back in the logged-out state described above.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isMobileValidate() {
		return mobileValidate;
	}

	public void setMobileValidate(boolean mobileValidate) {
		this.mobileValidate = mobileValidate;
	}

	public boolean isEmailValidate() {
		return emailValidate;
	}

	public void setEmailValidate(boolean emailValidate) {
		this.emailValidate = emailValidate;
	}

	public boolean isUnsubscribe() {
		return unsubscribe;
	}

	public void setUnsubscribe(boolean unsubscribe) {
		this.unsubscribe = unsubscribe;
	}

	public int getSendAuthenTime() {
		return sendAuthenTime;
	}

	public void setSendAuthenTime(int sendAuthenTime) {
		this.sendAuthenTime = sendAuthenTime;
	}

}
