/*
 * Drives the app's start screen. On each resume it asks the server whether a newer release is
 * required, and separately fetches an SMS syntax list into preferences. The update answer decides
 * the path: a required newer release shows an upgrade prompt. Otherwise continueFlowSplashApp
 * either posts the delayed step or logs in again with the stored credentials. A successful login
 * saves the user, password and session cookie, then loads devices. Push registration starts in
 * onCreate, and its token, saved in preferences, goes out with the login request if it has arrived
 * by then.
 */
package vn.m1s.mkid.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.devsmart.android.StringUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.BaseActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.common.JsonUtil;
import vn.m1s.mkid.define.MkidConstant;
import vn.m1s.mkid.model.UserInfo;

public class SplashActivity extends BaseActivity {

	private final static String TAG = "SplashActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		initBaseActivity();

		// Started before any request so the token has a chance to be stored before apiSplashLogin
		// reads it; nothing is registered when a token is already stored.
		registerPushNotification();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// apiCheckUpdate shows loading again; the shown code hides it before the upgrade prompt
		// and when a login response or login failure arrives.
		mkidApplication.showLoading(this);

		// Both requests run at once on the HTTP client's own threads, and only the update check
		// carries the start flow on, so the SMS list may arrive before or after it moves on. Both
		// run on every resume, including a return from the store page.
		apiCheckUpdate();
		
