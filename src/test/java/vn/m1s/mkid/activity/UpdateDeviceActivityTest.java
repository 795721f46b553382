/*
 * Tests the screen for editing a watch, reached from the device list or built directly from an
 * intent. The tests type into its fields, check the alerts for bad input, confirm the success or
 * verify dialogs, and read the saved device back from the server.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateDeviceActivityTest extends DeviceTestBase {

	@Test
	public void aDeviceIsRenamedWithANewPhoneIntervalAndAvatar() throws Exception {
		String email = account(OLD, "0912000045");
		DeviceActivity list = openList(email, 1);
		// The edit button of the first row opens the edit screen, filled from that device.
		row(list, 0).findViewById(R.id.btnEdit).performClick();
		UpdateDeviceActivity edit = (UpdateDeviceActivity) next(list);
		View screen = edit.getWindow().getDecorView();
		assertEquals(OLD, text(screen, R.id.txtDeviceImei));
		assertEquals("Watch45", text(screen, R.id.txtDeviceName));
		assertEquals(edit.getString(R.string.TRACKING_INTERVAL, "5"), text(screen, R.id.txtTracking));
		// The verify button and its label are hidden for this device.
		assertShown(screen, false, R.id.btnVerify, R.id.lblVerifyInfo);

		type(edit, R.id.txtDevicePhoneNumber, "+84912345");
		// This phone is refused with the invalid-phone alert before anything is saved.
		assertEquals(edit.getString(R.string.profile_invalid_phone), alertAfter(() -> edit.onDeviceAddClick(null)));
		type(edit, R.id.txtDevicePhoneNumber, "0912345678");
		// The name is 21 characters long and is refused as too long.
		type(edit, R.id.txtDeviceName, "A name of 21 letters!");
		assertEquals(edit.getString(R.string.device_name_max_length), alertAfter(() -> edit.onDeviceAddClick(null)));
		type(edit, R.id.txtDeviceName, "Tom");
		((SeekBar) edit.findViewById(R.id.seekBar)).setProgress(10);
		// The picture dialog's pink option picks the avatar whose server path ends with mkid3.png.
		edit.onDevicePictureClick(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.viewMkidPink).performClick();
		edit.onDeviceAddClick(null);
		// Waits until the latest dialog is a showing AlertDialog, the answer to the save.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(edit.getString(R.string.success_update_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Confirming the success alert closes the screen.
		confirm();
		assertTrue(edit.isFinishing());

		JSONObject device = devices(email).getJSONObject(0);
		assertEquals("Tom", device.getString("deviceName"));
		assertEquals("0912345678", device.getString("phoneNumber"));
		// Seek bar position 10 is stored as an interval of 600.
		assertEquals(600, device.getInt("intervalConnect"));
		assertTrue(device.getString("avatarLinkPath").endsWith("/mkid3.png"));
	}

	@Test
	public void aChangedSimIsVerifiedOnTheEditScreenAfterTheConfirm() throws Exception {
		String email = account(SIM_CHANGED, "0987000037");
		DeviceActivity list = openList(email, 1);
		assertEquals(list.getString(R.string.warning_sim_changed), text(row(list, 0), R.id.lblVerifyInfo));
		row(list, 0).findViewById(R.id.btnVerify).performClick();
		UpdateDeviceActivity edit = (UpdateDeviceActivity) next(list);
		View screen = edit.getWindow().getDecorView();
		assertEquals(edit.getString(R.string.warning_sim_changed), text(screen, R.id.lblVerifyInfo));

		type(edit, R.id.txtDevicePhoneNumber, "09120");
		// Verifying is refused for a bad number just as saving is.
		assertEquals(edit.getString(R.string.profile_invalid_phone), alertAfter(() -> edit.onPhoneVerifyClick(null)));
		type(edit, R.id.txtDeviceName, "Lan");
		type(edit, R.id.txtDevicePhoneNumber, "0912000037");
		edit.onPhoneVerifyClick(null);
		assertEquals(edit.getString(R.string.label_confirm_verify_phone), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Confirming sends the request; once the countdown ends the label shows the phone as
		// verified.
		confirm();
		assertCountdownEnds(edit);
		assertEquals(edit.getString(R.string.warning_verify), text(screen, R.id.lblVerifyInfo));
		assertEquals("Lan", text(screen, R.id.txtDeviceName));
		assertEquals("0912000037", text(screen, R.id.txtDevicePhoneNumber));
		assertFalse(screen.findViewById(R.id.txtDevicePhoneNumber).isEnabled());
		assertEquals(1, devices(email).getJSONObject(0).getInt("verifyStatusSIM"));
	}

	@Test
	public void aDeviceWhoseNumberWasVerifiedWithACountryCodeIsSaved() throws Exception {
		String email = account(VERIFIED, "0912000011");
		signIn(email, PASSWORD);
		// The screen takes its device straight from these extras, with the number given with a
		// country code and marked validated.
		Intent intent = new Intent().putExtra("EXTRA_IMEI", VERIFIED).putExtra("EXTRA_PHONE", "+84912000011").putExtra("EXTRA_DEVICE_NAME", "Watch11")
				.putExtra("EXTRA_INTERVAL", 300).putExtra("EXTRA_MKID_VALIDATED", true).putExtra("EXTRA_MKID_PROTOCOL_VERSION", 3);
		UpdateDeviceActivity edit = Robolectric.buildActivity(UpdateDeviceActivity.class, intent).setup().get();
		// A validated number cannot be edited.
		assertFalse(edit.findViewById(R.id.txtDevicePhoneNumber).isEnabled());
		type(edit, R.id.txtDeviceName, "Tom");
		edit.onDeviceAddClick(null);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(edit.getString(R.string.success_update_message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals("Tom", devices(email).getJSONObject(0).getString("deviceName"));
	}
}
