/*
 * Robolectric tests that take a new account with no devices to the add-device screen and drive it
 * as a user would. They cover adding a tracker by IMEI and code through the info screen to the
 * device list, the input checks of both screens, and a plain-text server answer.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.database.MkidDatabase;
import vn.m1s.mkid.web.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest extends DeviceTestBase {

	@Test
	public void aNewUserAddsADeviceByImeiAndCodeAndTheListShowsIt() {
		// With no devices, the list opens the add screen itself through gotoAddNewDeviceScreen,
		// which sets EXTRA_EMPTY_DEVICE; next picks up that started screen.
		AddDeviceActivity add = (AddDeviceActivity) next(openList(newAccount(), 0));
		View screen = add.getWindow().getDecorView();
		// Opened with EXTRA_EMPTY_DEVICE, the screen shows the menu button and hides back.
		assertShown(screen, true, R.id.btnMenu);
		assertShown(screen, false, R.id.btnBack);
		add.onGuidelineClick(null);
		// This must run right after the click, because getNextStartedActivity pops intents in
		// order; left in place, the help intent would be what next(add) returns below.
		assertHelp(add, ApiDefine.WEB_HELP_ADD_DEVICE);

		type(add, R.id.txtDeviceImei, VERIFIED);
		type(add, R.id.txtActivationCode, token(VERIFIED));
		add.onDeviceVerifyClick(null);
		InfoDeviceActivity info = (InfoDeviceActivity) next(add);
		type(info, R.id.txtDeviceName, "Bin");
		type(info, R.id.txtDevicePhoneNumber, "0912000011");
		((SeekBar) info.findViewById(R.id.seekBar)).setProgress(0);
		// Seek bar position 0 gives the lowest tracking interval, which the list row later shows
		// as 0.5.
		assertEquals(info.getString(R.string.TRACKING_INTERVAL_SECOND), text(info.getWindow().getDecorView(), R.id.txtTracking));
		info.onDevicePictureClick(null);
		// Choosing the blue picture is what makes the stored avatar end in mkid2.png, checked at
		// the end.
		ShadowDialog.getLatestDialog().findViewById(R.id.viewMkidBlue).performClick();
		info.onDeviceAddClick(null);

		DeviceActivity list = loaded((DeviceActivity) next(info), 1);
		View row = row(list, 0);
		assertEquals("Bin", text(row, R.id.txtDeviceName));
		assertEquals("0.5", text(row, R.id.txtTrackingInterval));
		// The avatar is checked in MkidDatabase, the store that findDeviceInfoFromImei reads,
		// rather than in the row's view.
		assertTrue(new MkidDatabase(list).getListDeviceInfo().get(0).getAvatar().endsWith("/mkid2.png"));
	}

	@Test
	public void theChecksRefuseMissingOrWrongValues() {
		AddDeviceActivity add = (AddDeviceActivity) next(openList(newAccount(), 0));
		// Each alertAfter runs one click and returns the alert it raises; the IMEI is checked
		// before the activation code.
		assertEquals(add.getString(R.string.lable_adddevice_miss_imei), alertAfter(() -> add.onDeviceVerifyClick(null)));
		type(add, R.id.txtDeviceImei, UNVERIFIED);
		assertEquals(add.getString(R.string.lable_adddevice_miss_active_code), alertAfter(() -> add.onDeviceVerifyClick(null)));

		// Pair-code mode makes the pair code the required field, so the missing-value alert
		// changes.
		add.onSwitchPairCode(null);
		assertEquals(add.getString(R.string.add_device_missing_pair), alertAfter(() -> add.onDeviceVerifyClick(null)));
		add.onGuidelinePairCodeClick(null);
		assertHelp(add, ApiDefine.WEB_HELP_ADD_DEVICE_PAIRCODE);
		type(add, R.id.txtPairCode, "ZZZZZZ");
		// The server rejects this pair code, and the screen shows the string ERROR_21001.
		assertEquals(add.getString(R.string.ERROR_21001), alertAfter(() -> add.onDeviceVerifyClick(null)));

		// Back in IMEI mode the IMEI typed earlier is still there, so only the wrong activation
		// code is refused, with ERROR_21002.
		add.onSwitchImeiToken(null);
		type(add, R.id.txtActivationCode, "000000");
		assertEquals(add.getString(R.string.ERROR_21002), alertAfter(() -> add.onDeviceVerifyClick(null)));
		add.onSwitchPairCode(null);
		// The server accepts this pair code for UNVERIFIED, as the EXTRA_IMEI check below
		// confirms.
		type(add, R.id.txtPairCode, "M4X9TB");
		add.onDeviceVerifyClick(null);
		InfoDeviceActivity info = (InfoDeviceActivity) next(add);
		assertEquals(UNVERIFIED, info.getIntent().getStringExtra("EXTRA_IMEI"));

		type(info, R.id.txtDeviceName, "");
		assertEquals(info.getString(R.string.ERROR_21005), alertAfter(() -> info.onDeviceAddClick(null)));
		// This name is 21 characters long and is refused with device_name_max_length.
		type(info, R.id.txtDeviceName, "A name of 21 letters!");
		assertEquals(info.getString(R.string.device_name_max_length), alertAfter(() -> info.onDeviceAddClick(null)));
		type(info, R.id.txtDeviceName, "Bin");
		type(info, R.id.txtDevicePhoneNumber, "091-2000");
		assertEquals(info.getString(R.string.profile_invalid_phone), alertAfter(() -> info.onDeviceAddClick(null)));
	}

	@Test
	public void aPlainTextAnswerEndsTheWaitWithTheNetworkError() throws Exception {
		AddDeviceActivity add = (AddDeviceActivity) next(openList(newAccount(), 0));
		type(add, R.id.txtDeviceImei, VERIFIED);
		type(add, R.id.txtActivationCode, token(VERIFIED));
		// alertWhileNotFound makes /app/CheckBeforeAdd answer with a plain-text page instead of
		// JSON and restores it afterwards; the screen reports that answer as the network error.
		assertEquals(add.getString(R.string.error_network), alertWhileNotFound("/app/CheckBeforeAdd", () -> add.onDeviceVerifyClick(null)));
	}

	private static void assertHelp(AddDeviceActivity add, String link) {
		// This pops the next started intent, so it must be called right after a help click, before
		// anything else starts a screen.
		Intent web = shadowOf(add).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(link, web.getStringExtra("EXTRA_LINK"));
		assertEquals(add.getString(R.string.header_tutorial), web.getStringExtra("EXTRA_HEADER"));
	}
}
