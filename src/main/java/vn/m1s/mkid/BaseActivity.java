/*
 * Shared base for the app's activities. onCreate loads the application, preferences and saved
 * user, applies the saved locale, and can lock the screen to portrait. apiLogin posts the
 * credentials with device details. On success it stores the user and the Set-Cookie value, then
 * calls apiLoadAllDevice. That call sends the cookie back and saves the parsed device list to the
 * database. Most paths finish by posting delaySwitchScreenHandler after 3 seconds. It chooses the
 * login or map screen from whichever userInfo the callbacks stored last.
 */
package vn.m1s.mkid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.devsmart.android.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.database.MkidDatabase;
import vn.m1s.mkid.define.MkidConstant;
import vn.m1s.mkid.local.MkidPreference;
import vn.m1s.mkid.model.DeviceInfo;
import vn.m1s.mkid.model.UserInfo;

public class BaseActivity extends Activity {

	protected MkidApplication mkidApplication;
	protected MkidPreference mkidPreference;
	protected Handler handler = new Handler();
	protected UserInfo userInfo;
	protected ImageView imgLanguage;

	/**
	 * Reads the userInfo field when it runs, not when it is posted, so the callbacks that replace
	 * userInfo first decide where the user goes.
	 */
	protected Runnable delaySwitchScreenHandler = new Runnable() {

		@Override
		public void run() {
			mkidApplication.hideLoading();
			if (StringUtils.isEmptyString(userInfo.getUserId())) {
				mkidApplication.gotoLoginScreen(BaseActivity.this);
			} else {
				mkidApplication.gotoMapScreen(BaseActivity.this);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mkidApplication = (MkidApplication) getApplicationContext();
		mkidPreference = new MkidPreference(this);
		// userInfo must be set here, before any callback, because delaySwitchScreenHandler calls
		// getUserId on it.
		userInfo = mkidPreference.getUserInfo();
		
		// set up language
		Locale currentLocale = mkidPreference.loadLanguage();
		mkidApplication.applyLocaleLanguage(this, currentLocale);
		
		// A boolean resource can take different values per configuration qualifier; when it is
		// true the activity stays in portrait.
		boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
		if (isPortraitOnly) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Call this after setting the content view, since findViewById searches the current layout.
	 * Layouts without imgLanguage leave it null, and updateCurrentLanguage then does nothing.
	 */
	protected void initBaseActivity() {
		imgLanguage = (ImageView) findViewById(R.id.imgLanguage);
		updateCurrentLanguage();
	}

	protected void updateCurrentLanguage() {
		if (imgLanguage != null) {
			Locale currentLocale = this.getResources().getConfiguration().locale;
			// Every language other than "en" shows the Vietnamese flag.
			if (currentLocale.getLanguage().equals("en")) {
				imgLanguage.setImageResource(R.drawable.icon_flag_global);
			} else {
				imgLanguage.setImageResource(R.drawable.icon_flag_vn);
			}
		}
	}

	protected void apiLoadAllDevice() {
		AsyncHttpClient client = new AsyncHttpClient();
		// 36000 ms, i.e. 36 seconds.
		client.setTimeout(36000);

		Locale locale = this.getResources().getConfiguration().locale;
		// The server gets "uk" for English and "vi" for any other language.
		String requestLocale = (locale.getLanguage().equals("en")) ? "uk" : "vi";
		// Appends the session cookie saved by apiLogin after the language pair, so this request is
		// sent as the logged-in user.
		String cookie = "PLAY_LANG=" + requestLocale + ";" + mkidPreference.getLoginCookie();
		client.addHeader("Cookie", cookie);
		client.post(ApiDefine.API_LIST_DEVICE, null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i("Response 2", response.toString());
				try {
					int status = response.getInt("status");
					if (status == ApiDefine.SUCCESS) {

						// parse data
						try {
							JSONArray arr = response.getJSONArray("data");
							List<DeviceInfo> listDeviceInfo = new ArrayList<DeviceInfo>();
							for (int i = 0; i < arr.length(); i++) {
								JSONObject obj = arr.getJSONObject(i);
								DeviceInfo deviceInfo = new DeviceInfo();
								deviceInfo.parseResponse(obj);
								listDeviceInfo.add(deviceInfo);
							}
							MkidDatabase mkidDatabase = new MkidDatabase(
									BaseActivity.this);
							mkidDatabase.saveListDevice(listDeviceInfo);
						} catch (Exception e) {
							e.printStackTrace();
						}

						mkidApplication.showLoading(BaseActivity.this);
						// Keeps the loading indicator up for 3 seconds before
						// delaySwitchScreenHandler hides it and routes.
						handler.postDelayed(delaySwitchScreenHandler, 3000);
					} else {
						// A non-success status replaces the stored user with a fresh UserInfo and
						// saves it before routing.
						userInfo = new UserInfo();
						mkidPreference.saveUserInfo(userInfo);

						mkidApplication.showLoading(BaseActivity.this);
						handler.postDelayed(delaySwitchScreenHandler, 3000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Network failures show an alert but still route after the delay, leaving the
				// stored user as it was.
				mkidApplication.showErrorNetworkAlert(BaseActivity.this);
				handler.postDelayed(delaySwitchScreenHandler, 3000);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				mkidApplication.showErrorNetworkAlert(BaseActivity.this);
				handler.postDelayed(delaySwitchScreenHandler, 3000);
			}

		});
	}

	protected void apiLogin(final boolean isAuto, final String email,
			final String password) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);

		RequestParams param = new RequestParams();
		param.put("email", email);
		param.put("password", password);

		// Kept as the reported version if the package lookup throws.
		String versionName = "1.0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		String osver = Build.VERSION.RELEASE;
		param.put("PushtokenID", mkidPreference.getPushToken());
		param.put("OS", MkidConstant.SMARTPHONE_TYPE);
		param.put("OSver", osver);
		param.put("SW", versionName);

		// Shown before the request; each login callback hides it first.
		mkidApplication.showLoading(BaseActivity.this);
		Locale locale = this.getResources().getConfiguration().locale;
		String requestLocale = (locale.getLanguage().equals("en")) ? "uk" : "vi";
		// The login request carries only the language cookie, because no session cookie exists
		// yet.
		String cookie = "PLAY_LANG=" + requestLocale;

		client.addHeader("Cookie", cookie);
		client.post(ApiDefine.API_LOGIN, param, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				mkidApplication.hideLoading();
				try {
					Log.i("Response", response.toString());
					int status = response.getInt("status");
					if (status == ApiDefine.SUCCESS) {

						// Applies the response data to the stored user rather than to a new
						// object.
						userInfo = mkidPreference.getUserInfo();

						JSONObject obj = response.getJSONObject("data");
						userInfo.parseResponse(obj);
						userInfo.setPassword(password);
						String loginCookie = "";
						// Only the first Set-Cookie header is kept. If there is none, an empty
						// string is saved over any earlier cookie.
						for (Header header : headers) {
							if (header.getName().equals("Set-Cookie")) {
								loginCookie = header.getValue();
								break;
							}
						}
						mkidPreference.saveLoginCookie(loginCookie);
						mkidPreference.saveUserInfo(userInfo);
						// Goes on to load the device list, which ends in the delayed screen
						// switch.
						apiLoadAllDevice();
					} else {
						// When isAuto is true, a rejected login clears the stored user and routes
						// after the delay. Otherwise the server's errorCode is shown and the user
						// stays on this screen.
						if (isAuto) {
							userInfo = new UserInfo();
							mkidPreference.saveUserInfo(userInfo);
							mkidApplication.showLoading(BaseActivity.this);
							handler.postDelayed(delaySwitchScreenHandler, 3000);
						} else {
							int errorCode = response.getInt("errorCode");
							mkidApplication.showErrorCodeAlert(
									BaseActivity.this, errorCode);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mkidApplication.hideLoading();
				// Follows the same isAuto rule as a rejected login, but shows a network alert
				// instead of an error code.
				if (isAuto) {
					userInfo = new UserInfo();
					mkidPreference.saveUserInfo(userInfo);
					mkidApplication.showLoading(BaseActivity.this);
					handler.postDelayed(delaySwitchScreenHandler, 3000);
				} else {
					mkidApplication.showErrorNetworkAlert(BaseActivity.this);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				mkidApplication.hideLoading();
				if (isAuto) {
					userInfo = new UserInfo();
					mkidPreference.saveUserInfo(userInfo);
					mkidApplication.showLoading(BaseActivity.this);
					handler.postDelayed(delaySwitchScreenHandler, 3000);
				} else {
					mkidApplication.showErrorNetworkAlert(BaseActivity.this);
				}
			}
		});
	}

	/**
	 * Public and takes a View, so a layout's onClick attribute can call it.
	 */
	public void onBackClick(View v) {
		finish();
	}
}
