package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.R;
import vn.m1s.mkid.dialog.MkidAlert;

/**
 * Accounts with trackers of the server's data file, and the way a user reaches the device list:
 * the login screen, then Manage in the map's menu.
 */
public abstract class DeviceTestBase extends AppTestBase {

	/** Protocol 3, its phone verified for its SIM. */
	protected static final String VERIFIED = "860000000000011";
	/** Protocol 3, not verified yet. */
	protected static final String UNVERIFIED = "860000000000029";
	/** Protocol 3, its SIM changed since its phone was verified. */
	protected static final String SIM_CHANGED = "860000000000037";
	/** Protocol 2: no verification. */
	protected static final String OLD = "860000000000045";

	protected static String token(String imei) {
		return imei.equals(VERIFIED) ? "482913" : imei.equals(UNVERIFIED) ? "735184" : imei.equals(SIM_CHANGED) ? "210467" : "905372";
	}

	/**
	 * A new account holding the trackers given as imei and phone pairs, added as another phone of
	 * the account would; the phone sets whether the tracker counts as verified. Each is named
	 * "Watch" and the last two digits of its imei, with an interval of 5 minutes.
	 */
	protected static String account(String... imeisAndPhones) {
		String email = newAccount();
		String cookie = post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie");
		for (int i = 0; i < imeisAndPhones.length; i += 2) {
			String imei = imeisAndPhones[i];
			post(cookie, "/app/AddDeviceToUser", "imei", imei, "token", token(imei), "deviceName", "Watch" + imei.substring(13),
					"avatar", "mkid1.png", "phoneNumber", imeisAndPhones[i + 1], "intervalminute", "5");
		}
		return email;
	}

	/** Signs in, opens Manage from the map's menu and waits for the devices. */
	protected static DeviceActivity openList(String email, int devices) {
		MapsActivity maps = (MapsActivity) signIn(email, PASSWORD);
		maps.onManageClick(null);
		return loaded((DeviceActivity) next(maps), devices);
	}

	/** Waits until the list shows this many devices from the server. */
	protected static DeviceActivity loaded(DeviceActivity list, int devices) {
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.expandableListView);
		waitUntil(() -> groups.getExpandableListAdapter().getGroupCount() == devices);
		return list;
	}

	/** Opens the device's group on the screen and returns its row of details and actions. */
	protected static View row(DeviceActivity list, int group) {
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.expandableListView);
		groups.expandGroup(group);
		groups.setSelectedGroup(group);
		idle();
		int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
		return groups.getChildAt(flat - groups.getFirstVisiblePosition());
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static void assertShown(View parent, boolean shown, int... ids) {
		for (int id : ids) {
			assertEquals(parent.getResources().getResourceEntryName(id), shown, parent.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}

	/** Presses the positive button of the dialog shown last. */
	protected static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs the action and waits for the alert (MkidAlert) that it leads to; returns its message. */
	protected static String alertAfter(Runnable action) {
		Dialog before = ShadowDialog.getLatestDialog();
		action.run();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof MkidAlert);
		return alertMessage();
	}

	/**
	 * Waits for the dialog that counts down while the watch is asked to confirm its number, and
	 * for the watch's answer, which closes it at the first poll.
	 */
	protected static void assertCountdownEnds(Activity activity) {
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtResendVerifyCode) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView countdown = (TextView) dialog.findViewById(R.id.txtResendVerifyCode);
		Set<String> shown = new HashSet<>();
		waitUntil(() -> {
			shown.add(countdown.getText().toString());
			return !dialog.isShowing();
		});
		assertTrue(shown.toString(), shown.contains(activity.getString(R.string.dialog_add_device_verify_waiting, 57)));
	}

	/** The account's devices on the server. */
	protected static JSONArray devices(String email) {
		String cookie = post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie");
		return post(cookie, "/app/listDevicev2").optJSONArray("data");
	}
}
