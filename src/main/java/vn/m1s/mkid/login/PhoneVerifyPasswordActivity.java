/*
 * Runs the SMS-code step of a password reset. The launching intent supplies a register id. The
 * screen waits 120 seconds before it allows a resend, then posts the typed code with that id to
 * the server. A java.util.Timer ticks once a second and hands each tick to the UI thread, which
 * owns delaySecondResend and the resend label. The timer field is nulled when the countdown ends,
 * so onDestroy cancels only a live timer. A successful resend restarts the countdown, and a
 * successful check passes the id and code on to PhoneResetPasswordActivity.
 */
package vn.m1s.mkid.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.devsmart.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import vn.m1s.mkid.BaseActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;

public class PhoneVerifyPasswordActivity extends BaseActivity {

	private TextView txtResendVerifyCode;
	private EditText txtVerifyCode;

	private Timer timer;
	/**
	 * Seconds left before a resend is allowed. Only the UI-thread ticks change it, and startTimer
	 * resets it to 120.
	 */
	private int delaySecondResend = 120; // second
	/**
	 * Sent as "id" with both requests and handed on to the next screen. It is null if the intent
	 * lacks the extra.
	 */
	private String registerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_verify_password);
		registerId = getIntent().getStringExtra("EXTRA_REGISTER_ID");
		initBaseActivity();

		txtVerifyCode = (EditText) findViewById(R.id.txtEmail);
		txtResendVerifyCode = (TextView) findViewById(R.id.txtResendVerifyCode);

		// Shows the full count before the first tick arrives. The label is the intro text followed
		// by the seconds and "s", for example "...120s".
		txtResendVerifyCode.setText(getResources().getString(R.string.lable_register_resend_verify_code_introduce)+delaySecondResend+"s");

		startTimer();
	}

	private void startTimer(){
		delaySecondResend = 120; //second, start timer 2 minutes

		// Each call creates a new Timer and stores it in the field. The first run starts at once
		// (new Date()) and then repeats every 1000 ms. So the label drops from 120 to 119
		// immediately and reaches 0 after 120 ticks, and the tick after that unlocks the resend.
		timer= new Timer();
		timer.schedule( new TimerTask(){
			@Override
			public void run() {
				// TimerTask runs on the timer's background thread, so the view updates and the
				// counter change are posted to the UI thread.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if (delaySecondResend > 0) {
							delaySecondResend--;
							txtResendVerifyCode.setClickable(false);
							txtResendVerifyCode.setText(getResources().getString(R.string.lable_register_resend_verify_code_introduce) + delaySecondResend + "s");
						} else {
							txtResendVerifyCode.setClickable(true);
							txtResendVerifyCode.setText(getResources().getString(R.string.lable_register_click_resend_verify_code_introduce));
							timer.cancel();
							// A null field tells onDestroy that there is no timer left to cancel.
							timer = null;
						}
					}
				});
			}
		}, new Date(), 1 * 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			// Stops ticks that would otherwise keep posting updates to the views of a destroyed
			// activity.
			timer.cancel();
		}
	}

	public void onResendVerifyCode(View v){
		apiResendVerifyCodeSms();
	}

	public void onSendMailClick(View v){
		String verifyCode = txtVerifyCode.getText().toString();
		// An empty code is rejected locally with error code 11015 and never sent.
		if(StringUtils.isEmptyString(verifyCode)){
			mkidApplication.showErrorCodeAlert(this, 11015);
		}
		else{
			apiCheckVerifyCodeSms(verifyCode);
		}
	}

	private void apiResendVerifyCodeSms(){
		AsyncHttpClient client = new AsyncHttpClient();
		// AsyncHttpClient takes the timeout in milliseconds, so this is 36 seconds.
		client.setTimeout(36000);

		RequestParams params = new RequestParams();
		params.put("id", registerId);

		// The loading indicator stays up until a callback below hides it, and each callback hides
		// it before doing anything else.
		mkidApplication.showLoading(this);
		client.post(ApiDefine.API_RESET_PASS_RESEND_CODE, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				mkidApplication.hideLoading();
				try {
					Log.i("Response", response.toString());
					// A missing "status" or "errorCode" throws a JSONException. It is only
					// printed, and the loading indicator is already hidden.
					int status = response.getInt("status");
					if(status==ApiDefine.SUCCESS){
						// Locks the resend label again for another 120 seconds.
						startTimer();
					}
					else{
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(PhoneVerifyPasswordActivity.this, errorCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(
					int statusCode, Header[] headers, Throwable error, JSONObject response) {
				super.onFailure(statusCode, headers, error, response);
				mkidApplication.hideLoading();
				// Any HTTP failure with a JSON body gets the same network alert, whatever the
				// status code.
				mkidApplication.showErrorNetworkAlert(PhoneVerifyPasswordActivity.this);
			}
		});
	}

	private void apiCheckVerifyCodeSms(final String authenCode){
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);

		RequestParams params = new RequestParams();
		params.put("authenCode", authenCode);
		params.put("id", registerId);

		mkidApplication.showLoading(this);
		client.post(ApiDefine.API_CHECK_VERIFY_CODE_SMS, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				mkidApplication.hideLoading();
				try {
					Log.i("Response", response.toString());
					int status = response.getInt("status");
					if(status==ApiDefine.SUCCESS){
						gotoResetPasswordScreen(authenCode);
					}
					else{
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(PhoneVerifyPasswordActivity.this, errorCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
				super.onFailure(statusCode, headers, error, response);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(PhoneVerifyPasswordActivity.this);
			}
		});

	}

	private void gotoResetPasswordScreen(String authenCode){

		Intent intent;
		intent = new Intent(this, PhoneResetPasswordActivity.class);
		intent.putExtra("EXTRA_REGISTER_ID", registerId);
		intent.putExtra("EXTRA_AUTHEN_CODE", authenCode);
		startActivity(intent);
		// Finishing removes this screen, so pressing back on the reset screen does not return
		// here.
		finish();
	}

}
