/*
 * Signs a user in with an email address or a 10–11 digit phone number plus a password, after
 * checking the fields locally, by calling apiLogin. From here the user can also open the
 * registration screen or the password-reset screen, with the typed identifier passed along.
 * Choosing a language applies the new locale and restarts this screen.
 */
package vn.m1s.mkid.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.devsmart.StringUtils;

import java.util.Locale;

import vn.m1s.mkid.BaseActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.dialog.MkidLanguageDialog;

public class LoginActivity extends BaseActivity {

    private EditText txtEmail;
    private EditText txtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        initBaseActivity();

        // Get View
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
    }


    /**
     * Called when the user clicks the button
     */
    public void onGotoRegisterClick(View v) {
        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Called when the user clicks the button
     */
    public void onGotoResetPasswordClick(View v) {
        // Whatever is typed, even empty text, is passed along to prefill the reset screen.
        String email = txtEmail.getText().toString();

        Intent intent = new Intent(LoginActivity.this, PasswordActivity.class);
        intent.putExtra("EXTRA_EMAIL", email);
        startActivity(intent);
    }

    /**
     * Checks run in order (identifier present, identifier format, password present), and the first
     * failure shows an alert and stops.
     */
    public void onLoginClick(View view) {
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();

        if (StringUtils.isEmptyString(email)) {
            mkidApplication.showErrorAlert(LoginActivity.this,
                    getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.lable_login_email_hint) + " " + getResources().getString(R.string.error_field_required));
            return;
        }

        // matches() tests the whole string, so it must be exactly 10 or 11 digits: "0901234567"
        // passes, while "+84901234567" fails because of the plus sign.
        boolean phoneOk = email.matches("\\d{10,11}$");
        boolean emailOk = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        // The identifier is accepted if either the phone pattern or Android's email pattern
        // matches.
        if (!phoneOk && !emailOk) {
            mkidApplication.showErrorAlert(LoginActivity.this,
                    getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.error_invalid_email));
            return;
        }

        if (StringUtils.isEmptyString(password)) {
            mkidApplication.showErrorAlert(LoginActivity.this,
                    getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.lable_login_password_hint) + " " + getResources().getString(R.string.error_field_required));
            return;
        }

        // The keyboard is hidden before the request so it does not cover any resulting dialog.
        mkidApplication.hideSoftKeyboard(LoginActivity.this);
        apiLogin(false, email, password);
    }

    public void onShowLanguagePoupup(View view) {
        MkidLanguageDialog mkidLanguageDialog = new MkidLanguageDialog(this);
        mkidLanguageDialog.setListener(new MkidLanguageDialog.OnDialogListener() {
            @Override
            public void onSelectLanguage(Locale language) {
                // After the locale is applied, the same intent is relaunched and this instance
                // finished, so the layout is inflated again with resources in the new language.
                mkidApplication.applyLocaleLanguage(LoginActivity.this, language);
                Intent intent = getIntent();
                startActivity(intent);
                LoginActivity.this.finish();
            }
        });
        mkidLanguageDialog.show();
    }
}
