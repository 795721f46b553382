/*
 * Signs in through the login screen against a live server and checks what is kept locally: the
 * devices in MkidDatabase and the user in MkidPreference. It also covers the field checks and the
 * server's refusal, and the language switch from both the login screen and the drawer. Logout is
 * checked to clear local data and to end the session on the server.
 */
package vn.m1s.mkid.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.R;
import vn.m1s.mkid.activity.MapsActivity;
import vn.m1s.mkid.database.MkidDatabase;
import vn.m1s.mkid.local.MkidPreference;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

	@Test
	public void signingInWithAnEmailStoresTheDevicesAndOpensTheMap() {
		String email = newAccount();
		addDevice(email, "860000000000029", "735184", "Na");
		Activity map = signIn(email, PASSWORD);
		assertEquals(MapsActivity.class, map.getClass());
		assertEquals(1, new MkidDatabase(map).getListDeviceInfo().size());
		assertEquals(email, new MkidPreference(map).getUserInfo().getEmail());
	}

	@Test
	public void signingInWithAPhoneNumberOpensTheMap() {
		// Builds "09" plus eight digits from the current microseconds, so each run gets a new
		// number. For example, nanoTime 123456789012345 gives 123456789012 microseconds, mod
		// 100000000 is 56789012, and the result is "0956789012".
		String phone = String.format("09%08d", System.nanoTime() / 1000 % 100000000);
		post(null, "/app/registerv2", "email", phone, "password", PASSWORD);
		Activity map = signIn(phone, PASSWORD);
		assertEquals(MapsActivity.class, map.getClass());
		assertEquals(phone, new MkidPreference(map).getUserInfo().getPhone());
	}

	@Test
	public void signingInChecksTheFieldsAndShowsTheServersRefusal() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row is login, password and expected alert. A nine-digit number gets the same
		// invalid-email message as a malformed address.
		String[][] cases = {
				{"", PASSWORD, login.getString(R.string.lable_login_email_hint) + " " + login.getString(R.string.error_field_required)},
				{"parent@", PASSWORD, login.getString(R.string.error_invalid_email)},
				{"091234567", PASSWORD, login.getString(R.string.error_invalid_email)},
				{"parent@mail.test", "", login.getString(R.string.lable_login_password_hint) + " " + login.getString(R.string.error_field_required)}};
		for (String[] c : cases) {
			type(login, R.id.txtEmail, c[0]);
			type(login, R.id.txtPassword, c[1]);
			login.onLoginClick(null);
			// These checks fail before any request, so the alert is read at once; the server's
			// refusal below needs waitForAlert.
			assertEquals(c[2], alertMessage());
		}
		type(login, R.id.txtEmail, newAccount());
		type(login, R.id.txtPassword, "wrong1");
		login.onLoginClick(null);
		waitForAlert(login.getString(R.string.ERROR_11001));
	}

	@Test
	public void theLanguageChosenOnTheLoginScreenRestartsItAndStays() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The screen starts with the Vietnamese hint.
		assertEquals("E-mail hoặc số điện thoại", hint(login));
		login.onShowLanguagePoupup(null);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 1, 1);
		Activity english = next(login);
		assertTrue(login.isFinishing());
		assertEquals("E-mail or phone number", hint(english));
		// A newly built login screen also shows English, so the choice is stored.
		assertEquals("E-mail or phone number", hint(Robolectric.buildActivity(LoginActivity.class).setup().get()));
	}

	@Test
	public void theLanguageChosenInTheDrawerRestartsTheScreen() {
		Activity map = signIn(newAccount(), PASSWORD);
		((MapsActivity) map).onSelectLanguageGlobal(null);
		Activity english = next(map);
		// The footer title "Map" confirms that the restarted screen is in English.
		assertEquals("Map", ((TextView) english.findViewById(R.id.txtFooterBarTitle)).getText().toString());
		((MapsActivity) english).onSelectLanguageVietnam(null);
		assertEquals("Bản đồ", ((TextView) next(english).findViewById(R.id.txtFooterBarTitle)).getText().toString());
	}

	@Test
	public void loggingOutFromTheDrawerClearsTheLocalDataAndEndsTheSession() {
		String email = newAccount();
		addDevice(email, "860000000000029", "735184", "Na");
		MapsActivity map = (MapsActivity) signIn(email, PASSWORD);
		String cookie = new MkidPreference(map).getLoginCookie();
		map.onLogoutClick(null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.label_confirm_logout), org.robolectric.Shadows.shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class, next(map).getClass());
		assertEquals(0, new MkidDatabase(map).getListDeviceInfo().size());
		assertNull(new MkidPreference(map).getUserInfo().getUserId());
		// The old session may end only after the login screen appears, so the old cookie is polled
		// until the device list answers with error code 10001.
		waitUntil(() -> post(cookie, "/app/listDevicev2").optInt("errorCode") == 10001);
	}

	private static String hint(Activity activity) {
		return ((EditText) activity.findViewById(R.id.txtEmail)).getHint().toString();
	}
}
