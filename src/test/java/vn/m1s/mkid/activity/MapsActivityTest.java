/*
 * Robolectric tests of the map screen run against the test server. Each test builds a fresh
 * account, adds trackers with their tokens and signs in. It then checks markers, popups, the
 * banner, history pins, safe zones, the alert list and the command buttons against what the server
 * returns to a second login made through fix(), historyDeviceV2 or deviceNotificationInfo. Some
 * choices outlive one activity: the picked device, the LBS setting and the safe-zone switch are
 * kept in MkidPreference and read back by a new MapsActivity. MkidApplication.listDeviceGps is
 * replaced on each load, which the tests watch by reference. Zones added to Na are deleted again
 * through dropZones, since every account that adds Na sees them.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.costum.android.widget.LoadMoreListView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.MkidApplication;
import vn.m1s.mkid.R;
import vn.m1s.mkid.local.MkidPreference;
import vn.m1s.mkid.model.DeviceGps;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest extends AppTestBase {

	// Trackers of the server's data file: tracking types 0, 1 and 2 (Tom has no positions); Old speaks protocol 2.
	private static final String BIN = "860000000000011";
	private static final String NA = "860000000000029";
	private static final String TOM = "860000000000037";
	private static final String OLD = "860000000000045";

	@Test
	public void liveMapShowsAllDevicesOrThePickedOneWithItsPopupAndBannerAndKeepsIt() throws Exception {
		String email = newAccount();
		addDevice(email, BIN, "482913", "Bin");
		addDevice(email, NA, "735184", "Na");
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		GoogleMap map = map(maps);
		// With no device picked, the map shows one marker per tracker and the selector reads
		// ALL_DEVICE.
		waitUntil(() -> map.getMarkers().size() == 2);
		assertEquals(maps.getString(R.string.ALL_DEVICE), text(maps.getWindow().getDecorView(), R.id.txtDevice));

		maps.findViewById(R.id.txtDevice).performClick();
		// The picker lists the trackers in the order they were added, with "all" last, so with Bin
		// and Na index 1 is Na and index 2 is all.
		pick(1);
		waitUntil(() -> map.getInfoWindow() != null);
		// LBS ON matches the screen's starting setting, which the LBS test turns off with one
		// press, so the second client sees the same fix.
		JSONObject fix = fix(email, NA, "ON");
		assertEquals(1, map.getMarkers().size());
		// A circle is drawn only for a fix that is not from GPS.
		assertEquals(fix.getBoolean("gps") ? 0 : 1, map.getCircles().size());
		// Device markers are titled "Device_" plus the imei.
		assertEquals("Device_" + NA, map.getInfoWindowMarker().getTitle());
		View popup = map.getInfoWindow();
		assertEquals("Na", text(popup, R.id.txtTitle));
		assertEquals(fix.getString("currentTime"), text(popup, R.id.txtTime));
		assertEquals(maps.getString(R.string.status_online), text(popup, R.id.txtGps));
		assertTrue(text(popup, R.id.txtPos).startsWith(fix.getBoolean("gps") ? "GPS: " : "LBS: "));
		assertEquals(fix.getInt("bat") + "%", text(popup, R.id.txtBat));
		assertEquals(maps.getString(R.string.trackingType_1), text(popup, R.id.txtPin));
		TextView banner = (TextView) maps.findViewById(R.id.txtNotify);
		waitUntil(() -> banner.getVisibility() == View.VISIBLE);
		// The banner holds the online line and, below it, the GPS or LBS line for the same fix.
		assertEquals(maps.getString(R.string.map_devonline) + "\n" + maps.getString(fix.getBoolean("gps") ? R.string.map_usegps : R.string.map_userlbs),
				banner.getText().toString());

		// A new activity reads the picked imei back from MkidPreference, so it opens with Na
		// alone.
		MapsActivity again = Robolectric.buildActivity(MapsActivity.class).setup().get();
		waitUntil(() -> map(again).getMarkers().size() == 1);
		assertEquals("Device_" + NA, map(again).getMarkers().get(0).getTitle());
		assertEquals("Na", text(again.getWindow().getDecorView(), R.id.txtDevice));
		again.findViewById(R.id.txtDevice).performClick();
		pick(2);
		assertEquals(2, map(again).getMarkers().size());
		// Picking "all" shows both markers again and clears the saved imei.
		assertEquals("", new MkidPreference(again).restoreLastSelectDeviceImei());
	}

	/** A geocoder that finds a two-line address everywhere (the app makes a new one for each lookup). */
	@Implements(Geocoder.class)
	public static class TwoLineGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Two address lines and a country let the test see that every line reaches the popup,
			// not only the first.
			Address address = new Address(Locale.ROOT);
			address.setAddressLine(0, "12 Hang Bai");
			address.setAddressLine(1, "Hoan Kiem, Ha Noi");
			address.setCountryName("Vietnam");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = TwoLineGeocoder.class)
	public void devicePopupsShowEveryAddressLineTrackingTypeAndOnlineStateAndADeviceWithoutFixesIsOff() throws Exception {
		String email = newAccount();
		addDevice(email, BIN, "482913", "Bin");
		addDevice(email, NA, "735184", "Na");
		addDevice(email, TOM, "210467", "Tom");
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		GoogleMap map = map(maps);
		// Markers come in the order the trackers were added, which is how they line up with imeis
		// and types below.
		waitUntil(() -> map.getMarkers().size() == 3);
		String[] imeis = {BIN, NA, TOM};
		int[] types = {R.string.trackingType_0, R.string.trackingType_1, R.string.trackingType_2};
		for (int i = 0; i < 3; i++) {
			// Tom has no positions, so its marker uses the off icon and its popup says offline.
			boolean off = imeis[i].equals(TOM);
			Marker marker = map.getMarkers().get(i);
			marker.showInfoWindow();
			idle();
			// The popup joins every address line and then the country with ", ", giving 12 Hang
			// Bai, Hoan Kiem, Ha Noi, Vietnam.
			assertEquals("12 Hang Bai, Hoan Kiem, Ha Noi, Vietnam", text(map.getInfoWindow(), R.id.txtAddress));
			assertEquals(off ? R.drawable.marker_mkid_off : R.drawable.marker_mkid_on, marker.getIcon().getResourceId());
			assertEquals(maps.getString(off ? R.string.status_offline : R.string.status_online), text(map.getInfoWindow(), R.id.txtGps));
			assertEquals(maps.getString(types[i]), text(map.getInfoWindow(), R.id.txtPin));
		}
	}

	@Test
	public void mapRefreshesEveryThirtySecondsAndOnTheRefreshButton() {
		String email = newAccount();
		addDevice(email, BIN, "482913", "Bin");
		addDevice(email, NA, "735184", "Na");
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		MkidApplication app = (MkidApplication) maps.getApplication();
		waitUntil(() -> map(maps).getMarkers().size() == 2);
		// The first load's list; the timed poll must swap in a new object, which is why the waits
		// compare references.
		List<DeviceGps> loaded = app.listDeviceGps;
		waitUntil(() -> app.listDeviceGps != loaded);
		List<DeviceGps> polled = app.listDeviceGps;
		long pressed = SystemClock.uptimeMillis();
		maps.onRefreshClick(null);
		waitUntil(() -> app.listDeviceGps != polled);
		// The refreshed list must arrive less than 30000 ms after the press, so the button brought
		// it and not the next timed poll.
		assertTrue(SystemClock.uptimeMillis() - pressed < 30000);
	}

	@Test
	public void lbsSwitchIsKeptAndMapTypeAndOwnLocationFollowTheButtons() throws Exception {
		String email = newAccount();
		addDevice(email, BIN, "482913", "Bin");
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		GoogleMap map = map(maps);
		waitUntil(() -> map.getMarkers().size() == 1);
		// The screen starts with LBS on; one press turns it off and stores OFF at once.
		maps.findViewById(R.id.btnTrackingLbs).performClick();
		assertEquals("OFF", new MkidPreference(maps).restoreLastTrackingLbs());
		// With LBS off, the marker must sit exactly on the second client's GPS fix, with no
		// circle.
		JSONObject gpsFix = fix(email, BIN, "OFF");
		TextView banner = (TextView) maps.findViewById(R.id.txtNotify);
		waitUntil(() -> maps.getString(R.string.map_type_gps_msg_hint).equals(banner.getText().toString()));
		assertEquals(gpsFix.getDouble("currentLat"), map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(gpsFix.getDouble("currentLon"), map.getMarkers().get(0).getPosition().longitude, 1e-9);
		assertEquals(0, map.getCircles().size());

		RadioGroup types = (RadioGroup) maps.findViewById(R.id.radioGroup);
		// Child 1 of the radio group picks satellite and child 0 picks normal.
		types.getChildAt(1).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		types.getChildAt(0).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

		maps.onShowMyLocationClick(null);
		// With no last known location, the button only shows an alert.
		assertEquals(maps.getString(R.string.not_detect_current_location), shownAlert());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(10.77);
		here.setLongitude(106.7);
		// Once the GPS provider has a last location, the camera moves onto it: 10.77, 106.7.
		shadowOf((LocationManager) maps.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		maps.onShowMyLocationClick(null);
		assertEquals(10.77, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(106.7, map.getCameraPosition().target.longitude, 1e-9);
	}

	@Test
	public void safeZonesSwitchDrawsEachZoneWithItsPopupAndIsKept() throws Exception {
		String email = newAccount();
		addDevice(email, NA, "735184", "Na");
		addZone(email, "Map school", "07:05", "17:45", 250);
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		GoogleMap map = map(maps);
		waitUntil(() -> map.getMarkers().size() == 1);
		((Switch) maps.findViewById(R.id.switchView)).setChecked(true);
		// Zone markers are titled "SafeZone_", the imei and a suffix; the loop keeps the last
		// match, and this test added one zone.
		Marker zone = null;
		for (Marker marker : map.getMarkers()) {
			zone = marker.getTitle().startsWith("SafeZone_" + NA + "_") ? marker : zone;
		}
		assertEquals(21.0210, zone.getPosition().latitude, 1e-9);
		boolean circle = false;
		for (Circle each : map.getCircles()) {
			// The zone's circle is found by the 250 m radius and the centre latitude given to
			// addZone.
			circle |= each.getRadius() == 250 && each.getCenter().latitude == 21.0210;
		}
		assertTrue(circle);
		zone.showInfoWindow();
		assertEquals("Map school", text(map.getInfoWindow(), R.id.txtTitle));
		// The zone popup shows the radius followed by "m", and the hours as "from - to".
		assertEquals(maps.getString(R.string.radius) + ": 250m", text(map.getInfoWindow(), R.id.txtPos));
		assertEquals("07:05 - 17:45", text(map.getInfoWindow(), R.id.txtTime));
		MapsActivity again = Robolectric.buildActivity(MapsActivity.class).setup().get();
		// The switch state is stored and read back by a new activity.
		assertTrue(((Switch) again.findViewById(R.id.switchView)).isChecked());
		// Removes the zone so later accounts that add Na don't see it.
		dropZones(email);
	}

	@Test
	public void historyOfAPickedDeviceDayAndTimesDrawsNumberedPinsAllAtOnceOrOneByOne() throws Exception {
		String email = newAccount();
		addDevice(email, BIN, "482913", "Bin");
		addDevice(email, NA, "735184", "Na");
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		GoogleMap map = map(maps);
		waitUntil(() -> map.getMarkers().size() == 2);
		// The history tab has its own device selector; index 1 picks Na.
		maps.findViewById(R.id.tabLocationHistory).performClick();
		maps.findViewById(R.id.txtHistoryDevice).performClick();
		pick(1);
		String day = pickYesterday(maps);
		setTime(maps, R.id.txtTimeFrom, 6, 0, DialogInterface.BUTTON_POSITIVE);
		setTime(maps, R.id.txtTimeTo, 17, 0, DialogInterface.BUTTON_POSITIVE);
		// Sends the same query the screen sends, as a second client: the day text shown, 06:00 to
		// 17:00, LBS on.
		JSONArray stops = post(cookie(email), "/app/historyDeviceV2", "deviceID", NA, "date", day, "timeFrom", "06:00", "timeTo", "17:00", "LBS", "ON")
				.getJSONObject("data").getJSONArray("positionHisDataList");
		maps.onSearchHistoryClick(null);
		// Every stop becomes one pin, titled HISTORY_ plus its index in the server's order.
		waitUntil(() -> map.getMarkers().size() == stops.length());
		for (int i = 0; i < stops.length(); i++) {
			assertEquals("HISTORY_" + i, map.getMarkers().get(i).getTitle());
			assertEquals(stops.getJSONObject(i).getDouble("historyLat"), map.getMarkers().get(i).getPosition().latitude, 1e-9);
		}
		// A history pin's popup shows the stop's start and end time.
		map.getMarkers().get(0).showInfoWindow();
		assertEquals(stops.getJSONObject(0).getString("startTime") + " - " + stops.getJSONObject(0).getString("endTime"),
				text(map.getInfoWindow(), R.id.txtTime));

		((Switch) maps.findViewById(R.id.switchViewPlayBack)).setChecked(true);
		// With playback on, the search starts with a single pin and adds the others over time.
		maps.onSearchHistoryClick(null);
		waitUntil(() -> map.getMarkers().size() == 1);
		// After two seconds of main-looper time exactly two pins are drawn, and the rest follow
		// until every stop is shown; this needs at least two stops.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(2, map.getMarkers().size());
		waitUntil(() -> map.getMarkers().size() == stops.length());
	}

	@Test
	public void historyPinsStayWhenTheScreenComesBackWithADeviceSelected() throws Exception {
		String email = newAccount();
		addDevice(email, NA, "735184", "Na");
		// Na is the only tracker, so the search needs no device pick.
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		MkidApplication app = (MkidApplication) maps.getApplication();
		GoogleMap map = map(maps);
		waitUntil(() -> map.getMarkers().size() == 1);
		maps.findViewById(R.id.tabLocationHistory).performClick();
		String day = pickYesterday(maps);
		// The screen's times are left untouched, and its pin count must match the server's count
		// for 00:00 to 23:59.
		int stops = post(cookie(email), "/app/historyDeviceV2", "deviceID", NA, "date", day, "timeFrom", "00:00", "timeTo", "23:59", "LBS", "ON")
				.getJSONObject("data").getJSONArray("positionHisDataList").length();
		maps.onSearchHistoryClick(null);
		waitUntil(() -> map.getMarkers().size() == stops);
		List<DeviceGps> loaded = app.listDeviceGps;
		// Pausing and resuming restarts the live loading, which shows when listDeviceGps is
		// replaced.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(maps);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(maps);
		waitUntil(() -> app.listDeviceGps != loaded);
		// Thirty seconds of looper time spans a timed poll; waitFor with a 2000 limit must not see
		// the pin count change, and the first pin must still be a history pin.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertFalse(waitFor(() -> map.getMarkers().size() != stops, 2000));
		assertEquals("HISTORY_0", map.getMarkers().get(0).getTitle());
	}

	@Test
	public void historyRefusesARangeThatEndsBeforeItStartsIgnoresACancelledTimeAndSaysWhenADayHasNoData() {
		String email = newAccount();
		addDevice(email, TOM, "210467", "Tom");
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		maps.findViewById(R.id.tabLocationHistory).performClick();
		pickYesterday(maps);
		setTime(maps, R.id.txtTimeFrom, 10, 30, DialogInterface.BUTTON_POSITIVE);
		// 10:30 to 10:15 ends before it starts, so the search is refused with an alert.
		setTime(maps, R.id.txtTimeTo, 10, 15, DialogInterface.BUTTON_POSITIVE);
		maps.onSearchHistoryClick(null);
		assertEquals(maps.getString(R.string.map_history_wrong_time), shownAlert());
		// An end of 9:45 is refused the same way.
		setTime(maps, R.id.txtTimeTo, 9, 45, DialogInterface.BUTTON_POSITIVE);
		maps.onSearchHistoryClick(null);
		assertEquals(maps.getString(R.string.map_history_wrong_time), shownAlert());
		// An end equal to the start, 10:30 to 10:30, passes the check.
		setTime(maps, R.id.txtTimeTo, 10, 30, DialogInterface.BUTTON_POSITIVE);
		// A start turned past the end and cancelled is not kept.
		setTime(maps, R.id.txtTimeFrom, 11, 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("10:30", text(maps.getWindow().getDecorView(), R.id.txtTimeFrom));
		maps.onSearchHistoryClick(null);
		// Tom has no positions, so the accepted search ends in DATA_NOT_FOUND.
		waitUntil(() -> maps.getString(R.string.DATA_NOT_FOUND).equals(shownAlert()));
	}

	@Test
	public void safeZoneAlertsComeTenAPageAndATapShowsThePlace() throws Exception {
		String email = newAccount();
		addDevice(email, NA, "735184", "Na");
		addDevice(email, TOM, "210467", "Tom");
		for (int i = 0; i < 4; i++) {
			// Each zone covers the whole day with a 20 m radius.
			addZone(email, "Map school " + i, "00:00", "23:59", 20);
		}
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		waitUntil(() -> map(maps).getMarkers().size() == 2);
		maps.findViewById(R.id.txtDevice).performClick();
		// Picking a single device opens its alert list, which loads ten alerts first.
		pick(0);
		ListView list = (ListView) maps.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter().getCount() == 10);
		// Asks for page 0 with page size 20 as a second client; its first ten entries must line up
		// with the screen's ten rows.
		JSONObject page = post(cookie(email), "/app/deviceNotificationInfo", "imei", NA, "page", "0", "pagesize", "20").getJSONObject("data");
		assertEquals(View.VISIBLE, maps.findViewById(R.id.notificationHistory).getVisibility());
		// Read in the watches' own zone, GMT+7, where a page of these alerts always holds some after 13:00.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
		try {
			SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < 10; i++) {
				JSONObject alert = page.getJSONArray("deviceNotificationList").getJSONObject(i);
				View row = list.getAdapter().getView(i, null, list);
				assertEquals(time.format(alert.getLong("createdDate")), text(row, R.id.txtTime));
				// Type 0 maps to NOTIFICATION_TYPE_0 and any other type to NOTIFICATION_TYPE_1.
				assertEquals(maps.getString(alert.getInt("type") == 0 ? R.string.NOTIFICATION_TYPE_0 : R.string.NOTIFICATION_TYPE_1), text(row, R.id.txtStatus));
			}
		} finally {
			// Restoring the zone in finally keeps GMT+7 out of later tests even when an assertion
			// fails.
			TimeZone.setDefault(zone);
		}
		int total = page.getInt("totalNoti");
		((LoadMoreListView) list).onScroll(list, 2, 8, 10);
		waitUntil(() -> list.getAdapter().getCount() == Math.min(20, total));

		JSONObject first = page.getJSONArray("deviceNotificationList").getJSONObject(0);
		// Tapping an alert leaves only Na's marker, placed at the alert's own latitude and
		// longitude.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(1, map(maps).getMarkers().size());
		assertEquals("Device_" + NA, map(maps).getMarkers().get(0).getTitle());
		assertEquals(first.getDouble("lat"), map(maps).getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(first.getDouble("lon"), map(maps).getMarkers().get(0).getPosition().longitude, 1e-9);

		maps.findViewById(R.id.txtDevice).performClick();
		pick(1);
		// Picking Tom hides the alert panel.
		waitUntil(() -> maps.findViewById(R.id.notificationHistory).getVisibility() == View.GONE);
		dropZones(email);
	}

	@Test
	public void sosAndLocateNowReachTheServerForTheSelectedDevice() {
		String email = newAccount();
		addDevice(email, BIN, "482913", "Bin");
		// Gives Bin a phone number; the last test shows the server refuses SOS for a tracker
		// without one.
		post(cookie(email), "/app/updateDeviceInfo", "imei", BIN, "deviceName", "Bin", "avatar", "mkid1.png",
				"phoneNumber", "0912000011", "intervalminute", "5");
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		waitUntil(() -> map(maps).getMarkers().size() == 1);
		// A single tracker needs no pick, and with its phone set SOS, locate, call and safe-zone
		// editing are all visible.
		assertButtons(maps, View.VISIBLE, View.VISIBLE, View.VISIBLE);
		String sent = maps.getString(R.string.SEND_REQUEST_SUCCESS);
		maps.findViewById(R.id.btnSos).performClick();
		waitUntil(() -> sent.equals(shownAlert()));
		// server.lastCode reads the last command sent to that phone: SOS first, then Position.
		assertEquals("SOS", server.lastCode("0912000011"));
		maps.findViewById(R.id.btnCurrentPosition).performClick();
		waitUntil(() -> sent.equals(shownAlert()));
		assertEquals("Position", server.lastCode("0912000011"));
	}

	@Test
	public void commandButtonsFollowTheDeviceAndItsProtocolAndTheServerRefusesADeviceWithoutPhone() {
		String email = newAccount();
		addDevice(email, BIN, "482913", "Bin");
		addDevice(email, OLD, "905372", "Old");
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		waitUntil(() -> map(maps).getMarkers().size() == 2);
		// With two trackers and none picked, every command button is hidden.
		assertButtons(maps, View.GONE, View.GONE, View.GONE);
		maps.findViewById(R.id.txtDevice).performClick();
		pick(1);
		// Old speaks protocol 2, so only safe-zone editing is shown.
		assertButtons(maps, View.GONE, View.GONE, View.VISIBLE);
		maps.findViewById(R.id.txtDevice).performClick();
		pick(0);
		// Bin gets SOS and locate but, without a phone, no call button; pressing SOS still reaches
		// the server, which answers ERROR_21006.
		assertButtons(maps, View.VISIBLE, View.GONE, View.VISIBLE);
		maps.findViewById(R.id.btnSos).performClick();
		waitUntil(() -> maps.getString(R.string.ERROR_21006).equals(shownAlert()));
	}

	/**
	 * SOS and locate always share one visibility, so one argument checks both.
	 */
	private static void assertButtons(MapsActivity maps, int sosAndLocate, int call, int editSafeZone) {
		assertEquals(sosAndLocate, maps.findViewById(R.id.btnSos).getVisibility());
		assertEquals(sosAndLocate, maps.findViewById(R.id.btnCurrentPosition).getVisibility());
		assertEquals(call, maps.findViewById(R.id.btnCall).getVisibility());
		assertEquals(editSafeZone, maps.findViewById(R.id.btnMapEditSafeZone).getVisibility());
	}

	private static GoogleMap map(MapsActivity maps) {
		// Reads the map from the fragment with id map on each call.
		return ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The message of the latest dialog if it is an alert, else null (a picker or the loading dialog). */
	private static String shownAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.txtMessage);
		return message == null ? null : message.getText().toString();
	}

	/** Turns the number picker of the device dialog just opened to the index and presses OK. */
	private static void pick(int index) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(index);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks yesterday in the history day dialog and returns it as the screen shows it. */
	private static String pickYesterday(MapsActivity maps) {
		Calendar day = Calendar.getInstance();
		// One day back from now, with month and year rolling over as Calendar does.
		day.add(Calendar.DAY_OF_MONTH, -1);
		maps.findViewById(R.id.txtHistoryDay).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The screen must show the picked day as dd-MM-yyyy; that text is what the tests send as
		// the date.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(day.getTime()), text(maps.getWindow().getDecorView(), R.id.txtHistoryDay));
		return text(maps.getWindow().getDecorView(), R.id.txtHistoryDay);
	}

	private static void setTime(MapsActivity maps, int id, int hour, int minute, int button) {
		maps.findViewById(id).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		// The button chosen decides between OK and cancel; the range test uses cancel to check
		// that a cancelled time is dropped.
		dialog.getButton(button).performClick();
		idle();
	}

	private static String cookie(String email) {
		// Logs in again on each call and returns the cookie field of the answer.
		return post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie");
	}

	/** The device's position as the server sends it to a second client. */
	private static JSONObject fix(String email, String imei, String lbs) throws Exception {
		// The lbs argument goes out as the LBS flag; callers set it to match the screen's switch.
		return post(cookie(email), "/app/mapDeviceV2", "imei", imei, "LBS", lbs).getJSONObject("data");
	}

	/** Adds to Na a safe zone around its school, every day. */
	private static void addZone(String email, String name, String from, String to, int metres) {
		// Centre 21.0210, 105.8150 with all seven days checked; the radius and hours come from the
		// caller.
		post(cookie(email), "/app/AddSafezone", "imei", NA, "safeZoneName", name, "centerLat", "21.0210", "centerLon", "105.8150",
				"radius", "" + metres, "TimeFrom", from, "TimeTo", to, "CheckMon", "Y", "CheckTue", "Y", "CheckWed", "Y",
				"CheckThu", "Y", "CheckFri", "Y", "CheckSat", "Y", "CheckSun", "Y");
	}

	/** Deletes the zones this class added to Na, which every account that adds Na would see. */
	private static void dropZones(String email) throws Exception {
		// Reads Na's zones from the map endpoint, where they are listed under deviceSafeZone.
		JSONArray zones = fix(email, NA, "ON").getJSONObject("deviceSafeZone").getJSONArray("safeZoneList");
		for (int i = 0; i < zones.length(); i++) {
			// Matching on the "Map school" prefix covers both the plain and the numbered names
			// this class uses.
			if (zones.getJSONObject(i).getString("zoneName").startsWith("Map school")) {
				post(cookie(email), "/app/DelSafezone", "imei", NA, "safezoneId", zones.getJSONObject(i).getString("id"));
			}
		}
	}
}
