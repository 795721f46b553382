/*
 * Drives the profile screen end to end against a running server. Each test makes a fresh account
 * through the server's login and profile endpoints, signs in through the app and opens the profile
 * from the drawer. Camera results are faked by writing a JPEG to the output path the activity
 * asked for. Gallery results go through a content provider registered under the media authority,
 * whose static fields the tests set before each pick. Saves and phone verification are checked on
 * screen, by reading the user back from the server, and from the app's stored preferences.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.local.MkidPreference;
import vn.m1s.mkid.model.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends AppTestBase {

	/** The phone's gallery: answers the picked image's file path in the DATA column. */
	public static class Gallery extends ReadOnlyProvider {
		/**
		 * Path put in the single row of every query; tests set it before delivering a pick, and
		 * null gives a row with no path.
		 */
		static String picked;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {picked});
			return cursor;
		}
	}

	/** A gallery of pictures kept online: its rows name no file. */
	public static class Cloud extends ReadOnlyProvider {
		/**
		 * Kept so a test can check after the pick that the cursor handed out was closed.
		 */
		static MatrixCursor cursor;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only a display-name column is offered, with no DATA column, so the row carries no
			// file path.
			cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
			cursor.addRow(new Object[] {"beach.jpg"});
			return cursor;
		}
	}

	/**
	 * Added to the clock so two calls within the same microsecond still give different numbers.
	 */
	private static int phones;

	private static String newPhone() {
		// Builds "09" plus eight digits. For example, a clock of 123456789012 microseconds with
		// the counter at 1 gives 123456789013 % 100000000 = 56789013, so "0956789013".
		return String.format("09%08d", (System.nanoTime() / 1000 + ++phones) % 100000000);
	}

	/** A new account with this name and phone, signed in; its profile opened from the drawer. */
	private static ProfileActivity openProfile(String email, String name, String phone) {
		// The account is prepared through the server's own endpoints first, so the app later signs
		// in to a user that already has this name and phone.
		String cookie = post(null, "/app/login", "email", email, "password", PASSWORD).optString("cookie");
		post(cookie, "/app/profilev2", "username", name, "phone", phone, "email", email);
		// The signed-in screen is cast to BaseFragmentActivity for its drawer handler; next then
		// returns the activity that handler started.
		BaseFragmentActivity map = (BaseFragmentActivity) signIn(email, PASSWORD);
		map.onEditProfileClick(null);
		return (ProfileActivity) next(map);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void writeJpeg(File file) throws Exception {
		// Creates the cache directory if needed so the file can be created in it.
		file.getParentFile().mkdirs();
		// A blank 64 by 48 RGB image, written as a real JPEG so it can be decoded into a bitmap.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	private static JSONObject serverUser(String email) {
		// Reads the user back by logging in again. The login response's data object holds the
		// saved fields, so a login by a changed email also shows the change reached the server.
		return post(null, "/app/login", "email", email, "password", PASSWORD).optJSONObject("data");
	}

	/** Waits for an alert (not the loading dialog) with this message. */
	private static void saveAndWait(ProfileActivity profile) {
		profile.onUpdateProfileClick(null);
		waitForAlert(profile.getString(R.string.success_update_profile));
	}

	/** Saving shows this alert at once, with no call to the server. */
	private static void assertRefused(ProfileActivity profile, int message) {
		// Counting dialogs first lets the check prove exactly one new dialog appeared, the alert,
		// and no loading dialog for a server call.
		int shown = ShadowDialog.getShownDialogs().size();
		profile.onUpdateProfileClick(null);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(profile.getString(message), alertMessage());
	}

	/** Chooses the camera in the picture dialog and returns the request that opens it. */
	private static IntentForResult openCamera(ProfileActivity profile) {
		profile.onChangePictureClick(null);
		// Item 0 of the picture dialog is the camera and item 1 is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return shadowOf(profile).getNextStartedActivityForResult();
	}

	private static void pickFromGallery(ProfileActivity profile) {
		profile.onChangePictureClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		// Answers with a fixed media URI; what it resolves to depends on whichever provider the
		// test registered under the media authority.
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
	}

	private static void clickYes(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before the test goes on.
		idle();
	}

	@Test
	public void theProfileShowsTheUserAndSavesItWithAGalleryPicture() throws Exception {
		String email = newAccount();
		String phone = newPhone();
		ProfileActivity profile = openProfile(email, "Lan", phone);
		assertEquals("Lan", text(profile, R.id.txtFullName));
		assertEquals(phone, text(profile, R.id.txtPhoneNumber));
		assertEquals(email, text(profile, R.id.txtEmail));
		// A freshly set phone has not been verified yet, so the label shows the not-verified
		// warning.
		assertEquals(profile.getString(R.string.warning_not_verify), text(profile, R.id.lblVerifyInfo));

		profile.onChangePictureClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = new File(profile.getCacheDir(), "gallery.jpg");
		writeJpeg(picture);
		Gallery.picked = picture.getPath();
		// The provider must be registered before the result is delivered, because the activity
		// resolves the picked URI while handling the result.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(((ImageView) profile.findViewById(R.id.imgAvatar)).getDrawable() instanceof BitmapDrawable);

		String newEmail = "new." + email;
		String newPhone = newPhone();
		type(profile, R.id.txtFullName, "Lan Anh");
		type(profile, R.id.txtPhoneNumber, newPhone);
		type(profile, R.id.txtEmail, newEmail);
		saveAndWait(profile);
		JSONObject user = serverUser(newEmail);
		assertEquals("Lan Anh", user.getString("fullName"));
		assertEquals(newPhone, user.getString("phone"));
		// An empty avatar means none was uploaded; after a gallery pick the server must hold some
		// link.
		assertNotEquals("", user.getString("avatar"));
		UserInfo stored = new MkidPreference(profile).getUserInfo();
		// Joined into one string so a mismatch in any of the three stored fields shows all of them
		// at once.
		assertEquals("Lan Anh " + newPhone + " " + newEmail, stored.getFullName() + " " + stored.getPhone() + " " + stored.getEmail());
		// The drawer's name and avatar views are looked up inside the drawer, since the profile
		// form uses the same ids.
		assertEquals("Lan Anh", ((TextView) profile.findViewById(R.id.navigation_drawer_left).findViewById(R.id.txtFullName)).getText().toString());
		ImageView menuAvatar = profile.findViewById(R.id.navigation_drawer_left).findViewById(R.id.imgAvatar);
		// The drawer avatar is polled because it only turns into a bitmap some time after the
		// save.
		waitUntil(() -> menuAvatar.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aCameraPictureIsShownAndUploaded() throws Exception {
		String email = newAccount();
		ProfileActivity profile = openProfile(email, "Minh", newPhone());
		IntentForResult camera = openCamera(profile);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is faked by writing a JPEG to the file named in the request's EXTRA_OUTPUT,
		// then returning OK with no data intent.
		writeJpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(((ImageView) profile.findViewById(R.id.imgAvatar)).getDrawable() instanceof BitmapDrawable);

		saveAndWait(profile);
		assertNotEquals("", serverUser(email).getString("avatar"));
	}

	@Test
	public void aGalleryPickWithoutAFileIsReportedAndNotShownAsTheEarlierPicture() throws Exception {
		ProfileActivity profile = openProfile(newAccount(), "Mai", newPhone());
		File picture = new File(profile.getCacheDir(), "gallery.jpg");
		writeJpeg(picture);
		Gallery.picked = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		pickFromGallery(profile);
		// With a real file behind the path the pick succeeds and raises no alert.
		assertEquals(null, alertMessage());
		// The same provider now answers a row with a null path, which must be reported as a
		// missing image.
		Gallery.picked = null;
		pickFromGallery(profile);
		assertEquals(profile.getString(R.string.NOT_FOUND_IMAGE), alertMessage());
		// Registering again under the same authority swaps the gallery for the provider whose rows
		// lack a file column.
		Robolectric.setupContentProvider(Cloud.class, MediaStore.AUTHORITY);
		pickFromGallery(profile);
		assertEquals(profile.getString(R.string.NOT_FOUND_IMAGE), alertMessage());
		assertTrue(Cloud.cursor.isClosed());
	}

	@Test
	public void aCancelledCameraLeavesTheAvatarAsItWas() throws Exception {
		String email = newAccount();
		ProfileActivity profile = openProfile(email, "Minh", newPhone());
		IntentForResult camera = openCamera(profile);
		// A cancelled capture must not count as a new picture, so saving afterwards leaves the
		// server's avatar empty.
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		saveAndWait(profile);
		assertEquals("", serverUser(email).getString("avatar"));
	}

	@Test
	public void aPlainTextAnswerToTheCodeEndsTheWaitWithTheNetworkError() throws Exception {
		String phone = newPhone();
		ProfileActivity profile = openProfile(newAccount(), "Hoa", phone);
		profile.onResendVerifyCode(null);
		// Yes on the confirm dialog sends the code; the dialog shown after it is the one for
		// typing the code.
		clickYes(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
		// The code is read from the server's record of what it sent, polled because sending
		// happens in the background.
		waitUntil(() -> server.lastCode(phone) != null);
		((EditText) verify.findViewById(R.id.txtActivationCode)).setText(server.lastCode(phone));
		// The right code is typed, so the alert that alertWhileNotFound collects for the click,
		// given the code-check path, is expected to be the generic network error.
		assertEquals(profile.getString(R.string.error_network), alertWhileNotFound("/app/checkAuthenCode", () -> clickYes(verify)));
	}

	@Test
	public void theOwnPhoneIsVerifiedWithTheCodeSentToIt() {
		String phone = newPhone();
		ProfileActivity profile = openProfile(newAccount(), "Hoa", phone);
		profile.onResendVerifyCode(null);
		clickYes(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> server.lastCode(phone) != null);
		TextView resend = (TextView) verify.findViewById(R.id.txtResendVerifyCode);
		// While the resend countdown runs, the link is not clickable.
		waitUntil(() -> !resend.isClickable());
		// Formats the hint with 0 seconds and turns each 0 into a digits pattern, so the shown
		// text matches whatever number of seconds remain.
		assertTrue(resend.getText().toString().matches(profile.getString(R.string.dialog_link_resend_timer_hint, 0L).replace("0", "\\d+")));

		((EditText) verify.findViewById(R.id.txtActivationCode)).setText(server.lastCode(phone));
		// The right code verifies the phone; afterwards the number is locked and the stored user
		// is marked as validated.
		clickYes(verify);
		String verified = profile.getString(R.string.warning_verify);
		waitUntil(() -> verified.equals(text(profile, R.id.lblVerifyInfo)));
		assertFalse(profile.findViewById(R.id.txtPhoneNumber).isEnabled());
		assertTrue(new MkidPreference(profile).getUserInfo().isMobileValidate());
	}

	@Test
	public void theProfileRefusesMissingOrBadFieldsAPhoneOfAnotherAccountAndAWrongCode() {
		String taken = newPhone();
		String other = newAccount();
		// A second account claims the phone first, so the profile's later save with that phone
		// must be refused by the server.
		String cookie = post(null, "/app/login", "email", other, "password", PASSWORD).optString("cookie");
		post(cookie, "/app/profilev2", "username", "Other", "phone", taken, "email", other);
		String phone = newPhone();
		ProfileActivity profile = openProfile(newAccount(), "Tuan", phone);

		type(profile, R.id.txtFullName, "");
		assertRefused(profile, R.string.missing_fullname);
		type(profile, R.id.txtFullName, "Tuan");
		type(profile, R.id.txtPhoneNumber, "");
		assertRefused(profile, R.string.missing_phone);
		// Nine digits, one short of the ten that newPhone makes, refused before any server call.
		type(profile, R.id.txtPhoneNumber, "091234567");
		assertRefused(profile, R.string.profile_invalid_phone);
		int shown = ShadowDialog.getShownDialogs().size();
		// Sending a code is refused for the same bad number, again with just the one alert.
		profile.onResendVerifyCode(null);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(profile.getString(R.string.profile_invalid_phone), alertMessage());
		type(profile, R.id.txtPhoneNumber, taken);
		profile.onUpdateProfileClick(null);
		// The taken phone passes the local checks, so this refusal comes from the server.
		waitForAlert(profile.getString(R.string.ERROR_11002));

		type(profile, R.id.txtPhoneNumber, phone);
		profile.onResendVerifyCode(null);
		clickYes(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> server.lastCode(phone) != null);
		((EditText) verify.findViewById(R.id.txtActivationCode)).setText("000000".equals(server.lastCode(phone)) ? "111111" : "000000");
		// The code typed above differs from the one sent: 111111 if the server sent 000000, else
		// 000000, so the check fails.
		clickYes(verify);
		waitForAlert(profile.getString(R.string.ERROR_11016));
		assertFalse(new MkidPreference(profile).getUserInfo().isMobileValidate());
	}
}
