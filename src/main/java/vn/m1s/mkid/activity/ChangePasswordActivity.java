/*
 * Lets a signed-in user change their password. It checks that the new password matches its
 * confirmation, then posts the old and new passwords with a language cookie and the login cookie.
 * On a success status it writes the new password into the saved user info and shows a finish
 * alert. It also builds an SMS verification dialog whose resend link counts down 120 seconds from
 * the time stored for the phone number. A one-second Timer drives that countdown and is cancelled
 * when it reaches zero or when the activity is destroyed.
 */
package vn.m1s.mkid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;

public class ChangePasswordActivity extends BaseFragmentActivity {

    private EditText txtOldPassword;
    private EditText txtPassword;
    private EditText txtConfirmPassword;

    private Dialog dialogPhoneVerify;
    private TextView dlgTxtResendCode;
    private EditText dlgTxtVerifyCode;

    /**
     * Shared by startSendVerifyCodeTimer, updateTimerUi and onDestroy; null means no countdown is
     * running.
     */
    private Timer timerVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initBaseActivity();
        txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
    }

    public void onUpdatePasswordClick(View view) {
        final String oldPassword = txtOldPassword.getText().toString();
        final String password = txtPassword.getText().toString();
        String confirmPassword = txtConfirmPassword.getText().toString();
        // Only equality is checked, so two empty fields pass and go to the server unchanged.
        if (!password.equals(confirmPassword)) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error)
                    , getResources().getString(R.string.error_repeat_password_not_match));
        } else {
            apiUpdatePassword(oldPassword, password);
        }



    }

    private void apiUpdatePassword(String oldPassword, final String password) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);

        RequestParams params = new RequestParams();
        params.put("oldpass", oldPassword);
        params.put("newpass", password);
        mkidApplication.showLoading(this);
        // Same language mapping as the other screens: "en" becomes "uk", and anything else becomes
        // "vi".
        String currentLang = getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi";
        client.addHeader("Cookie", "PLAY_LANG=" + currentLang + ";" + mkidPreference.getLoginCookie());
        client.post(ApiDefine.API_UPDATE_PASS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                mkidApplication.hideLoading();
                try {
                    Log.i("Response", response.toString());
                    if (response.getInt("status") == ApiDefine.SUCCESS) {
                        // Save userinfo to prefrence
                        userInfo = mkidPreference.getUserInfo();
                        userInfo.setPassword(password);
                        mkidPreference.saveUserInfo(userInfo);
                        mkidApplication.showFinishAlert(ChangePasswordActivity.this
                                , getResources().getString(R.string.dialog_title_success), getResources().getString(R.string.success_update_password));
                    } else {
                        // The server's errorCode selects the alert text, for example a wrong old
                        // password.
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(ChangePasswordActivity.this, errorCode);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Handles a failure with a JSON body; the next overload handles a plain-string body.
            // Both hide the loader and show a network alert.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(ChangePasswordActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(ChangePasswordActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the TimerTask so it no longer posts UI updates after the activity is gone.
        if (timerVerify != null) {
            timerVerify.cancel();
            timerVerify = null;
        }
    }

    private void showDialogPhoneVerify(final String phoneNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with no parent, so the dialog's setView supplies its container.
        View dialogPhoneVerifyView = getLayoutInflater().inflate(R.layout.dialog_phone_verify, null);
        dlgTxtVerifyCode = (EditText) dialogPhoneVerifyView.findViewById(R.id.txtActivationCode);
        dlgTxtResendCode = (TextView) dialogPhoneVerifyView.findViewById(R.id.txtResendVerifyCode);

        dlgTxtResendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        builder.setTitle(R.string.dialog_title_sms_verify)
                .setView(dialogPhoneVerifyView)
                .setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String code = dlgTxtVerifyCode.getText().toString();
                    }
                })
                .setNegativeButton(R.string.NO, null);
        // Create the AlertDialog
        dialogPhoneVerify = builder.create();
        // Opens the keyboard with the dialog so the code can be typed at once.
        dialogPhoneVerify.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialogPhoneVerify.show();

        // Start timer update countdown number
        startSendVerifyCodeTimer(phoneNumber);
    }

    private void startSendVerifyCodeTimer(String phoneNumber) {
        // The send time is read once and captured, so every tick measures from the same moment.
        final long sendVerifyCodeAt = mkidPreference.loadSendVerifyCodeAtByPhone(phoneNumber);

        // This guard means a second call while a countdown runs keeps the existing timer and its
        // original send time.
        if (timerVerify == null) {
            timerVerify = new Timer();
            // First run has no delay, then one run every 1000 ms on the Timer's own thread.
            timerVerify.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateTimerUi(sendVerifyCodeAt);
                }
            }, 0, 1000);
        }
    }

    private void updateTimerUi(final long sendVerifyCodeAt) {
        // Timer ticks run off the main thread, so the view changes are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the dialog is hidden, ticks change nothing and the timer keeps running.
                if (dialogPhoneVerify != null && dialogPhoneVerify.isShowing()) {
                    if (dlgTxtResendCode != null) {
                        long current = Calendar.getInstance().getTimeInMillis();
                        // Integer division truncates. For example, a code sent 45,900 ms ago gives
                        // 45 seconds and 75 remaining. A send time far in the past gives zero or
                        // less, which goes straight to the clickable branch.
                        long delaySecond = 120 - (current - sendVerifyCodeAt) / 1000;

                        if (delaySecond > 0) {
                            dlgTxtResendCode.setClickable(false);
                            dlgTxtResendCode.setText(getResources().getString(R.string.dialog_link_resend_timer_hint, delaySecond));
                        } else {
                            dlgTxtResendCode.setClickable(true);
                            dlgTxtResendCode.setText(getResources().getString(R.string.dialog_link_resend_click_hint));

                            // Cancel timer
                            timerVerify.cancel();
                            // Cleared after cancelling so a later startSendVerifyCodeTimer call
                            // can create a fresh timer.
                            timerVerify = null;
                        }
                    }
                }
            }
        });
    }
}
