/*
 * Validates a registration form and posts the login and password to the server. The login field
 * takes an e-mail address or a 10–11 digit phone number. On a SUCCESS reply, the returned "data"
 * is merged into the stored UserInfo along with the password. The first Set-Cookie header is saved
 * as the login cookie. The next screen depends on the result: phone SMS verification when the
 * saved user has a non-empty phone, otherwise the e-mail profile step. Each next screen receives
 * the user id as EXTRA_REGISTER_ID.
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

import java.util.regex.Pattern;

import org.json.JSONObject;

import vn.m1s.mkid.BaseActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.model.UserInfo;

public class RegisterActivity extends BaseActivity {
	
	private EditText txtEmail;
	private EditText txtPassword;
	private EditText txtRepeatPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initBaseActivity();
		
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtRepeatPassword = (EditText) findViewById(R.id.txtRepeatPassword);
		
	}
	
	/**
	 * The checks run in order and stop at the first failure, showing one alert: login empty, login
	 * neither phone nor e-mail, password empty, password shorter than 5, then repeat mismatch.
	 */
	public void onRegisterClick(View v){
		final String email = txtEmail.getText().toString();
		final String password = txtPassword.getText().toString();
		String repeatPassword = txtRepeatPassword.getText().toString();
		
		
		if(StringUtils.isEmptyString(email)){
			mkidApplication.showErrorAlert(
					this, getResources().getString(R.string.dialog_title_error), 
					getResources().getString(R.string.lable_register_email_hint) + " "+getResources().getString(R.string.error_field_required));
		}
		else{
			Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
			// the login field accepts either a 10-11 digit phone number or an e-mail address
			boolean isPhone = email.matches("\\d{10,11}$");
			boolean isMatched = emailPattern.matcher(email).matches();
			if(!isPhone && !isMatched) {
				mkidApplication.showErrorAlert(
						this, getResources().getString(R.string.dialog_title_error), 
						getResources().getString(R.string.error_invalid_email));
			}
			else{
				if(StringUtils.isEmptyString(password)){
					mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error), 
							getResources().getString(R.string.lable_register_password_hint) + " "+getResources().getString(R.string.error_field_required));
				}
				else{
					// Counts Java chars, so "abcd" (4) fails and "abcde" (5) passes.
					if(password.length()<5){
						mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error), 
								getResources().getString(R.string.error_least_character_password));
						
					}else{
						if(!password.equals(repeatPassword)){
							mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error), 
									getResources().getString(R.string.error_repeat_password_not_match));
							
						}else{
							// Only input that passed every check above reaches the server.
							apiRegister(email, password);
						}
					}
				}
			}
		}
	}
	
	private void apiRegister(final String email, final String password){
		AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is in milliseconds, so 36 seconds.
		client.setTimeout(36000);
		
		RequestParams params = new RequestParams();
		params.put("email", email);
		// Whatever the user typed into the login field is sent as "email", even when it is a phone
		// number.
		params.put("password", password);
		
		mkidApplication.showLoading(this);
		client.post(ApiDefine.API_REGISTER, params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				mkidApplication.hideLoading();
				Log.i("Register", response.toString());
				try {
					int status = response.getInt("status");
					if(status==ApiDefine.SUCCESS){
						
						// Starts from the stored user info so that the "data" fields are parsed
						// over it. The password is kept alongside, then the whole object is saved.
						userInfo = mkidPreference.getUserInfo();
						JSONObject obj = response.getJSONObject("data");
		            	userInfo.parseResponse(obj);
		            	userInfo.setPassword(password);
		            	
		            	String playSession = "";
		            	// Header names are compared case-sensitively, and only the first
		            	// Set-Cookie value is kept. With no such header, an empty string is saved.
		            	for (Header h : headers) {
		            		if(h.getName().equals("Set-Cookie")){
		            			playSession = h.getValue();
		            			break;
		            		}
		    			}
		            	
		            	mkidPreference.saveLoginCookie(playSession);

						mkidPreference.saveUserInfo(userInfo);
						
						// A non-empty phone from the parsed data selects SMS verification. A null
						// or empty phone falls through to the e-mail profile step.
						if (userInfo.getPhone()!=null && !userInfo.getPhone().equals("")) {
							gotoPhoneVerifyRegister(userInfo);
						}
		            	else{
		            		gotoEmailProfileRegister(userInfo);
		            	}
						
					}
					else{
						// An error reply without errorCode throws. It is only printed, after the
						// loading indicator was hidden.
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(RegisterActivity.this, errorCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
				super.onFailure(statusCode, headers, error, response);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(RegisterActivity.this);
			}

			// Runs when the error body cannot be parsed as JSON. It gives the same network alert
			// as the JSON case.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				super.onFailure(statusCode, headers, responseString, error);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(RegisterActivity.this);					
			}
		});
	}

	private void gotoEmailProfileRegister(UserInfo userInfo){
		Intent intent;
		intent = new Intent(this, EmailProfileRegisterActivity.class);
		intent.putExtra("EXTRA_REGISTER_ID", userInfo.getUserId());
		// This activity is not finished here, so it stays on the back stack under the next screen.
		startActivity(intent);
	}

	private void gotoPhoneVerifyRegister(UserInfo userInfo){
		Intent intent;
		intent = new Intent(this, PhoneVerifyRegisterActivity.class);
		intent.putExtra("EXTRA_REGISTER_ID", userInfo.getUserId());
		startActivity(intent);
	}
}
