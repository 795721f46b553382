// Stand-in for the tracking server: its logic and state (see the class comment).
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.TrackingServer.Call;

/**
 * Stands in for the tracking server's logic: accounts and sessions, devices and their users,
 * contacts, safe zones, calendar events, balances, positions, history and safe-zone alerts. State
 * is kept in memory; the trackers, SMS syntaxes, pay cards and app version come from the data
 * files. Replies are {"status":1,"data":...} or {"status":0,"errorCode":N}. Times are the
 * server's, GMT+7; a tracker's positions are times of day that repeat every day.
 */
class TrackingApi {

	private static final String SESSION = "PLAY_SESSION";
	private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+07:00");
	private static final long OFFSET = 7 * 3600000L;
	private static final long DAY = 24 * 3600000L;
	private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
	private static final String[] ACTIONS = {"SILENT", "LOCKMEDIA", "DISPLAY", "AUDIO", "VIB"};

	private interface Handler {
		Object answer(User user, Device device, Call call) throws Exception;
	}

	private static class User {
		String id;
		String email = "";
		String phone = "";
		String password;
		String fullName = "";
		byte[] avatar;
		boolean mobileValidate;
		String code;
		int codesSent;
	}

	private static class Device {
		final JSONObject tracker;
		String name = "";
		String avatar = "";
		String phone;
		String verifiedPhone;
		String pendingPhone;
		long pendingAt;
		int interval = 120;
		int balance;
		final List<User> users = new ArrayList<>();
		final List<JSONObject> contacts = new ArrayList<>();
		final List<JSONObject> zones = new ArrayList<>();
		boolean notifySMS, notifyEmail, notifyApp;
		int countSendSMS = 1;
		final List<JSONObject> events = new ArrayList<>();

		Device(JSONObject tracker) {
			this.tracker = tracker;
			verifiedPhone = tracker.optString("verifiedPhone", null);
			phone = verifiedPhone == null ? "" : verifiedPhone;
			balance = tracker.optInt("balance");
		}

		String sim() {
			return tracker.optString("phone");
		}

		/** 0: the phone is not verified, 1: verified, 2: the SIM changed since it was verified. */
		int verifyStatus() {
			if (verifiedPhone != null && !verifiedPhone.equals(sim())) return 2;
			return verifiedPhone != null && verifiedPhone.equals(phone) ? 1 : 0;
		}
	}

	private static class Fix {
		final long at;
		final JSONObject position;

		Fix(long at, JSONObject position) {
			this.at = at;
			this.position = position;
		}
	}

	private final JSONObject app;
	private final JSONArray syntaxSms;
	private final JSONObject cards;
	private final Set<String> usedCards = new HashSet<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> sessions = new HashMap<>();
	private final Map<String, String> lastCodes = new HashMap<>();
	private final Random random = new Random();
	private int lastId;
	private final Map<String, Handler> open = new HashMap<>();
	private final Map<String, Handler> signedIn = new HashMap<>();
	private final Map<String, Handler> owned = new HashMap<>();