		apiListSyntaxSms();
	}

	/**
	 * With no stored user, the next step is posted after a fixed 3000 ms (3 s) delay. Otherwise
	 * the stored email, or the phone of an account without one, and password are sent to the
	 * login API.
	 */
	private void continueFlowSplashApp() {
		if (StringUtils.isEmptyString(userInfo.getUserId())) {
			mkidApplication.showLoading(this);
			handler.postDelayed(delaySwitchScreenHandler, 3000L);	
		} else {
			apiSplashLogin(StringUtils.isEmptyString(userInfo.getEmail()) ? userInfo.getPhone() : userInfo.getEmail(), userInfo.getPassword());
		}
	}
	
	/**
	 * Each fix is logged as latitude-longitude and written to preferences; provider enable,
	 * disable and status callbacks are ignored.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.i(TAG, location.getLatitude() + "-" + location.getLongitude());
			mkidPreference.saveLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
    /**
     * Returns the last known fix, trying the network provider first and GPS only when that gave
     * nothing; the registered listener keeps saving later fixes. Returns null when both providers
     * are off, when no fix is cached, or when any exception such as a missing location permission
     * is thrown.
     */
    private Location loadLocation() {
        Location location = null;
        Log.i(TAG, "Start Find current Location");
        try {
            LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Getting network status
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled && location == null) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener); // update in background
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return location;
    }

	/**
	 * Keeps the stored id when present. Otherwise it takes ANDROID_ID on devices without a phone
	 * radio, or the telephony device id on the rest. Only when that is empty or equals the literal
	 * below does it fall back to the current time in milliseconds, and that is the one case saved
	 * to preferences.
	 */
	private void loadDeviceId() {
		String deviceId = mkidPreference.getDeviceId();
		if (StringUtils.isEmptyString(deviceId)) {	
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) { 
				deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				deviceId = tm.getDeviceId();
			}
			if (StringUtils.isEmptyString(deviceId) || deviceId.equals("000000000000000")) {
				deviceId = String.valueOf(System.currentTimeMillis());
				mkidPreference.saveDeviceId(deviceId);	
			}
		}
		Log.i(TAG, "Load Device Id: " + deviceId);
	}

	/**
	 * Registers with the cloud messaging service on a background thread only when no token is
	 * stored, and saves the token it gets. A failure is only logged, leaving the preference empty
	 * so the next onCreate tries again.
	 */
	private void registerPushNotification() {
		String regId = mkidPreference.getPushToken();
		if (StringUtils.isEmptyString(regId)) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String msg = "";
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
						String regId = gcm.register(MkidConstant.SENDER_ID);
						msg = regId;
						mkidPreference.savePushToken(regId);
						Log.i(TAG, "Register Push Token: " + regId);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return msg;
				}
			
				@Override
				protected void onPostExecute(String msg) {
			
				}
			}.execute(null, null, null);
		}
		// Logs the token read before registration, so on a first run it is empty even if
		// registration later succeeds.
		Log.i(TAG, "Load Push Token: " + regId);
	}

	/**
	 * Fetches the SMS syntax list as a JSON array and stores its text form in preferences. No
	 * failure handler is set, so a failed call leaves the previously stored list in place.
	 */
	private void apiListSyntaxSms() {
		AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is in milliseconds, so 36000 waits up to 36 s.
		client.setTimeout(36000);
		
		// Language cookie for the server: an English locale sends PLAY_LANG=uk, and every other
		// locale sends PLAY_LANG=vi.
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi"));
		client.post(ApiDefine.API_SYNTAX_SMS, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Log.i("Response SMS", response.toString());
					mkidPreference.storeSyntaxSms(response.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void apiCheckUpdate() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);
		
		// Falls back to "1.0" when the package lookup fails, so the comparison below still has a
		// value.
		String versionName = "1.0";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A final copy, because the anonymous handler below reads it.
		final String compareVersion = versionName;
		String osVersion = android.os.Build.VERSION.RELEASE;
		Log.i("Appversion", osVersion);

		Log.i("versionName", versionName);
		RequestParams params = new RequestParams();
		params.put("OS", MkidConstant.SMARTPHONE_TYPE);
		params.put("OSver", osVersion);
		params.put("SW", versionName);
		
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi"));
		mkidApplication.showLoading(SplashActivity.this);
		client.post(ApiDefine.API_CHECK_UPDATE, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Log.i("Response Check Update", response.toString());
					if (response.getInt("status") == ApiDefine.SUCCESS) {	
						JSONObject obj = response.getJSONObject("data");
						
						String currentVer = JsonUtil.getString(obj, "currentVer");
			
						boolean update = JsonUtil.getBoolean(obj, "update");
						
						int maxCalendar = JsonUtil.getInt(obj, "maxCalendar");
						int maxContact = JsonUtil.getInt(obj, "maxVcard");
						int maxSafezone = JsonUtil.getInt(obj, "maxSafezone");
						
						// Limits are saved whenever the status matches SUCCESS, before the upgrade
						// decision.
						mkidPreference.saveMaxConfig(maxCalendar, maxContact, maxSafezone);
						
						// The prompt opens only when the versions differ and the server sets
						// update. Installed 1.2 against currentVer 1.3 with update true opens it;
						// with update false, or with both at 1.3, the flow continues. Any
						// difference counts, including a lower server version.
						if (!compareVersion.equals(currentVer) && update) {
							mkidApplication.hideLoading();
							gotoPlayStore();
						} else {
							continueFlowSplashApp();
						}
					} else {
						continueFlowSplashApp();
					}
				} catch (Exception e) {
					// An exception while reading the body, such as a missing status key, is only
					// logged, so neither branch carries the flow on.
					e.printStackTrace();
				}
			};
			
			// Failures, whether or not the body parsed as JSON, carry the start flow on as if no
			// update were needed.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				continueFlowSplashApp();
			};
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				continueFlowSplashApp();
			};
		});
	}

	/**
	 * Upgrade opens the store page for this package and does not carry the flow on; No resumes the
	 * normal start flow.
	 */
	private void gotoPlayStore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_title_upgrade))
            .setMessage(getResources().getString(R.string.label_confirm_upgrade))
            .setPositiveButton(getResources().getString(R.string.UPGRADE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
	    					+ getPackageName())));
                }
            })
            .setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
					continueFlowSplashApp();
                }
            });
        Dialog dialogConfirm = builder.create();
        dialogConfirm.show();
    }

	/**
	 * On status 1 the stored user is updated from the response, the password is kept locally, the
	 * cookie is saved and device loading starts. Any other status replaces the stored user with a
	 * new one and moves on after 3 s. HTTP failures show the network alert and move on to the login
	 * screen after 3 s, keeping the stored user for the next start.
	 */
	private void apiSplashLogin(final String email, final String password) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);
		
		RequestParams params = new RequestParams();
		params.put("email", email);
		params.put("password", password);

		String versionName = "1.0";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String osVersion = android.os.Build.VERSION.RELEASE;
		// Sends whatever token is stored now, which is empty if the background registration has
		// not finished.
		params.put("PushtokenID", mkidPreference.getPushToken());
		params.put("OS", MkidConstant.SMARTPHONE_TYPE);
		params.put("OSver", osVersion);
		params.put("SW", versionName);

		mkidApplication.showLoading(SplashActivity.this);
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi"));
		
		client.post(ApiDefine.API_LOGIN, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				mkidApplication.hideLoading();
				try {
					Log.i("Response", response.toString());
					if (response.getInt("status") == ApiDefine.SUCCESS) {
						// Starts from the stored user, so fields the response does not set keep
						// their saved values, then lays the server data over them. The password
						// comes from the argument passed in.
						userInfo = mkidPreference.getUserInfo();
						JSONObject obj = response.getJSONObject("data");
						userInfo.parseResponse(obj);
						userInfo.setPassword(password);
						String cookie = "";
						// Keeps only the first Set-Cookie header. With none, the empty string is
						// saved, replacing any older cookie.
						for (int i = 0; i < headers.length; i++) {
							Header header = headers[i];
							if (header.getName().equals("Set-Cookie")) {
								cookie = header.getValue();
								break;
							}
						}
						mkidPreference.saveLoginCookie(cookie);
						mkidPreference.saveUserInfo(userInfo);
						apiLoadAllDevice();
					} else {
						userInfo = new UserInfo();
						mkidPreference.saveUserInfo(userInfo);
						mkidApplication.showLoading(SplashActivity.this);
						handler.postDelayed(delaySwitchScreenHandler, 3000L);
					}
				} catch (Exception e) {
					// A parse error is logged and nothing further runs, with loading already
					// hidden.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(SplashActivity.this);
				userInfo = new UserInfo();
				handler.postDelayed(delaySwitchScreenHandler, 3000L);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(SplashActivity.this);
				userInfo = new UserInfo();
				handler.postDelayed(delaySwitchScreenHandler, 3000L);
			}

		});
	}
	
}
