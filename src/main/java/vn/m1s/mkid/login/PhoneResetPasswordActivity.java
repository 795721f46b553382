/*
 * Sets a new password for an account reached through the phone flow, using the register id and
 * authentication code from the launching intent. Once both password entries match, they are posted
 * asynchronously with a loading indicator. On success, the new password is also written into the
 * stored user info before a finishing alert is shown.
 */
package vn.m1s.mkid.login;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import vn.m1s.mkid.BaseActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;

public class PhoneResetPasswordActivity extends BaseActivity {

    /**
     * Both values come from intent extras and are posted unchanged as "id" and "authenCode".
     */
    private String registerId, authenCode;
    private EditText txtPassword, txtConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_reset_password);
        registerId = getIntent().getStringExtra("EXTRA_REGISTER_ID");
        authenCode = getIntent().getStringExtra("EXTRA_AUTHEN_CODE");
        initBaseActivity();
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
    }

    /**
     * Equality is the only check made, so two empty entries also pass and are sent.
     */
    public void onUpdatePasswordClick(View view) {
        String password = txtPassword.getText().toString();
        String confirmPassword = txtConfirmPassword.getText().toString();
        if (!password.equals(confirmPassword)) {
            mkidApplication.showErrorAlert(PhoneResetPasswordActivity.this, getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.error_repeat_password_not_match));
        } else {
            apiUpdatePassword(password);
        }
    }

    /**
     * password is final so the success callback can store it in the user info.
     */
    private void apiUpdatePassword(final String password) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setTimeout(36000);

        RequestParams params = new RequestParams();
        params.put("pass", password);
        params.put("id", registerId);
        params.put("authenCode", authenCode);
        // The loading indicator is shown before the request starts, and both callbacks below hide
        // it.
        mkidApplication.showLoading(PhoneResetPasswordActivity.this);
        // The Cookie header follows the same rule as the profile screen: PLAY_LANG is "uk" for
        // English and "vi" otherwise, followed by the stored login cookie.
        asyncHttpClient.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals( "en" ) ? "uk": "vi") + ";" + mkidPreference.getLoginCookie());
        asyncHttpClient.post(ApiDefine.API_RESET_PASS_CHANGE_PASS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                mkidApplication.hideLoading();
                try {
                    Log.i("Response", response.toString());
                    int status = response.getInt("status");
                    // Only a status equal to ApiDefine.SUCCESS updates the stored password; any
                    // other status shows the server's error code.
                    if (status == ApiDefine.SUCCESS) {
                        userInfo = mkidPreference.getUserInfo();
                        userInfo.setPassword(password);
                        mkidPreference.saveUserInfo(userInfo);
                        mkidApplication.showFinishAlert(PhoneResetPasswordActivity.this, getResources().getString(R.string.dialog_title_success),
                                getResources().getString(R.string.success_update_password));
                    } else {
                        // A reply without "errorCode" throws, and the exception is only logged, so
                        // no alert appears.
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(PhoneResetPasswordActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(PhoneResetPasswordActivity.this);
            }
        });
    }
}
