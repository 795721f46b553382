/*
 * Robolectric tests of the change-password screen, reached by signing in on the login screen and
 * opening it from the profile. Each test changes the password on a fresh account and checks the
 * alert the screen raises, what is stored on the device and what the server then accepts.
 */
package vn.m1s.mkid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.R;
import vn.m1s.mkid.local.MkidPreference;
import vn.m1s.mkid.login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest extends AppTestBase {

	/** Signs in on the login screen and opens the profile, then the change-password screen from it. */
	private static ChangePasswordActivity open(String email) {
		// The login activity is only used to sign in; once it starts its next screen, a separate
		// profile activity is built, and that profile is where change-password is opened.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.txtEmail, email);
		type(login, R.id.txtPassword, PASSWORD);
		login.onLoginClick(null);
		waitUntil(() -> shadowOf(login).getNextStartedActivity() != null);
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		profile.onChangePasswordClick(null);
		return (ChangePasswordActivity) next(profile);
	}

	private static void change(Activity screen, String oldPassword, String password, String confirm) {
		type(screen, R.id.txtOldPassword, oldPassword);
		type(screen, R.id.txtPassword, password);
		type(screen, R.id.txtConfirmPassword, confirm);
		((ChangePasswordActivity) screen).onUpdatePasswordClick(null);
	}

	@Test
	public void theNewPasswordIsStoredAndSignsIn() {
		String email = newAccount();
		ChangePasswordActivity screen = open(email);
		change(screen, PASSWORD, "newpass7", "newpass7");
		// The success alert is asynchronous; its OK button finishes the screen after the new
		// password has been saved in the preferences.
		waitForAlert(screen.getString(R.string.success_update_password));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("newpass7", new MkidPreference(screen).getUserInfo().getPassword());
		assertEquals(MapsActivity.class, signIn(email, "newpass7").getClass());
	}

	@Test
	public void differentConfirmationOrAWrongOldPasswordIsRefused() {
		String email = newAccount();
		ChangePasswordActivity screen = open(email);
		change(screen, PASSWORD, "newpass7", "newpass8");
		// A confirmation that differs is caught on the device: the alert is there at once, without
		// waiting for the server.
		assertEquals(screen.getString(R.string.error_repeat_password_not_match), alertMessage());
		change(screen, "wrong-old", "newpass7", "newpass7");
		waitForAlert(screen.getString(R.string.ERROR_11004));
		// After a wrong old password, the original password still logs in with status 1, so
		// nothing changed on the server.
		assertEquals(1, post(null, "/app/login", "email", email, "password", PASSWORD).optInt("status"));
	}

	@Test
	public void aPlainTextAnswerEndsTheWaitWithTheNetworkError() throws Exception {
		ChangePasswordActivity screen = open(newAccount());
		// While /app/updatePass is served through alertWhileNotFound, the alert raised by the
		// update must be the network-error text.
		assertEquals(screen.getString(R.string.error_network),
				alertWhileNotFound("/app/updatePass", () -> change(screen, PASSWORD, "newpass7", "newpass7")));
	}
}
