package vn.m1s.mkid.api;

/**
 * Server endpoints and result codes shared by the API callers. Every API path is built on DOMAIN.
 */
public class ApiDefine {

	//===========================//
	// Kiểm tra kết quả API trả ra
	//===========================//
	public static final int FAIL = 0;
	/**
	 * Compared with the "status" field of each response. Any other value is handled as failure and
	 * an "errorCode" is read.
	 */
	public static final int SUCCESS = 1;

	/**
	 * Base of every API endpoint below: the system property mkid.server (e.g.
	 * http://127.0.0.1:9000) when set, otherwise the server over https.
	 */
	public static final String DOMAIN = System.getProperty("mkid.server", "https://tracking-service.example");
	/**
	 * DOMAIN without its scheme: the host (and port), for callers that need the bare host.
	 */
	public static final String ONLY_DOMAIN = DOMAIN.replaceFirst("^[a-z]+://", "");
	/**
	 * Base of the web pages at the end of this file: mkid.server when set, otherwise the server
	 * over http rather than https.
	 */
	public static final String WEB_DOMAIN = System.getProperty("mkid.server", "http://tracking-service.example");

	// Avatar image names
	public static final String LINK_AVATAR_MKID1 = "mkid1.png";
	/**
	 * These avatar names are plain file names, not full URLs.
	 */
	public static final String LINK_AVATAR_MKID2 = "mkid2.png";
	public static final String LINK_AVATAR_MKID3 = "mkid3.png";

	// Check Phone Number API
	public static final String API_PHONE_REGISTER = DOMAIN + "/app/phoneregister";
	// Check Email API
	public static final String API_EMAIL_REGISTER = DOMAIN + "/app/emailregister";
	// Register API
	public static final String API_REGISTER = DOMAIN + "/app/registerv2";
	// Login API
	public static final String API_LOGIN = DOMAIN + "/app/login";
	// List Device API
	public static final String API_LIST_DEVICE = DOMAIN + "/app/listDevicev2";
	// Device INFO API
	public static final String API_DEVICE_INFO = DOMAIN + "/app/deviceInfo";
	// Reset password API
	public static final String API_RESET_PASS = DOMAIN + "/app/resetPassv2";
	// Reset password Change password
	public static final String API_RESET_PASS_CHANGE_PASS = DOMAIN + "/app/resetPassChPass";
	// Reset password Resend code
	public static final String API_RESET_PASS_RESEND_CODE = DOMAIN + "/app/resetPassResendCode";
	// CheckSocketVerify API
	public static final String API_CHECK_SOCKET_VERIFY = DOMAIN + "/app/checkvalid";

	/**
	 * Device map endpoints. Both use the V2 server paths.
	 */
	public static final String API_MAP_DEVICE = DOMAIN + "/app/mapDeviceV2";

	public static final String API_MAP_ALL_DEVICE = DOMAIN + "/app/mapAllDeviceV2";

	// Pay CardAPI
	public static final String API_PAY_CARD = DOMAIN + "/app/paycard";
	// Get Balance API
	public static final String API_BALANCE = DOMAIN + "/app/balance";
	// Get Notification Info
	public static final String API_NOTIFICATION_HISTORY_URL = DOMAIN + "/app/deviceNotificationInfo";
	// Get List History API
	public static final String API_LIST_HISTORY = DOMAIN + "/app/historyDeviceV2";
	// Logout API
	public static final String API_LOGOUT = DOMAIN + "/app/logout";

	// Add Device API
	public static final String API_ADD_DEVICE = DOMAIN + "/app/AddDeviceToUser";

	// Check Device API
	public static final String API_CHECK_DEVICE = DOMAIN + "/app/CheckBeforeAdd";
	/**
	 * Checks a phone number before a device is added. It is a separate endpoint from
	 * API_CHECK_DEVICE.
	 */
	public static final String API_CHECK_PHONE_BEFORE_ADD = DOMAIN + "/app/CheckPhoneBeforeAdd";

	// Update Profile API
	public static final String API_UPDATE_PROFILE = DOMAIN + "/app/profilev2";
	// Update Change Password API
	public static final String API_UPDATE_PASS = DOMAIN + "/app/updatePass";

	// Delete Device API
	public static final String API_DELETE_DEVICE = DOMAIN + "/app/DeldevInfoFromUsr";

	// Update Device API
	public static final String API_UPDATE_DEVICE = DOMAIN + "/app/updateDeviceInfo";

	// Check update
	public static final String API_CHECK_UPDATE = DOMAIN + "/app/checkUpdate";

	// Contact list API
	public static final String API_CONTACT_LIST = DOMAIN + "/app/Contacts";

	// Contact add API
	public static final String API_CONTACT_ADD = DOMAIN + "/app/AddContact";

	// Contact edit API
	public static final String API_CONTACT_EDIT = DOMAIN + "/app/EditContact";

	// Contact delete API
	public static final String API_CONTACT_DELETE = DOMAIN + "/app/DelContact";

	// SOS_VITRI
	public static final String API_SMS_VITRI_SOS = DOMAIN + "/app/smscontrolApp";

	// SyntaxSMS
	public static final String API_SYNTAX_SMS = DOMAIN + "/app/listSyntaxSMS";

	// Send verify code sms api
	public static final String API_SEND_VERIFY_CODE_SMS = DOMAIN + "/app/sendAuthencode";
	// Check verify code sms api
	public static final String API_CHECK_PROFILE_VERIFY_CODE_SMS = DOMAIN + "/app/checkAuthenCode";
	// Resend verify code sms api
	public static final String API_RESEND_VERIFY_CODE_SMS = DOMAIN + "/app/resendRegAuthenCode";
	// Check verify code sms api
	public static final String API_CHECK_VERIFY_CODE_SMS = DOMAIN + "/app/checkRegAuthenCode";

	// APi Calendar Edit
	public static final String API_CALENDAR_EDIT = DOMAIN + "/app/calendarEdit";

	// APi Calendar Init
	public static final String API_CALENDAR_INIT = DOMAIN + "/app/calendarInit";

	// APi Calendar Delete
	public static final String API_CALENDAR_DELETE = DOMAIN + "/app/calendarDelete";

	// Add safezone
	public static final String API_ADD_SAFEZONE = DOMAIN + "/app/AddSafezone";

	// Delete safezone
	public static final String API_DELETE_SAFEZONE = DOMAIN + "/app/DelSafezone";

	// Update safezone
	public static final String API_UPDATE_SAFEZONE = DOMAIN + "/app/EditSafezone";

	// Update safezone Notification
	public static final String API_UPDATE_NOTIFY_SAFEZONE = DOMAIN + "/app/EditDevSafezone";

	// Device user list
	public static final String API_DEVICE_USER_LIST = DOMAIN + "/app/listUserOfDevice";

	// Delete user device
	public static final String API_DELETE_USER_DEVICE = DOMAIN + "/app/DelUsrFromDevInfo";

	// Web hướng dẫn cho 3G
	public static final String WEB_HELP_ADD_DEVICE = DOMAIN + "/app/activeTrackingByImei";

	// Web hướng dẫn cho mobile hiện tại
	public static final String WEB_HELP_ADD_DEVICE_PAIRCODE = DOMAIN + "/app/activeTrackingByPairing";

	/**
	 * These pages are built on WEB_DOMAIN, so unless mkid.server is set they use http even though
	 * the API calls above use https.
	 */
	public static final String WEB_GUIDELINE = WEB_DOMAIN + "/Guide";
	public static final String WEB_CONTACT = WEB_DOMAIN + "/contact";
	public static final String WEB_PRODUCT = WEB_DOMAIN + "/product";

}