	TrackingApi(File dataDir) throws IOException {
		try {
			app = new JSONObject(read(dataDir, "app.json"));
			syntaxSms = new JSONArray(read(dataDir, "syntax-sms.json"));
			cards = new JSONObject(read(dataDir, "cards.json"));
			JSONArray trackers = new JSONArray(read(dataDir, "trackers.json"));
			for (int i = 0; i < trackers.length(); i++) {
				devices.put(trackers.getJSONObject(i).getString("imei"), new Device(trackers.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}

		open.put("/app/checkUpdate", (u, d, c) -> checkUpdate(c));
		open.put("/app/listSyntaxSMS", (u, d, c) -> syntaxSms);
		open.put("/app/login", (u, d, c) -> login(c));
		open.put("/app/registerv2", (u, d, c) -> register(c));
		open.put("/app/resendRegAuthenCode", (u, d, c) -> resendCode(c));
		open.put("/app/resetPassResendCode", (u, d, c) -> resendCode(c));
		open.put("/app/checkRegAuthenCode", (u, d, c) -> checkCode(c));
		open.put("/app/resetPassv2", (u, d, c) -> resetPassword(c));
		open.put("/app/resetPassChPass", (u, d, c) -> changeResetPassword(c));
		open.put("/app/logout", (u, d, c) -> logout(c));
		for (String page : new String[] {"/Guide", "/contact", "/product", "/app/activeTrackingByImei", "/app/activeTrackingByPairing"}) {
			open.put(page, (u, d, c) -> "<html><body><h1>" + page.substring(page.lastIndexOf('/') + 1) + "</h1></body></html>");
		}

		signedIn.put("/app/emailregister", (u, d, c) -> emailRegister(u, c));
		signedIn.put("/app/phoneregister", (u, d, c) -> phoneRegister(u, c));
		signedIn.put("/app/profilev2", (u, d, c) -> updateProfile(u, c));
		signedIn.put("/app/sendAuthencode", (u, d, c) -> sendAuthenCode(u));
		signedIn.put("/app/checkAuthenCode", (u, d, c) -> checkAuthenCode(u, c));
		signedIn.put("/app/updatePass", (u, d, c) -> updatePassword(u, c));
		signedIn.put("/app/listDevicev2", (u, d, c) -> listDevices(u, c));
		signedIn.put("/app/CheckBeforeAdd", (u, d, c) -> checkBeforeAdd(u, c));
		signedIn.put("/app/AddDeviceToUser", (u, d, c) -> addDevice(u, c));
		signedIn.put("/app/CheckPhoneBeforeAdd", (u, d, c) -> checkPhone(c));
		signedIn.put("/app/checkvalid", (u, d, c) -> checkValid(c));
		signedIn.put("/app/mapAllDeviceV2", (u, d, c) -> mapAllDevices(u, c));
		signedIn.put("/app/deviceNotificationInfo", (u, d, c) -> notifications(u, c));

		owned.put("/app/updateDeviceInfo", (u, d, c) -> updateDevice(d, c));
		owned.put("/app/DeldevInfoFromUsr", (u, d, c) -> {
			d.users.remove(u);
			return ok(null);
		});
		// The balance is the number from trackers.json plus the top-ups of this run; no SIM is
		// asked.
		owned.put("/app/balance", (u, d, c) -> ok(english(c)
				? String.format("Balance of %s's SIM (%s): %s VND", d.name, d.sim(), money(c, d.balance))
				: String.format("Số dư SIM của %s (%s): %s đồng", d.name, d.sim(), money(c, d.balance))));
		owned.put("/app/paycard", (u, d, c) -> payCard(d, c));
		owned.put("/app/listUserOfDevice", (u, d, c) -> listUsers(d, c));
		owned.put("/app/DelUsrFromDevInfo", (u, d, c) -> removeUser(d, c));
		owned.put("/app/Contacts", (u, d, c) -> ok(new JSONObject().put("imei", d.tracker.getString("imei"))
				.put("vcardMax", app.getInt("maxVcard")).put("vcardList", new JSONArray(d.contacts))));
		owned.put("/app/AddContact", (u, d, c) -> saveContact(d, c, null));
		owned.put("/app/EditContact", (u, d, c) -> saveContact(d, c, find(d.contacts, c.param("VcardId"))));
		owned.put("/app/DelContact", (u, d, c) -> d.contacts.remove(find(d.contacts, c.param("VcardId"))) ? ok(null) : fail(30002));
		owned.put("/app/AddSafezone", (u, d, c) -> saveZone(d, c, null));
		owned.put("/app/EditSafezone", (u, d, c) -> saveZone(d, c, find(d.zones, c.param("safezoneId"))));
		owned.put("/app/DelSafezone", (u, d, c) -> d.zones.remove(find(d.zones, c.param("safezoneId"))) ? ok(null) : fail(40004));
		owned.put("/app/EditDevSafezone", (u, d, c) -> {
			d.notifySMS = c.param("notifySMS").equals("1");
			d.notifyEmail = c.param("notifyEmail").equals("1");
			d.notifyApp = c.param("notifyApp").equals("1");
			d.countSendSMS = Integer.parseInt(c.param("numberNotify"));
			return ok(null);
		});
		owned.put("/app/calendarInit", (u, d, c) -> ok(null).put("events", new JSONArray(d.events)));
		owned.put("/app/calendarEdit", (u, d, c) -> saveEvent(d, c));
		owned.put("/app/calendarDelete", (u, d, c) -> d.events.remove(find(d.events, c.param("id")))
				? ok(new JSONObject().put("events", new JSONArray(d.events))) : fail(60002));
		owned.put("/app/mapDeviceV2", (u, d, c) -> ok(deviceGps(d, c)));
		owned.put("/app/historyDeviceV2", (u, d, c) -> history(d, c));
		owned.put("/app/smscontrolApp", (u, d, c) -> {
			if (d.phone.isEmpty()) return fail(21006);
			sms(d.phone, c.param("type"));
			return ok(null);
		});
	}

	/**
	 * The reply to a call: a JSONObject or JSONArray, a String (a web page), a byte[] (an image),
	 * or null for a path the server does not know.
	 */
	Object answer(Call call) throws Exception {
		if (call.path.startsWith("/avatar/")) return avatar(call.path.substring("/avatar/".length()));
		if (open.containsKey(call.path)) return open.get(call.path).answer(null, null, call);
		User user = sessions.get(call.cookies.get(SESSION));
		if (signedIn.containsKey(call.path)) return user == null ? fail(10001) : signedIn.get(call.path).answer(user, null, call);
		if (!owned.containsKey(call.path)) return null;
		if (user == null) return fail(10001);
		Device device = devices.get(call.params.containsKey("deviceID") ? call.param("deviceID") : call.param("imei"));
		return device == null || !device.users.contains(user) ? fail(21004) : owned.get(call.path).answer(user, device, call);
	}

	synchronized String lastCode(String to) {
		return lastCodes.get(to);
	}

	// Accounts

	private JSONObject checkUpdate(Call c) throws JSONException {
		return ok(new JSONObject(app.toString())
				.put("update", app.getBoolean("update") && !app.getString("currentVer").equals(c.param("SW"))));
	}

	private JSONObject login(Call c) throws JSONException {
		User user = findUser(c.param("email"));
		if (user == null || !user.password.equals(c.param("password"))) return fail(11001);
		return signIn(user, c);
	}

	private JSONObject register(Call c) throws JSONException {
		String login = c.param("email");
		if (findUser(login) != null) return fail(11002);
		User user = new User();
		user.id = newId();
		user.password = c.param("password");
		if (login.matches("\\+?\\d+")) {
			user.phone = login;
			sendCode(user);
		} else {
			user.email = login;
		}
		users.add(user);
		return signIn(user, c);
	}

	private JSONObject signIn(User user, Call c) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, user);
		c.setCookie = SESSION + "=" + token + "; Path=/";
		return ok(userJson(user, c));
	}

	private JSONObject logout(Call c) throws JSONException {
		sessions.remove(c.cookies.get(SESSION));
		return ok(null);
	}

	private JSONObject resendCode(Call c) throws JSONException {
		User user = userById(c.param("id"));
		if (user == null) return fail(11003);
		sendCode(user);
		return ok(null);
	}

	private JSONObject checkCode(Call c) throws JSONException {
		User user = userById(c.param("id"));
		if (user == null) return fail(11003);
		int error = codeError(user, c.param("authenCode"));
		return error != 0 ? fail(error) : ok(null);
	}

	/** A phone gets an SMS code and its user id back; an e-mail address gets a new password. */
	private JSONObject resetPassword(Call c) throws JSONException {
		String login = c.param("email");
		User user = findUser(login);
		if (user == null) return fail(11003);
		if (login.equals(user.phone)) {
			sendCode(user);
			return ok(user.id);
		}
		user.password = String.format("%08d", random.nextInt(100000000));
		// Nothing is mailed: the new password is printed and kept under the address, so lastCode
		// can read it back.
		lastCodes.put(user.email, user.password);
		System.out.println("E-mail to " + user.email + ": " + user.password);
		return ok(null);
	}

	private JSONObject changeResetPassword(Call c) throws JSONException {
		User user = userById(c.param("id"));
		if (user == null) return fail(11003);
		int error = codeError(user, c.param("authenCode"));
		if (error != 0) return fail(error);
		user.password = c.param("pass");
		user.code = null;
		return ok(null);
	}

	private JSONObject emailRegister(User user, Call c) throws JSONException {
		JSONObject reply = updateProfile(user, c);
		c.setCookie = SESSION + "=" + c.cookies.get(SESSION) + "; Path=/";
		return reply;
	}

	/** The registration code went to the account's phone, so that phone counts as verified. */
	private JSONObject phoneRegister(User user, Call c) throws JSONException {
		int error = codeError(user, c.param("authenCode"));
		if (error != 0) return fail(error);
		boolean verified = c.param("phone").equals(user.phone);
		JSONObject reply = emailRegister(user, c);
		if (reply.getInt("status") == 1) {
			user.mobileValidate = verified;
			user.code = null;
		}
		return reply;
	}

	/** Fields username, phone, optional email and optional avatar file. */
	private JSONObject updateProfile(User user, Call c) throws JSONException {
		String phone = c.param("phone");
		String email = c.params.containsKey("email") ? c.param("email") : user.email;
		User phoneOwner = findUser(phone);
		User emailOwner = findUser(email);
		if ((phoneOwner != null && phoneOwner != user) || (emailOwner != null && emailOwner != user)) return fail(11002);
		if (!phone.equals(user.phone)) user.mobileValidate = false;
		user.fullName = c.param("username");
		user.phone = phone;
		user.email = email;
		if (c.files.containsKey("avatar")) user.avatar = c.files.get("avatar");
		return ok(null);
	}

	private JSONObject sendAuthenCode(User user) throws JSONException {
		if (user.phone.isEmpty()) return fail(11007);
		sendCode(user);
		return ok(null);
	}

	private JSONObject checkAuthenCode(User user, Call c) throws JSONException {
		int error = codeError(user, c.param("authenCode"));
		if (error != 0) return fail(error);
		user.mobileValidate = true;
		user.code = null;
		return ok(null);
	}

	private JSONObject updatePassword(User user, Call c) throws JSONException {
		if (!user.password.equals(c.param("oldpass"))) return fail(11004);
		user.password = c.param("newpass");
		return ok(null);
	}

	private User findUser(String login) {
		for (User user : users) {
			if (!login.isEmpty() && (login.equalsIgnoreCase(user.email) || login.equals(user.phone))) return user;
		}
		return null;
	}

	private User userById(String id) {
		for (User user : users) {
			if (user.id.equals(id)) return user;
		}
		return null;
	}

	private void sendCode(User user) {
		user.code = String.format("%06d", random.nextInt(1000000));
		user.codesSent++;
		sms(user.phone, user.code);
	}

	private static int codeError(User user, String code) {
		if (code.isEmpty()) return 11015;
		return code.equals(user.code) ? 0 : 11016;
	}

	/**
	 * No message leaves the program: the text is printed and kept in lastCodes, one entry per
	 * number with the newest winning. This covers registration and reset codes and the tracker
	 * commands of smscontrolApp, so lastCode can read any of them back.
	 */
	private void sms(String to, String text) {
		lastCodes.put(to, text);
		System.out.println("SMS to " + to + ": " + text);
	}

	private JSONObject userJson(User user, Call c) throws JSONException {
		return new JSONObject().put("userId", user.id).put("fullName", user.fullName).put("email", user.email)
				.put("phone", user.phone).put("avatar", user.avatar == null ? "" : c.base + "/avatar/" + user.id + ".jpg")
				.put("mobileValidate", user.mobileValidate).put("emailValidate", false).put("unsubscribe", false)
				.put("sendAuthenTime", user.codesSent);
	}

	/** An uploaded user avatar, or one of the app's three device avatars drawn as a coloured disc. */
	private byte[] avatar(String name) throws IOException {
		if (name.matches("mkid[1-3]\\.png")) {
			int[] colours = {0xE53935, 0x1E88E5, 0xEC407A};
			BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setColor(new Color(colours[name.charAt(4) - '1']));
			g.fillOval(0, 0, 96, 96);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		}
		for (User user : users) {
			if (name.equals(user.id + ".jpg")) return user.avatar;
		}
		return null;
	}

	// Devices

	private JSONObject listDevices(User user, Call c) throws JSONException {
		JSONArray list = new JSONArray();
		for (Device device : devices.values()) {
			if (device.users.contains(user)) list.put(deviceJson(device, c));
		}
		return ok(list);
	}

	private JSONObject deviceJson(Device d, Call c) throws JSONException {
		return new JSONObject().put("imei", d.tracker.getString("imei")).put("deviceName", d.name).put("phoneNumber", d.phone)
				.put("intervalConnect", d.interval).put("avatarLinkPath", d.avatar.isEmpty() ? "" : c.base + "/avatar/" + d.avatar)
				.put("verifyStatusSIM", d.verifyStatus()).put("mkidVersion", d.tracker.getInt("mkidVersion"));
	}

	/** By pair code, or by imei and activation token. */
	private JSONObject checkBeforeAdd(User user, Call c) throws JSONException {
		String paircode = c.param("paircode");
		Device device = null;
		for (Device each : devices.values()) {
			if (paircode.isEmpty() ? each.tracker.getString("imei").equals(c.param("imei")) : paircode.equalsIgnoreCase(each.tracker.optString("paircode"))) device = each;
		}
		if (device == null) return fail(21001);
		if (paircode.isEmpty() && !device.tracker.getString("token").equals(c.param("token"))) return fail(21002);
		if (device.users.contains(user)) return fail(21003);
		return ok(new JSONObject().put("imei", device.tracker.getString("imei")).put("token", device.tracker.getString("token"))
				.put("paircode", device.tracker.optString("paircode")).put("protocolversion", device.tracker.getInt("mkidVersion"))
				.put("validted", device.verifyStatus() == 1).put("changesim", device.verifyStatus() == 2)
				.put("deviceInfo", deviceJson(device, c)));
	}

	private JSONObject addDevice(User user, Call c) throws JSONException {
		Device device = devices.get(c.param("imei"));
		if (device == null) return fail(21001);
		if (!device.tracker.getString("token").equals(c.param("token"))) return fail(21002);
		if (device.users.contains(user)) return fail(21003);
		JSONObject reply = updateDevice(device, c);
		if (reply.getInt("status") == 1) device.users.add(user);
		return reply;
	}

	/** Fields deviceName, avatar (a file name), phoneNumber and intervalminute ("0.5" or whole minutes). */
	private JSONObject updateDevice(Device d, Call c) throws JSONException {
		if (c.param("deviceName").trim().isEmpty()) return fail(21005);
		d.name = c.param("deviceName");
		d.avatar = c.param("avatar");
		d.phone = c.param("phoneNumber");
		d.interval = (int) Math.round(Double.parseDouble(c.param("intervalminute")) * 60);
		return ok(null);
	}

	/**
	 * Sends a code by SMS to the number. If that number is the SIM in the watch, the watch answers,
	 * which checkvalid then reports.
	 */
	private JSONObject checkPhone(Call c) throws JSONException {
		Device device = devices.get(c.param("imei"));
		if (device == null) return fail(21001);
		String phone = c.param("phoneNumber");
		if (phone.equals(device.verifiedPhone) && phone.equals(device.sim())) return fail(21019);
		device.pendingPhone = phone;
		device.pendingAt = System.currentTimeMillis();
		// The code is random and never kept; checkValid simulates the watch's answer from the
		// number alone.
		sms(phone, String.format("%06d", random.nextInt(1000000)));
		return ok(null);
	}

	/** data "ok" once the watch answered, "notok" while waiting, "out" when 45 s passed without an answer. */
	private JSONObject checkValid(Call c) throws JSONException {
		Device device = devices.get(c.param("imei"));
		if (device == null) return fail(21001);
		String state = device.verifyStatus() == 1 ? "ok" : "notok";
		// The watch's answer is simulated: a pending number equal to the SIM in trackers.json
		// counts as answered on the first check after the SMS. Any other number never matches, so
		// it waits until 45 s pass and then gives "out".
		if (device.pendingPhone != null && device.pendingPhone.equals(device.sim())) {
			device.verifiedPhone = device.sim();
			device.phone = device.sim();
			device.pendingPhone = null;
			state = "ok";
		} else if (device.pendingPhone != null && System.currentTimeMillis() - device.pendingAt > 45000) {
			device.pendingPhone = null;
			state = "out";
		}
		return ok(state);
	}

	private JSONObject payCard(Device d, Call c) throws JSONException {
		String card = c.param("cardnum").trim();
		if (card.isEmpty()) return fail(80002);
		if (cards.optInt(card) <= 0) return fail(80001);
		if (!usedCards.add(card)) return fail(80003);
		// A card listed in cards.json with a positive value tops up once per run; the used set
		// lives only in memory.
		d.balance += cards.getInt(card);
		return ok(english(c)
				? String.format("Topped up %s VND. Balance of %s's SIM: %s VND", money(c, cards.getInt(card)), d.name, money(c, d.balance))
				: String.format("Đã nạp %s đồng. Số dư SIM của %s: %s đồng", money(c, cards.getInt(card)), d.name, money(c, d.balance)));
	}

	private JSONObject listUsers(Device d, Call c) throws JSONException {
		JSONArray list = new JSONArray();
		for (User user : d.users) {
			list.put(userJson(user, c));
		}
		return ok(list);
	}

	/** Removes usrID from the device; the device's activation token proves the right to. */
	private JSONObject removeUser(Device d, Call c) throws JSONException {
		if (!d.tracker.getString("token").equals(c.param("token"))) return fail(21002);
		User user = userById(c.param("usrID"));
		return d.users.remove(user) ? ok(null) : fail(21009);
	}

	private JSONObject saveContact(Device d, Call c, JSONObject contact) throws JSONException {
		if (c.params.containsKey("VcardId") && contact == null) return fail(30002);
		if (contact == null && d.contacts.size() >= app.getInt("maxVcard")) return fail(30001);
		if (contact == null) {
			contact = new JSONObject().put("id", newId());
			d.contacts.add(contact);
		}
		contact.put("fn", c.param("FN")).put("cellnum", c.param("Cellnum")).put("role", c.param("Role"));
		return ok(null);
	}

	/** Radius comes in metres and is kept in km; TimeFrom and TimeTo "HH:mm" are kept as minutes of the day. */
	private JSONObject saveZone(Device d, Call c, JSONObject zone) throws JSONException {
		if (c.params.containsKey("safezoneId") && zone == null) return fail(40004);
		boolean anyDay = false;
		for (String day : DAYS) {
			anyDay |= c.param("Check" + day).equals("Y");
		}
		if (c.param("safeZoneName").trim().isEmpty()) return fail(40001);
		if (!anyDay) return fail(40007);
		if (zone == null && d.zones.size() >= app.getInt("maxSafezone")) return fail(40005);
		if (zone == null) {
			zone = new JSONObject().put("id", newId());
			d.zones.add(zone);
		}
		zone.put("zoneName", c.param("safeZoneName").trim()).put("lat", Double.parseDouble(c.param("centerLat")))
				.put("lng", Double.parseDouble(c.param("centerLon"))).put("radius", Double.parseDouble(c.param("radius")) / 1000)
				.put("startTime", minutes(c.param("TimeFrom"))).put("endTime", minutes(c.param("TimeTo")));
		for (String day : DAYS) {
			zone.put(day.toLowerCase(Locale.ROOT), c.param("Check" + day).equals("Y"));
		}
		return ok(null);
	}

	private JSONObject safeZones(Device d) throws JSONException {
		return new JSONObject().put("imei", d.tracker.getString("imei")).put("notifySMS", d.notifySMS).put("notifyEmail", d.notifyEmail)
				.put("notifyApp", d.notifyApp).put("countSendSMS", d.countSendSMS).put("safeZoneList", new JSONArray(d.zones));
	}

	/**
	 * timeStart and timeEnd "dd-MM-yyyy,HH:mm", action five flag digits (SILENT, LOCKMEDIA, DISPLAY,
	 * AUDIO, VIB), rule 0..4, dayOfWeek "1,3,5"; an id edits that event.
	 */
	private JSONObject saveEvent(Device d, Call c) throws Exception {
		long start = parse("dd-MM-yyyy,HH:mm", c.param("timeStart"));
		long end = parse("dd-MM-yyyy,HH:mm", c.param("timeEnd"));
		int rule = Integer.parseInt(c.param("rule"));
		JSONObject event = find(d.events, c.param("id"));
		if (c.param("title").trim().isEmpty()) return fail(60005);
		if (end < start) return fail(60007);
		if (rule == 2 && c.param("dayOfWeek").isEmpty()) return fail(60008);
		if (!c.param("id").isEmpty() && event == null) return fail(60002);
		if (event == null && d.events.size() >= app.getInt("maxCalendar")) return fail(60001);
		if (event == null) {
			event = new JSONObject().put("id", newId());
			d.events.add(event);
		}
		JSONArray days = new JSONArray();
		for (String day : c.param("dayOfWeek").split(",")) {
			if (!day.isEmpty()) days.put(Integer.parseInt(day));
		}
		JSONArray actions = new JSONArray();
		for (int i = 0; i < ACTIONS.length; i++) {
			if (c.param("action").charAt(i) == '1') actions.put(ACTIONS[i]);
		}
		event.put("title", c.param("title")).put("startDate", start).put("endDate", end).put("rule", rule)
				.put("daysOfWeek", days).put("color", c.param("colorEvent")).put("action", actions);
		return ok(new JSONObject().put("events", new JSONArray(d.events)));
	}

	// Positions

	private JSONObject mapAllDevices(User user, Call c) throws JSONException {
		JSONArray list = new JSONArray();
		boolean found = false;
		for (Device device : devices.values()) {
			if (device.users.contains(user)) {
				list.put(deviceGps(device, c));
				found |= list.getJSONObject(list.length() - 1).getBoolean("foundData");
			}
		}
		return ok(new JSONObject().put("foundData", found).put("positionDataList", list));
	}

	/** The last fix of the past 24 hours (a GPS one only when LBS is "OFF"); offline after 3 hours without any fix, or with none. */
	private JSONObject deviceGps(Device d, Call c) throws JSONException {
		Fix last = null;
		Fix lastAny = null;
		for (Fix fix : recentFixes(d)) {
			lastAny = fix;
			if (!c.param("LBS").equals("OFF") || fix.position.getBoolean("gps")) last = fix;
		}
		JSONObject gps = new JSONObject().put("imei", d.tracker.getString("imei")).put("deviceName", d.name)
				.put("foundData", last != null).put("deviceSafeZone", safeZones(d)).put("trackingType", d.tracker.optInt("trackingType"))
				.put("overUpdate", lastAny == null || System.currentTimeMillis() - lastAny.at > 3 * 3600000L);
		if (last != null) {
			gps.put("currentTime", format("dd-MM-yyyy HH:mm", last.at)).put("currentLat", last.position.getDouble("lat"))
					.put("currentLon", last.position.getDouble("lon")).put("gps", last.position.getBoolean("gps"))
					.put("bat", lastAny.position.getInt("bat"));
		}
		return gps;
	}

	/** Fields date "dd-MM-yyyy", timeFrom and timeTo "HH:mm", LBS; fixes in one place one after another make one stop. */
	private JSONObject history(Device d, Call c) throws Exception {
		JSONArray stops = new JSONArray();
		JSONObject stop = null;
		for (Fix fix : fixes(d, parse("dd-MM-yyyy", c.param("date")), minutes(c.param("timeFrom")), minutes(c.param("timeTo")))) {
			JSONObject p = fix.position;
			if (c.param("LBS").equals("OFF") && !p.getBoolean("gps")) continue;
			if (stop != null && stop.getDouble("historyLat") == p.getDouble("lat") && stop.getDouble("historyLon") == p.getDouble("lon")
					&& stop.getBoolean("gps") == p.getBoolean("gps")) {
				stop.put("endTime", p.getString("time"));
			} else {
				stop = new JSONObject().put("startTime", p.getString("time")).put("endTime", p.getString("time"))
						.put("historyLat", p.getDouble("lat")).put("historyLon", p.getDouble("lon")).put("gps", p.getBoolean("gps"));
				stops.put(stop);
			}
		}
		return ok(new JSONObject().put("foundData", stops.length() > 0).put("deviceSafeZone", safeZones(d)).put("positionHisDataList", stops));
	}

	/**
	 * Safe-zone alerts of the past 24 hours, newest first: a fix that crosses a zone's edge while
	 * the zone is active (type 0 entering, 1 leaving). An empty imei means all the user's devices.
	 */
	private JSONObject notifications(User user, Call c) throws JSONException {
		String imei = c.param("imei");
		if (!imei.isEmpty() && (!devices.containsKey(imei) || !devices.get(imei).users.contains(user))) return fail(21004);
		List<JSONObject> alerts = new ArrayList<>();
		for (Device d : devices.values()) {
			if (!d.users.contains(user) || !(imei.isEmpty() || imei.equals(d.tracker.getString("imei")))) continue;
			List<Fix> fixes = recentFixes(d);
			for (int i = 1; i < fixes.size(); i++) {
				Fix fix = fixes.get(i);
				for (JSONObject zone : d.zones) {
					boolean inside = inside(zone, fix.position);
					// Alerts are worked out on each call from the replayed fixes rather than kept
					// when they happen. The first fix of the window never raises one, as it has no
					// fix before it to compare with.
					if (active(zone, fix.at) && inside != inside(zone, fixes.get(i - 1).position)) {
						alerts.add(new JSONObject().put("type", inside ? 0 : 1).put("createdDate", fix.at)
								.put("lat", fix.position.getDouble("lat")).put("lon", fix.position.getDouble("lon")).put("imei", d.tracker.getString("imei")));
					}
				}
			}
		}
		alerts.sort((a, b) -> Long.compare(b.optLong("createdDate"), a.optLong("createdDate")));
		int size = Integer.parseInt(c.param("pagesize"));
		int from = Math.min(alerts.size(), Integer.parseInt(c.param("page")) * size);
		return ok(new JSONObject().put("totalNoti", alerts.size())
				.put("deviceNotificationList", new JSONArray(alerts.subList(from, Math.min(alerts.size(), from + size)))));
	}

	private List<Fix> recentFixes(Device d) throws JSONException {
		// The past day is built from the tracker's one fixed daily list: e.g. at 09:30 GMT+7,
		// yesterday's fixes timed 09:31 onward, then today's up to 09:30, oldest first.
		long today = Math.floorDiv(System.currentTimeMillis() + OFFSET, DAY) * DAY - OFFSET;
		int nowMinute = (int) ((System.currentTimeMillis() - today) / 60000);
		List<Fix> fixes = fixes(d, today - DAY, nowMinute + 1, 24 * 60);
		fixes.addAll(fixes(d, today, 0, nowMinute));
		return fixes;
	}

	/** The tracker's fixes on the day that starts at dayStart, between two minutes of the day, up to now. */
	private List<Fix> fixes(Device d, long dayStart, int from, int to) throws JSONException {
		List<Fix> fixes = new ArrayList<>();
		JSONArray positions = d.tracker.getJSONArray("positions");
		for (int i = 0; i < positions.length(); i++) {
			int minute = minutes(positions.getJSONObject(i).getString("time"));
			long at = dayStart + minute * 60000L;
			if (minute >= from && minute <= to && at <= System.currentTimeMillis()) fixes.add(new Fix(at, positions.getJSONObject(i)));
		}
		return fixes;
	}

	private static boolean inside(JSONObject zone, JSONObject position) throws JSONException {
		double lat1 = Math.toRadians(zone.getDouble("lat"));
		double lat2 = Math.toRadians(position.getDouble("lat"));
		double dLon = Math.toRadians(position.getDouble("lon") - zone.getDouble("lng"));
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a)) <= zone.getDouble("radius");
	}

	/** On one of the zone's weekdays (1 January 1970 was a Thursday) and within its hours. */
	private static boolean active(JSONObject zone, long at) throws JSONException {
		long day = Math.floorDiv(at + OFFSET, DAY);
		int minute = (int) ((at + OFFSET - day * DAY) / 60000);
		return zone.getBoolean(DAYS[(int) ((day + 3) % 7)].toLowerCase(Locale.ROOT))
				&& minute >= zone.getInt("startTime") && minute <= zone.getInt("endTime");
	}

	// Helpers

	private static JSONObject ok(Object data) throws JSONException {
		JSONObject reply = new JSONObject().put("status", 1);
		return data == null ? reply : reply.put("data", data);
	}

	private static JSONObject fail(int errorCode) throws JSONException {
		return new JSONObject().put("status", 0).put("errorCode", errorCode);
	}

	private String newId() {
		return String.valueOf(++lastId);
	}

	private static JSONObject find(List<JSONObject> list, String id) {
		for (JSONObject item : list) {
			if (item.optString("id").equals(id)) return item;
		}
		return null;
	}

	private static int minutes(String time) {
		String[] parts = time.trim().split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private static long parse(String pattern, String text) throws java.text.ParseException {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
		format.setTimeZone(ZONE);
		return format.parse(text).getTime();
	}

	private static String format(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
		format.setTimeZone(ZONE);
		return format.format(time);
	}

	/** The language the app asked for in its PLAY_LANG cookie: "uk" for English, anything else Vietnamese. */
	private static boolean english(Call c) {
		return "uk".equals(c.cookies.get("PLAY_LANG"));
	}

	private static String money(Call c, int amount) {
		return String.format(english(c) ? Locale.US : new Locale("vi"), "%,d", amount);
	}

	private static String read(File dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}
}
