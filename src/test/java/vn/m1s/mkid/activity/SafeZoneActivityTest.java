/*
 * Tests the safe-zone screen of one watch against a server the whole suite shares. Each test makes
 * a new account holding the watch and logs in through the server's API to get a cookie for direct
 * calls. It clears the watch's zones and alert settings before and after, since other tests use
 * the same watch. The screen is opened through the map screen; its map, circles and markers are
 * driven through the GoogleMap listeners, and dialogs are answered through their positive buttons.
 * Results are checked on screen and by reading the zones and alert settings back from the server.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.MkidApplication;
import vn.m1s.mkid.R;
import vn.m1s.mkid.local.MkidPreference;

@RunWith(RobolectricTestRunner.class)
public class SafeZoneActivityTest extends AppTestBase {

	/**
	 * The same IMEI is used by every test, which is why reset must leave it clean.
	 */
	private static final String IMEI = "860000000000011";
	private String email;
	private String cookie;

	/** A new account with the watch "Lan", whose zones and alerts other tests may have left set. */
	@Before
	public void newAccountWithTheWatch() {
		email = newAccount();
		addDevice(email, IMEI, "482913", "Lan");
		cookie = post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie");
		// Runs after the cookie is set, since reset needs it to delete zones a previous test may
		// have left.
		reset();
	}

	/** The server is shared by the suite: the watch is left with no zone and alerts off. */
	@After
	public void reset() {
		JSONArray zones = zones();
		// Deletes each zone the server lists, by its id.
		for (int i = 0; i < zones.length(); i++) {
			post(cookie, "/app/DelSafezone", "imei", IMEI, "safezoneId", zones.optJSONObject(i).optString("id"));
		}
		// Turns every alert channel off and sets the alert count back to 1.
		post(cookie, "/app/EditDevSafezone", "imei", IMEI, "notifySMS", "0", "notifyEmail", "0", "notifyApp", "0", "numberNotify", "1");
	}

	@Test
	public void viewShowsTheDeviceWithAllZonesOrThePickedOne() {
		addZone("School", "21.0380", "105.8420", "800");
		addZone("Home", "21.0302", "105.8497", "500");
		SafeZoneActivity screen = open();
		GoogleMap map = map(screen);
		// Waits for both zones and for the watch's info window, which appear once the server's
		// positions are drawn.
		waitUntil(() -> map.getCircles().size() == 2 && map.getInfoWindow() != null);
		// Markers are told apart by title prefix: Device_ for the watch, SafeZone_ for a zone and
		// DragResize_ for the resize handle.
		assertEquals("Device_" + IMEI, map.getInfoWindowMarker().getTitle());
		assertEquals("Lan", text(map.getInfoWindow().findViewById(R.id.txtTitle)));
		assertEquals(screen.getString(R.string.ALL_SAFE_ZONE), text(screen.findViewById(R.id.txtSafeZone)));

		// Index 1 is the second zone added, Home, so only its 500 m circle is left on the map.
		pick(screen, 1);
		assertEquals(1, map.getCircles().size());
		assertEquals(500, map.getCircles().get(0).getRadius(), 0.1);
		assertEquals("Home", text(screen.findViewById(R.id.txtSafeZone)));
		marker(map, "SafeZone_").showInfoWindow();
		View popup = map.getInfoWindow();
		assertEquals("Home", text(popup.findViewById(R.id.txtTitle)));
		assertEquals(screen.getString(R.string.radius) + ": 500m", text(popup.findViewById(R.id.txtPos)));
		// The time and weekdays come from addZone's fixed 07:00 to 16:30, Monday to Friday.
		assertEquals("07:00 - 16:30", text(popup.findViewById(R.id.txtTime)));
		// Expected day names are the default locale's short weekdays, joined by commas from Monday
		// to Friday.
		String[] days = DateFormatSymbols.getInstance().getShortWeekdays();
		assertEquals(days[Calendar.MONDAY] + ", " + days[Calendar.TUESDAY] + ", " + days[Calendar.WEDNESDAY] + ", " + days[Calendar.THURSDAY]
				+ ", " + days[Calendar.FRIDAY], text(popup.findViewById(R.id.txtDay)));
	}

	@Test
	public void addSavesANewZoneMovedAndResizedOnTheMap() {
		SafeZoneActivity screen = open();
		GoogleMap map = map(screen);
		screen.onAddNewTabClick(null);
		// Adding a zone draws one new circle, starting at 500 m.
		Circle circle = map.getCircles().get(0);
		assertEquals(500, circle.getRadius(), 0.1);
		type(screen, R.id.txtSafeZone, "Park");
		((CheckBox) screen.findViewById(R.id.chkSat)).setChecked(false);
		((CheckBox) screen.findViewById(R.id.chkSun)).setChecked(false);
		// Saturday and Sunday are unticked and the times are set to 7:30 and 17:45.
		screen.onSelectFromFromClick(null);
		setTime(7, 30);
		screen.onSelectFromToClick(null);
		setTime(17, 45);
		LatLng centre = new LatLng(21.04, 105.84);
		// A long press moves the circle's centre to the pressed point.
		map.getOnMapLongClickListener().onMapLongClick(centre);
		assertEquals(21.04, circle.getCenter().latitude, 0);
		// The handle is dragged 8000 m due east, yet the radius stops at 5000 m and the label
		// reads 5.0 KM.
		drag(map, SphericalUtil.computeOffset(centre, 8000, 90));
		assertEquals(5000, circle.getRadius(), 0.1);
		assertEquals("R: " + String.format("%.1f", 5.0) + "KM", text(screen.findViewById(R.id.txtNotify)));

		screen.onSafeZoneSaveClick(null);
		// The save is done once the edit button shows again and the name field holds the new
		// zone's name.
		waitUntil(() -> screen.findViewById(R.id.btnEdit).getVisibility() == View.VISIBLE
				&& text(screen.findViewById(R.id.txtSafeZone)).equals("Park"));
		JSONObject zone = zones().optJSONObject(0);
		assertEquals("Park", zone.optString("zoneName"));
		assertEquals(21.04, zone.optDouble("lat"), 1e-9);
		// The server keeps the radius in kilometres, 5000 m being 5.0, and times as minutes after
		// midnight: 7:30 is 450 and 17:45 is 1065.
		assertEquals(5.0, zone.optDouble("radius"), 1e-3);
		assertEquals(7 * 60 + 30, zone.optInt("startTime"));
		assertEquals(17 * 60 + 45, zone.optInt("endTime"));
		assertTrue(zone.optBoolean("fri"));
		assertFalse(zone.optBoolean("sat"));
		// After the save the map holds one circle, not the draft plus the saved zone.
		assertEquals(1, map.getCircles().size());
	}

	@Test
	public void editSavesTheChangedZoneAndCancelLeavesItAsItWas() {
		addZone("School", "21.0380", "105.8420", "800");
		SafeZoneActivity screen = open();
		GoogleMap map = map(screen);
		pick(screen, 0);
		screen.onSafeZoneEditClick(null);
		type(screen, R.id.txtSafeZone, "Old school");
		screen.onSafeZoneSaveClick(null);
		waitUntil(() -> screen.findViewById(R.id.btnEdit).getVisibility() == View.VISIBLE
				&& text(screen.findViewById(R.id.txtSafeZone)).equals("Old school"));
		assertEquals("Old school", zones().optJSONObject(0).optString("zoneName"));

		screen.onSafeZoneEditClick(null);
		type(screen, R.id.txtSafeZone, "Gone");
		// The name and centre are changed here but then cancelled.
		map.getOnMapLongClickListener().onMapLongClick(new LatLng(21.05, 105.83));
		screen.onSafeZoneCancelClick(null);
		// Cancel must redraw the zone at its stored centre, latitude 21.038.
		waitUntil(() -> map.getCircles().size() == 1 && map.getCircles().get(0).getCenter().latitude == 21.038);
		assertEquals("Old school", text(screen.findViewById(R.id.txtSafeZone)));
		assertEquals(21.038, zones().optJSONObject(0).optDouble("lat"), 0);
		assertEquals("Old school", zones().optJSONObject(0).optString("zoneName"));
	}

	@Test
	public void deleteRemovesTheZoneAfterTheConfirmAndThenNoZoneIsLeftToPick() {
		addZone("School", "21.0380", "105.8420", "800");
		SafeZoneActivity screen = open();
		GoogleMap map = map(screen);
		pick(screen, 0);
		screen.onSafeZoneDeleteClick(null);
		assertEquals(screen.getString(R.string.ARE_YOU_SURE_WANT_TO_DELETE_THIS_ZONE),
				text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
		// Confirms the delete in the dialog.
		ok();
		waitUntil(() -> zones().length() == 0 && map.getCircles().isEmpty());
		assertEquals(screen.getString(R.string.ALL_SAFE_ZONE), text(screen.findViewById(R.id.txtSafeZone)));
		screen.onSelectSafeZoneClick(null);
		// With no zone left, opening the zone picker shows an alert instead of a list.
		assertEquals(screen.getString(R.string.NOT_FOUND_ZONE_NAME), alertMessage());
	}

	@Test
	public void alertSettingsAreSavedWhenSwitchedOnAndOff() {
		SafeZoneActivity screen = open();
		Switch alerts = (Switch) screen.findViewById(R.id.switchView);
		// Switching alerts on opens a settings dialog; nothing is saved until it is confirmed.
		alerts.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(2);
		((Switch) dialog.findViewById(R.id.chkSms)).setChecked(true);
		((Switch) dialog.findViewById(R.id.chkPush)).setChecked(true);
		// The seek bar at 2 is saved as a count of 3; SMS and push are on and email stays off.
		ok();
		waitUntil(() -> settings().optBoolean("notifySMS"));
		assertEquals(3, settings().optInt("countSendSMS"));
		assertTrue(settings().optBoolean("notifyApp"));
		assertFalse(settings().optBoolean("notifyEmail"));
		assertTrue(alerts.isChecked());

		// Switching off saves at once, with no dialog, and turns SMS and app alerts off on the
		// server.
		alerts.performClick();
		waitUntil(() -> !settings().optBoolean("notifySMS"));
		assertFalse(settings().optBoolean("notifyApp"));
		assertFalse(alerts.isChecked());
	}

	@Test
	public void alertSettingsLeftWithBackTurnTheSwitchOffAndTheNextTapOpensThemAgain() {
		SafeZoneActivity screen = open();
		Switch alerts = (Switch) screen.findViewById(R.id.switchView);
		alerts.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancelling the dialog, as the back key would, must leave the switch off and save
		// nothing.
		dialog.cancel();
		idle();
		assertFalse(alerts.isChecked());
		alerts.performClick();
		// The next tap opens a new dialog, not the cancelled one.
		assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(settings().optBoolean("notifyApp"));
	}

	@Test
	public void checksRefuseAnEmptyNameAnEndNotAfterTheStartNoWeekdayAndATooSmallRadius() {
		SafeZoneActivity screen = open();
		GoogleMap map = map(screen);
		screen.onAddNewTabClick(null);
		// A name of only spaces counts as empty.
		type(screen, R.id.txtSafeZone, "  ");
		screen.onSafeZoneSaveClick(null);
		assertEquals(screen.getString(R.string.ERROR_40001), alertMessage());

		type(screen, R.id.txtSafeZone, "Gym");
		screen.onSelectFromFromClick(null);
		setTime(10, 0);
		screen.onSelectFromToClick(null);
		// An end before the start is refused, and so is an end equal to it.
		setTime(9, 30);
		screen.onSafeZoneSaveClick(null);
		assertEquals(screen.getString(R.string.safezone_time_invalid), alertMessage());
		screen.onSelectFromToClick(null);
		setTime(10, 0);
		screen.onSafeZoneSaveClick(null);
		assertEquals(screen.getString(R.string.safezone_time_invalid), alertMessage());

		screen.onSelectFromToClick(null);
		setTime(11, 0);
		// With every weekday unticked the save is refused.
		for (int id : new int[] {R.id.chkMon, R.id.chkTue, R.id.chkWed, R.id.chkThu, R.id.chkFri, R.id.chkSat, R.id.chkSun}) {
			((CheckBox) screen.findViewById(id)).setChecked(false);
		}
		screen.onSafeZoneSaveClick(null);
		assertEquals(screen.getString(R.string.ERROR_40007), alertMessage());

		// Dragging the handle to 100 m leaves the radius at 500 m.
		drag(map, SphericalUtil.computeOffset(map.getCircles().get(0).getCenter(), 100, 90));
		assertEquals(500, map.getCircles().get(0).getRadius(), 0.1);
		// None of the refused saves reached the server.
		assertEquals(0, zones().length());
	}

	@Test
	public void theServerRefusalsAreShown() {
		// Ten zones already exist, so the server refuses an eleventh.
		for (int i = 0; i < 10; i++) {
			addZone("Zone " + i, "21.03", "105.85", "500");
		}
		SafeZoneActivity screen = open();
		screen.onAddNewTabClick(null);
		type(screen, R.id.txtSafeZone, "One more");
		screen.onSafeZoneSaveClick(null);
		// Waits until the latest dialog has a message view, that is, the server's answer has been
		// shown.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage) != null);
		assertEquals(screen.getString(R.string.ERROR_40005), alertMessage());

		// Logs the app's own session out, so the screen's next call is refused and the switch
		// falls back to off.
		post(new MkidPreference(screen).getLoginCookie(), "/app/logout");
		Switch alerts = (Switch) screen.findViewById(R.id.switchView);
		alerts.performClick();
		ok();
		waitUntil(() -> !alerts.isChecked());
		assertEquals(screen.getString(R.string.ERROR_10001), alertMessage());
	}

	private void addZone(String name, String lat, String lng, String radius) {
		post(cookie, "/app/AddSafezone", "imei", IMEI, "safeZoneName", name, "centerLat", lat, "centerLon", lng, "radius", radius,
				"TimeFrom", "07:00", "TimeTo", "16:30", "CheckMon", "Y", "CheckTue", "Y", "CheckWed", "Y", "CheckThu", "Y", "CheckFri", "Y",
				"CheckSat", "N", "CheckSun", "N");
	}

	/** The watch's safe-zone settings as the server has them. */
	private JSONObject settings() {
		// Takes the first device listed; each test's account holds only the one watch.
		return post(cookie, "/app/mapAllDeviceV2", "LBS", "ON").optJSONObject("data").optJSONArray("positionDataList").optJSONObject(0)
				.optJSONObject("deviceSafeZone");
	}

	private JSONArray zones() {
		return settings().optJSONArray("safeZoneList");
	}

	/** Signs in, picks the watch on the map and opens its safe zones from there. */
	private SafeZoneActivity open() {
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		MkidApplication app = (MkidApplication) maps.getApplication();
		// The device picker needs the app's device list, which fills in the background after
		// sign-in.
		waitUntil(() -> !app.listDeviceGps.isEmpty());
		maps.onSelectDeviceClick(null);
		// Confirms the device picker with the only watch selected.
		ok();
		maps.onEditSafeZoneClick(null);
		SafeZoneActivity screen = (SafeZoneActivity) next(maps);
		// The screen draws the cached positions first, then redraws when the server's come.
		settle();
		waitUntil(() -> map(screen).getInfoWindow() != null);
		return screen;
	}

	/** Picks a zone, or the "all" entry after them, in the number picker of the zone name field. */
	private static void pick(SafeZoneActivity screen, int index) {
		screen.onSelectSafeZoneClick(null);
		((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker)).setValue(index);
		ok();
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before returning.
		idle();
	}

	private static void setTime(int hour, int minute) {
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The chosen time goes into the dialog and is applied by its positive button.
		dialog.updateTime(hour, minute);
		ok();
	}

	/** Drags the resize handle to the point, as a finger would. */
	private static void drag(GoogleMap map, LatLng to) {
		Marker handle = marker(map, "DragResize_");
		// The three drag callbacks are called in the order the map makes them, with the handle
		// moved between start and drag.
		map.getOnMarkerDragListener().onMarkerDragStart(handle);
		handle.setPosition(to);
		map.getOnMarkerDragListener().onMarkerDrag(handle);
		map.getOnMarkerDragListener().onMarkerDragEnd(handle);
	}

	private static Marker marker(GoogleMap map, String prefix) {
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().startsWith(prefix)) {
				return marker;
			}
		}
		// Null when no marker title has the prefix.
		return null;
	}

	private static GoogleMap map(SafeZoneActivity screen) {
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
