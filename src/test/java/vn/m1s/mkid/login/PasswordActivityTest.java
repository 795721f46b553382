/*
 * Covers password reset started from the login screen, with the login typed there carried over.
 * For an email the server issues a new password, read back through server.lastCode, which must
 * then sign in. For a phone the flow passes through SMS code entry and a new-password screen.
 * Empty or malformed input is caught on the phone, and the server refuses an unknown account.
 */
package vn.m1s.mkid.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.m1s.mkid.AppTestBase;
import vn.m1s.mkid.R;
import vn.m1s.mkid.activity.MapsActivity;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest extends AppTestBase {

	@Test
	public void forgettingThePasswordOfAnEmailSendsANewOneThatSignsIn() {
		String email = newAccount();
		PasswordActivity password = open(email);
		assertEquals(email, ((EditText) password.findViewById(R.id.txtEmail)).getText().toString());
		password.onSendMailClick(null);
		waitForAlert(password.getString(R.string.success_reset_password));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		// Tapping OK on the success dialog closes the reset screen.
		assertTrue(password.isFinishing());
		// The last code the test server issued for this email serves as the new password.
		assertEquals(MapsActivity.class, signIn(email, server.lastCode(email)).getClass());
	}

	@Test
	public void forgettingThePasswordOfAPhoneTakesTheSmsCodeAndANewPasswordThatSignsIn() throws Exception {
		String phone = String.format("09%08d", System.nanoTime() / 1000 % 100000000);
		post(null, "/app/registerv2", "email", phone, "password", PASSWORD);
		PasswordActivity password = open(phone);
		password.onSendMailClick(null);
		PhoneVerifyPasswordActivity verify = (PhoneVerifyPasswordActivity) next(password);
		type(verify, R.id.txtEmail, server.lastCode(phone));
		endCountdown(verify);
		verify.onSendMailClick(null);
		PhoneResetPasswordActivity reset = (PhoneResetPasswordActivity) next(verify);
		type(reset, R.id.txtPassword, "newpass");
		// The confirmation differs by one letter; the mismatch is caught on the phone, so the
		// alert is read right away.
		type(reset, R.id.txtConfirmPassword, "newpas");
		reset.onUpdatePasswordClick(null);
		assertEquals(reset.getString(R.string.error_repeat_password_not_match), alertMessage());
		type(reset, R.id.txtConfirmPassword, "newpass");
		reset.onUpdatePasswordClick(null);
		waitForAlert(reset.getString(R.string.success_update_password));
		// Success is shown only after the server accepts the update, which is why waitForAlert is
		// used before signing in with the new password.
		assertEquals(MapsActivity.class, signIn(phone, "newpass").getClass());
	}

	@Test
	public void resettingChecksTheFieldAndRefusesAnUnknownAccount() {
		PasswordActivity password = open("");
		password.onSendMailClick(null);
		assertEquals(password.getString(R.string.lable_register_email_hint) + " " + password.getString(R.string.error_field_required), alertMessage());
		// A fourteen-digit number is rejected as invalid before any request.
		type(password, R.id.txtEmail, "09123456789012");
		password.onSendMailClick(null);
		assertEquals(password.getString(R.string.error_invalid_email), alertMessage());
		// The nanoTime in the address makes it unknown to the server, which answers with
		// ERROR_11003.
		type(password, R.id.txtEmail, "nobody." + System.nanoTime() + "@mail.test");
		password.onSendMailClick(null);
		waitForAlert(password.getString(R.string.ERROR_11003));
	}

	/** Opens the reset screen from the login screen with the login typed there. */
	private static PasswordActivity open(String login) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(screen, R.id.txtEmail, login);
		screen.onGotoResetPasswordClick(null);
		return (PasswordActivity) next(screen);
	}
}
