/*
 * Requests a password reset for an email address or a 10–11 digit phone number, with the field
 * prefilled from EXTRA_EMAIL. The identifier is always posted in the "email" field, and the JSON
 * reply chooses the next step. A success for an email, or a phone reply without data, ends with a
 * finish alert; a phone reply with non-empty "data" opens the phone verification screen with that
 * value.
 */
package vn.m1s.mkid.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.devsmart.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import vn.m1s.mkid.BaseActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;

public class PasswordActivity extends BaseActivity {

    private EditText txtEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        initBaseActivity();

        String email = getIntent().getStringExtra("EXTRA_EMAIL");

        // Get View
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        // A missing extra gives null, which setText shows as empty text.
        txtEmail.setText(email);
    }

    public void onSendMailClick(View view) {
        String email = txtEmail.getText().toString();

        if (StringUtils.isEmptyString(email)) {
            mkidApplication.showErrorAlert(PasswordActivity.this,
                    getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.lable_register_email_hint) + " " + getResources().getString(R.string.error_field_required));
            return;
        }

        // These are the same identifier rules as on the login screen; phoneOk is also passed on so
        // the response handler knows which flow applies.
        boolean phoneOk = email.matches("\\d{10,11}$");
        boolean emailOk = Patterns.EMAIL_ADDRESS.matcher(email).matches();

        if (!phoneOk && !emailOk) {
            mkidApplication.showErrorAlert(PasswordActivity.this,
                    getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.error_invalid_email));
            return;
        }
        apiSendPasswordResetEmail(email, phoneOk);
    }

    /**
     * The POST is asynchronous. The loading indicator is shown before it starts and is hidden in
     * both the success and failure callbacks, so it does not stay on screen.
     */
    private void apiSendPasswordResetEmail(String email, final boolean isPhone) {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);

        // Http parameters
        RequestParams params = new RequestParams();
        params.put("email", email);

        mkidApplication.showLoading(PasswordActivity.this);

        client.post(ApiDefine.API_RESET_PASS, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                mkidApplication.hideLoading();

                try {
                    Log.i("Response", response.toString());
                    int status = response.getInt("status");
                    if (status == ApiDefine.SUCCESS) {
                        // The finish alert is shown for an email request or when the reply has no
                        // usable "data"; only a phone request with non-empty data goes on to code
                        // verification.
                        if ((!isPhone)
                                || (!response.has("data"))
                                || (response.getString("data") == null)
                                || (response.getString("data").equals(""))) {

                            mkidApplication.showFinishAlert(PasswordActivity.this,
                                    getResources().getString(R.string.dialog_title_success),
                                    getResources().getString(R.string.success_reset_password));
                        } else {
                            String phone = response.getString("data");
                            gotoPasswordVerifyCodeScreen(phone);
                        }

                    } else {
                        // A non-success reply carries an errorCode that the shared alert turns
                        // into a message; a missing key throws and is only logged.
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(PasswordActivity.this, errorCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(PasswordActivity.this);
            }
        });
    }


    /**
     * The phone value is sent as EXTRA_REGISTER_ID, and this screen finishes so that going back
     * skips it.
     */
    private void gotoPasswordVerifyCodeScreen(String phone) {
        Intent intent = new Intent(PasswordActivity.this, PhoneVerifyPasswordActivity.class);
        intent.putExtra("EXTRA_REGISTER_ID", phone);
        startActivity(intent);
        PasswordActivity.this.finish();
    }

}
