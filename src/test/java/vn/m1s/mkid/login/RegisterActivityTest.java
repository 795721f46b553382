/*
 * Runs registration against a live server. An email leads to a profile screen for name, phone and
 * an optional camera picture. A phone leads to SMS code entry with a resend countdown, then a
 * profile screen with the phone fixed. Both end at the map, and the results are checked by signing
 * in with post. Field checks, a used email, a cancelled camera and failed requests are covered
 * too. Each failing(path, ...) is undone in a finally block, so a failed assertion cannot leave
 * that path broken for later tests.
 */
package vn.m1s.mkid.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.R;
import vn.m1s.mkid.activity.MapsActivity;
import vn.m1s.mkid.local.MkidPreference;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends AppTestBase {

	@Test
	public void registeringWithAnEmailThenTheProfileWithACameraPhotoOpensTheMap() throws Exception {
		String email = "new." + System.nanoTime() + "@mail.test";
		String phone = newPhone();
		EmailProfileRegisterActivity profile = (EmailProfileRegisterActivity) next(register(email, PASSWORD, PASSWORD));
		type(profile, R.id.txtFullName, "Lan Tran");
		type(profile, R.id.txtPhoneNumber, phone);
		profile.onChangePictureClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(profile).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// EXTRA_OUTPUT names the file the app expects the photo in, so a 64x48 JPEG is written
		// there before RESULT_OK is returned.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg",
				new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		profile.onUpdateProfileClick(null);

		assertEquals(MapsActivity.class, next(profile).getClass());
		JSONObject user = post(null, "/app/login", "email", email, "password", PASSWORD).getJSONObject("data");
		assertEquals("Lan Tran", user.getString("fullName"));
		assertEquals(phone, user.getString("phone"));
		assertFalse(user.getString("avatar").isEmpty());
		// The stored avatar path ends in the server's user id plus ".jpg".
		assertTrue(new MkidPreference(profile).getUserInfo().getAvatar().endsWith(user.getString("userId") + ".jpg"));
	}

	@Test
	public void registeringChecksTheFieldsAndRefusesAUsedEmail() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String[][] cases = {
				{"", PASSWORD, PASSWORD, register.getString(R.string.lable_register_email_hint) + " " + register.getString(R.string.error_field_required)},
				{"parent.mail.test", PASSWORD, PASSWORD, register.getString(R.string.error_invalid_email)},
				{"parent@mail.test", "", "", register.getString(R.string.lable_register_password_hint) + " " + register.getString(R.string.error_field_required)},
				{"parent@mail.test", "abcd", "abcd", register.getString(R.string.error_least_character_password)},
				{"parent@mail.test", PASSWORD, PASSWORD + "x", register.getString(R.string.error_repeat_password_not_match)}};
		for (String[] c : cases) {
			register(register, c[0], c[1], c[2]);
			assertEquals(c[3], alertMessage());
		}
		// newAccount is already registered, so the server answers with ERROR_11002.
		register(register, newAccount(), PASSWORD, PASSWORD);
		waitForAlert(register.getString(R.string.ERROR_11002));
	}

	@Test
	public void theEmailProfileChecksTheNameAndThePhone() {
		EmailProfileRegisterActivity profile = (EmailProfileRegisterActivity) next(register("new." + System.nanoTime() + "@mail.test", PASSWORD, PASSWORD));
		String[][] cases = {
				{"", "0912345678", profile.getString(R.string.missing_fullname)},
				{"Lan", "", profile.getString(R.string.missing_phone)},
				{"Lan", "0912 345", profile.getString(R.string.profile_invalid_phone)}};
		for (String[] c : cases) {
			type(profile, R.id.txtFullName, c[0]);
			type(profile, R.id.txtPhoneNumber, c[1]);
			profile.onUpdateProfileClick(null);
			assertEquals(c[2], alertMessage());
		}
	}

	@Test
	public void registeringWithAPhoneTakesTheSmsCodeThenTheProfileAndOpensTheMap() throws Exception {
		String phone = newPhone();
		PhoneVerifyRegisterActivity verify = (PhoneVerifyRegisterActivity) next(register(phone, PASSWORD, PASSWORD));
		TextView resend = (TextView) verify.findViewById(R.id.txtResendVerifyCode);
		String first = server.lastCode(phone);
		// The resend label counts down in seconds. Once it ends in "119s" the countdown is
		// running, and while it runs the label cannot be clicked.
		waitUntil(() -> resend.getText().toString().endsWith("119s"));
		assertFalse(resend.isClickable());

		endCountdown(verify);
		// After endCountdown the label shows the resend prompt. A click requests a new code, so
		// the test waits until the server's last code changes.
		assertEquals(verify.getString(R.string.lable_register_click_resend_verify_code_introduce), resend.getText().toString());
		resend.performClick();
		waitUntil(() -> !first.equals(server.lastCode(phone)));
		type(verify, R.id.txtEmail, first);
		verify.onSendMailClick(null);
		// The first code is refused after a resend, with ERROR_11016 from the server.
		waitForAlert(verify.getString(R.string.ERROR_11016));
		type(verify, R.id.txtEmail, "");
		verify.onSendMailClick(null);
		// An empty code is refused on the phone with ERROR_11015, so the alert is read without
		// waiting.
		assertEquals(verify.getString(R.string.ERROR_11015), alertMessage());
		endCountdown(verify);

		type(verify, R.id.txtEmail, server.lastCode(phone));
		verify.onSendMailClick(null);
		PhoneProfileRegisterActivity profile = (PhoneProfileRegisterActivity) next(verify);
		TextView phoneField = (TextView) profile.findViewById(R.id.txtPhoneNumber);
		assertEquals(phone, phoneField.getText().toString());
		// The phone profile shows the verified number and does not allow it to be edited.
		assertFalse(phoneField.isEnabled());
		type(profile, R.id.txtFullName, "Minh");
		profile.onUpdateProfileClick(null);
		assertEquals(MapsActivity.class, next(profile).getClass());
		JSONObject user = post(null, "/app/login", "email", phone, "password", PASSWORD).getJSONObject("data");
		assertEquals("Minh", user.getString("fullName"));
		// Registration through the SMS code marks the phone as validated on the server.
		assertTrue(user.getBoolean("mobileValidate"));
	}

	@Test
	public void aCancelledCameraLeavesTheAvatarOutAndTheProfileIsSaved() throws Exception {
		String email = "new." + System.nanoTime() + "@mail.test";
		EmailProfileRegisterActivity emailProfile = (EmailProfileRegisterActivity) next(register(email, PASSWORD, PASSWORD));
		type(emailProfile, R.id.txtFullName, "Lan Tran");
		type(emailProfile, R.id.txtPhoneNumber, newPhone());
		emailProfile.onChangePictureClick(null);
		cancelCamera(emailProfile);
		emailProfile.onUpdateProfileClick(null);
		assertEquals(MapsActivity.class, next(emailProfile).getClass());
		JSONObject user = post(null, "/app/login", "email", email, "password", PASSWORD).getJSONObject("data");
		assertEquals("Lan Tran", user.getString("fullName"));
		// With the camera cancelled, the profile is still saved and the avatar stays empty.
		assertEquals("", user.getString("avatar"));

		String phone = newPhone();
		PhoneVerifyRegisterActivity verify = (PhoneVerifyRegisterActivity) next(register(phone, PASSWORD, PASSWORD));
		type(verify, R.id.txtEmail, server.lastCode(phone));
		verify.onSendMailClick(null);
		PhoneProfileRegisterActivity phoneProfile = (PhoneProfileRegisterActivity) next(verify);
		type(phoneProfile, R.id.txtFullName, "Minh");
		phoneProfile.onChangePictureClick(null);
		cancelCamera(phoneProfile);
		phoneProfile.onUpdateProfileClick(null);
		assertEquals(MapsActivity.class, next(phoneProfile).getClass());
		user = post(null, "/app/login", "email", phone, "password", PASSWORD).getJSONObject("data");
		assertEquals("Minh", user.getString("fullName"));
		assertEquals("", user.getString("avatar"));
		assertEquals("", new MkidPreference(phoneProfile).getUserInfo().getAvatar());
	}

	@Test
	public void aRegistrationOrSmsCodeRequestThatFailsShowsTheNetworkErrorAndHidesTheLoading() throws Exception {
		Runnable answerAgain = failing("/app/registerv2", true);
		try {
			RegisterActivity register = register("new." + System.nanoTime() + "@mail.test", PASSWORD, PASSWORD);
			waitForAlert(register.getString(R.string.error_network));
			// After the network error the loading indicator must be hidden, or the screen would
			// stay blocked.
			assertFalse(loading());
		} finally {
			answerAgain.run();
		}

		String phone = newPhone();
		// Registration succeeds before the failures are installed, so the verify screen is
		// reached.
		PhoneVerifyRegisterActivity verify = (PhoneVerifyRegisterActivity) next(register(phone, PASSWORD, PASSWORD));
		answerAgain = failing("/app/checkRegAuthenCode", false);
		Runnable resendAgain = failing("/app/resendRegAuthenCode", false);
		try {
			type(verify, R.id.txtEmail, server.lastCode(phone));
			verify.onSendMailClick(null);
			waitForAlert(verify.getString(R.string.error_network));
			assertFalse(loading());
			// The countdown is ended so that the resend label responds to the click.
			endCountdown(verify);
			verify.findViewById(R.id.txtResendVerifyCode).performClick();
			waitForAlert(verify.getString(R.string.error_network));
			assertFalse(loading());
		} finally {
			answerAgain.run();
			resendAgain.run();
		}
	}

	/** Chooses the camera in the picture dialog just opened, then comes back from it without a photo. */
	private static void cancelCamera(Activity profile) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Returns RESULT_CANCELED with no data to the intent the dialog started.
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
	}

	private static RegisterActivity register(String login, String password, String repeat) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register(register, login, password, repeat);
		return register;
	}

	private static void register(RegisterActivity register, String login, String password, String repeat) {
		type(register, R.id.txtEmail, login);
		type(register, R.id.txtPassword, password);
		type(register, R.id.txtRepeatPassword, repeat);
		register.onRegisterClick(null);
	}

	private static String newPhone() {
		// Same scheme as elsewhere: "09" plus the last eight digits of the microsecond count,
		// zero-padded to ten digits in all.
		return String.format("09%08d", System.nanoTime() / 1000 % 100000000);
	}
}
