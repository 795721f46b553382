/*
 * Robolectric tests that build accounts on the test server, sign in, open the device list from the
 * map and press the buttons of each tracker's row, checking the screen and, where it matters, the
 * server. Each test starts from a fresh account made by account(), so the list it opens holds only
 * the trackers it names. Rows are reached through row(), which expands the wanted group first.
 * Answers that end in an alert are read through alertAfter, which waits for a new MkidAlert.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.R;
import vn.m1s.mkid.login.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest extends DeviceTestBase {

	@Test
	public void theListShowsEachDeviceWithTheActionsOfItsState() {
		// Three trackers, each with a row layout of its own; openList returns only once the list
		// holds all three groups.
		DeviceActivity list = openList(account(VERIFIED, "0912000011", UNVERIFIED, "0900000029", OLD, "0912000045"), 3);
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.expandableListView);
		// The list opens with its first group already expanded, before row() touches it.
		assertTrue(groups.isGroupExpanded(0));

		View verified = row(list, 0);
		// After row(0) the header is the first visible child; its name comes from account(), which
		// uses "Watch" plus the imei's last two digits, so 860000000000011 gives Watch11.
		assertEquals(list.getString(R.string.table_group_device, "Watch11"), text(groups.getChildAt(0), R.id.txtDeviceName));
		assertEquals(VERIFIED, text(verified, R.id.txtDeviceImei));
		assertEquals("0912000011", text(verified, R.id.txtDevicePhoneNumber));
		// Every tracker made by account() is added with intervalminute 5.
		assertEquals("5", text(verified, R.id.txtTrackingInterval));
		assertEquals(list.getString(R.string.warning_verify), text(verified, R.id.lblVerifyInfo));
		assertShown(verified, true, R.id.btnBalance, R.id.btnPayCard, R.id.btnVerify2, R.id.btnCall, R.id.btnSms);
		assertShown(verified, false, R.id.btnVerify);

		View unverified = row(list, 1);
		// Expanding the second group through row() closes the first, so only one device's details
		// are open at once.
		assertFalse(groups.isGroupExpanded(0));
		assertEquals(list.getString(R.string.warning_not_verify), text(unverified, R.id.lblVerifyInfo));
		assertShown(unverified, true, R.id.btnVerify);
		assertShown(unverified, false, R.id.btnBalance, R.id.btnPayCard, R.id.btnCall, R.id.btnSms);

		View old = row(list, 2);
		assertShown(old, true, R.id.btnCall, R.id.btnSms);
		// A protocol 2 tracker has no verification, so the verify label, both verify buttons and
		// the balance button are hidden while call and SMS stay.
		assertShown(old, false, R.id.lblVerifyInfo, R.id.btnVerify, R.id.btnVerify2, R.id.btnBalance);
	}

	@Test
	public void theVerifyButtonWaitsUntilTheWatchConfirmsItsNumber() {
		// In the first test the same tracker stays unverified with phone 0900000029; with this
		// phone the server confirms it, which the rest of the test relies on.
		DeviceActivity list = openList(account(UNVERIFIED, "0912000029"), 1);
		row(list, 0).findViewById(R.id.btnVerify).performClick();
		// The countdown dialog must show 57 seconds left at some point, then close on the watch's
		// answer.
		assertCountdownEnds(list);
		// The row is rebuilt as verified: the balance button appears and the label switches to the
		// verified warning.
		waitUntil(() -> row(list, 0).findViewById(R.id.btnBalance).getVisibility() == View.VISIBLE);
		assertEquals(list.getString(R.string.warning_verify), text(row(list, 0), R.id.lblVerifyInfo));
	}

	@Test
	public void aDeviceIsDeletedAfterTheConfirmAndTheLastOneLeadsToTheAddScreen() {
		String email = account(VERIFIED, "0912000011", OLD, "0912000045");
		DeviceActivity list = openList(email, 2);
		// Row 1 is the protocol 2 tracker; deleting it first leaves the verified one for the
		// last-device case.
		row(list, 1).findViewById(R.id.btnTrash).performClick();
		assertEquals(list.getString(R.string.label_confirm_delete_device), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		confirm();
		// After the confirm the list reloads from the server and must shrink to one group.
		loaded(list, 1);
		assertEquals(VERIFIED, text(row(list, 0), R.id.txtDeviceImei));

		row(list, 0).findViewById(R.id.btnTrash).performClick();
		confirm();
		// Deleting the only device left opens the add screen instead of an empty list, and the
		// server holds no devices for the account.
		assertEquals(AddDeviceActivity.class, next(list).getClass());
		assertEquals(0, devices(email).length());
	}

	@Test
	public void theBalanceGrowsByATopUpCard() {
		DeviceActivity list = openList(account(VERIFIED, "0912000011"), 1);
		// Each test uses its own card number, since a used card is refused.
		String topUp = payCard(list, "512340000001");
		assertTrue(topUp, topUp.contains("20.000"));
		String balance = alertAfter(() -> row(list, 0).findViewById(R.id.btnBalance).performClick());
		// The balance alert must end with the same text after the last colon as the top-up answer,
		// so the balance matches the one the top-up reported.
		assertTrue(balance, balance.endsWith(topUp.substring(topUp.lastIndexOf(':'))));
	}

	@Test
	public void aCardIsRefusedWhenEmptyUnknownOrUsed() {
		DeviceActivity list = openList(account(VERIFIED, "0912000011"), 1);
		// Empty, unknown and reused cards each give their own error; 512340000002 is accepted once
		// and refused on the second try.
		assertEquals(list.getString(R.string.ERROR_80002), payCard(list, ""));
		assertEquals(list.getString(R.string.ERROR_80001), payCard(list, "512349999999"));
		payCard(list, "512340000002");
		assertEquals(list.getString(R.string.ERROR_80003), payCard(list, "512340000002"));
	}

	@Test
	public void aPlainTextAnswerEndsTheWaitWithTheNetworkError() throws Exception {
		DeviceActivity list = openList(account(VERIFIED, "0912000011"), 1);
		String error = list.getString(R.string.error_network);
		// alertWhileNotFound runs the action against the given server path and returns the alert;
		// balance, top-up and delete must each end in error_network.
		assertEquals(error, alertWhileNotFound("/app/balance", () -> row(list, 0).findViewById(R.id.btnBalance).performClick()));
		assertEquals(error, alertWhileNotFound("/app/paycard", () -> payCard(list, "512340000003")));
		assertEquals(error, alertWhileNotFound("/app/DeldevInfoFromUsr", () -> {
			row(list, 0).findViewById(R.id.btnTrash).performClick();
			confirm();
		}));
	}

	@Test
	public void theDeviceIsCalledOrTextedWithItsNumber() {
		next(Robolectric.buildActivity(SplashActivity.class).setup().get());
		DeviceActivity list = openList(account(VERIFIED, "0912000011"), 1);
		row(list, 0).findViewById(R.id.btnCall).performClick();
		// Call opens the dialer with the tracker's phone rather than placing the call.
		Intent dial = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0912000011", dial.getDataString());

		AlertDialog picker = smsPicker(list);
		ListAdapter items = picker.getListView().getAdapter();
		// The picker holds five entries, with composing a free message first; the second entry
		// sends WHERE# to the tracker's number.
		assertEquals(5, items.getCount());
		assertEquals(list.getString(R.string.sms_soan), items.getItem(0));
		assertEquals("Hỏi vị trí của đồng hồ", items.getItem(1));
		shadowOf(picker).clickOnItem(1);
		Intent sms = shadowOf(list).getNextStartedActivity();
		assertEquals("sms:0912000011", sms.getDataString());
		assertEquals("WHERE#", sms.getStringExtra("sms_body"));

		// With phone type NONE both actions answer with an alert, and a list opened afterwards
		// hides the two buttons.
		shadowOf((TelephonyManager) list.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(list.getString(R.string.call_no_support), alertAfter(() -> row(list, 0).findViewById(R.id.btnCall).performClick()));
		AlertDialog again = smsPicker(list);
		assertEquals(list.getString(R.string.sms_no_support), alertAfter(() -> shadowOf(again).clickOnItem(0)));
		DeviceActivity without = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		loaded(without, 1);
		assertShown(row(without, 0), false, R.id.btnCall, R.id.btnSms);
	}

	/**
	 * Presses SMS on the first row and returns the picker dialog that opens.
	 */
	private static AlertDialog smsPicker(DeviceActivity list) {
		row(list, 0).findViewById(R.id.btnSms).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the card into the top-up form, sends it and returns the answer shown. */
	private static String payCard(DeviceActivity list, String card) {
		row(list, 0).findViewById(R.id.btnPayCard).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtActivationCode)).setText(card);
		// confirm presses the form's positive button; the answer arrives as a new MkidAlert, whose
		// message is returned.
		return alertAfter(() -> confirm());
	}
}
