/*
 * Starts the splash screen against a live server and checks where it leads. With no stored user it
 * reaches the login screen. A lower installed version gets an upgrade offer, and a stored user is
 * signed in again, even with a phone alone, and reaches the map with its devices stored. A user
 * the server refuses is forgotten. storeUser writes to MkidPreference before the splash is built,
 * because the splash reads the stored user as it starts.
 */
package vn.m1s.mkid.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.R;
import vn.m1s.mkid.activity.MapsActivity;
import vn.m1s.mkid.database.MkidDatabase;
import vn.m1s.mkid.local.MkidPreference;
import vn.m1s.mkid.model.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTestBase {

	@Test
	public void withNoStoredUserTheStartReachesTheLoginScreen() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginActivity.class, next(splash).getClass());
	}

	@Test
	public void anOlderVersionIsOfferedTheUpgradeAndNoGoesOnWithTheListsAndTokenStored() {
		Context context = RuntimeEnvironment.getApplication();
		// Lowering the installed versionName to "0.9" makes the splash show the upgrade offer.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "0.9";
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog upgrade = upgradeDialog();
		assertEquals(splash.getString(R.string.label_confirm_upgrade), shadowOf(upgrade).getMessage());
		// The negative button declines the upgrade, and the start carries on to the login screen.
		upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(LoginActivity.class, next(splash).getClass());

		MkidPreference preference = new MkidPreference(context);
		// The push token arrives later than the rest, so it is polled. The SMS syntax list and the
		// contact limit of 9 are already stored by then.
		waitUntil(() -> preference.getPushToken() != null);
		assertTrue(preference.loadSyntaxSms().size() > 0);
		assertEquals(9, preference.getMaxContact());

		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A second start shows the offer again, and accepting it opens the store page for this
		// package.
		upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(again).getNextStartedActivity();
		assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
	}

	@Test
	public void aStoredUserIsSignedInAgainEvenWithAPhoneAloneAndReachesTheMapWithItsDevices() throws JSONException {
		String phone = String.format("09%08d", System.nanoTime() / 1000 % 100000000);
		post(null, "/app/registerv2", "email", phone, "password", PASSWORD);
		addDevice(phone, "860000000000011", "482913", "Bin");
		storeUser(phone, PASSWORD);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(MapsActivity.class, next(splash).getClass());
		assertEquals(1, new MkidDatabase(splash).getListDeviceInfo().size());
		// No dialog owned by the splash may still be showing, so a re-sign-in with a phone alone
		// raises no alert.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.getOwnerActivity() == splash && dialog.isShowing());
		}
	}

	@Test
	public void aStoredUserTheServerRefusesIsForgottenAndSentToTheLoginScreen() throws JSONException {
		// The stored password differs from the real one, so the server refuses the sign-in and the
		// stored user id is cleared.
		storeUser(newAccount(), "changed elsewhere");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginActivity.class, next(splash).getClass());
		assertNull(new MkidPreference(splash).getUserInfo().getUserId());
	}

	@Test
	public void aStartWhoseSignInOrDeviceListFailsShowsTheNetworkErrorAndGoesOn() throws Exception {
		String email = newAccount();
		storeUser(email, PASSWORD);
		Runnable answerAgain = failing("/app/login", false);
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			waitForAlert(splash.getString(R.string.error_network));
			assertFalse(loading());
			assertEquals(LoginActivity.class, next(splash).getClass());
		} finally {
			answerAgain.run();
		}
		// A failed request, unlike a refusal, keeps the stored user.
		assertEquals(email, new MkidPreference(RuntimeEnvironment.getApplication()).getUserInfo().getEmail());

		answerAgain = failing("/app/listDevicev2", false);
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			waitForAlert(splash.getString(R.string.error_network));
			// A failed device list still leads to the map after the alert.
			assertEquals(MapsActivity.class, next(splash).getClass());
		} finally {
			answerAgain.run();
		}
	}

	private static AlertDialog upgradeDialog() {
		// The dialog is shown after work in the background, so the test polls until it is both
		// present and showing.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Stores the user as a sign-in on this phone left it, with the given password. */
	private static void storeUser(String login, String password) throws JSONException {
		UserInfo user = new UserInfo();
		// The real PASSWORD is used to fetch the user fields. The given password is stored
		// afterwards, so it can differ from the real one.
		user.parseResponse(post(null, "/app/login", "email", login, "password", PASSWORD).getJSONObject("data"));
		user.setPassword(password);
		new MkidPreference(RuntimeEnvironment.getApplication()).saveUserInfo(user);
	}
}
