package vn.m1s.mkid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import vn.m1s.mkid.activity.AddDeviceActivity;
import vn.m1s.mkid.activity.DeviceActivity;
import vn.m1s.mkid.activity.MapsActivity;
import vn.m1s.mkid.database.MkidDatabase;
import vn.m1s.mkid.define.PrefConstant;
import vn.m1s.mkid.dialog.MkidAlert;
import vn.m1s.mkid.dialog.MkidLoadingDialog;
import vn.m1s.mkid.local.MkidPreference;
import vn.m1s.mkid.login.LoginActivity;
import vn.m1s.mkid.model.DeviceGps;
import vn.m1s.mkid.model.DeviceInfo;
import vn.m1s.mkid.model.SafeZone;

/**
 * Application shared by every screen: the loading dialog, the alerts, the screen switches, the
 * language and the latest positions of the devices.
 */
public class MkidApplication extends Application {

	public List<DeviceGps> listDeviceGps = new ArrayList<DeviceGps>();

	private MkidLoadingDialog loadingDialog;

	/**
	 * A dialog already shown on the same screen is kept, so repeated calls need one hideLoading.
	 */
	public void showLoading(Activity activity) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			if (loadingDialog.getOwnerActivity() == activity && !activity.isFinishing()) {
				return;
			}
			loadingDialog.dismiss();
		}
		loadingDialog = new MkidLoadingDialog(activity);
		loadingDialog.setOwnerActivity(activity);
		loadingDialog.show();
	}

	public void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}

	public void showErrorAlert(Context context, String title, String message) {
		new MkidAlert(context, title, message).show();
	}

	public void showMessageAlert(Context context, String message) {
		showErrorAlert(context, context.getResources().getString(R.string.dialog_title_info), message);
	}

	/**
	 * The screen finishes when OK is pressed.
	 */
	public void showFinishAlert(final Activity activity, String title, String message) {
		MkidAlert alert = new MkidAlert(activity, title, message);
		alert.setListener(new MkidAlert.OnAlertDialogListener() {
			@Override
			public void onOkDismiss() {
				activity.finish();
			}
		});
		alert.show();
	}

	public void showErrorNetworkAlert(Context context) {
		showErrorAlert(context, context.getResources().getString(R.string.dialog_title_error),
				context.getResources().getString(R.string.error_network));
	}

	/**
	 * Shows the string ERROR_<code>, or ERROR_general when there is none for that code.
	 */
	public void showErrorCodeAlert(Context context, int errorCode) {
		Resources res = context.getResources();
		int id = res.getIdentifier("ERROR_" + errorCode, "string", getPackageName());
		if (id == 0) {
			id = R.string.ERROR_general;
		}
		showErrorAlert(context, res.getString(R.string.dialog_title_error), res.getString(id));
	}

	public void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Login and map start a fresh task, so Back does not return to the screens before them.
	 */
	public void gotoLoginScreen(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	public void gotoMapScreen(Activity activity) {
		Intent intent = new Intent(activity, MapsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Returns to the device list if it is below, closing the screens above it. Every caller but
	 * the map, which stays under the list, finishes.
	 */
	public void gotoDeviceScreen(Activity activity) {
		Intent intent = new Intent(activity, DeviceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		if (!(activity instanceof MapsActivity)) {
			activity.finish();
		}
	}

	/**
	 * Called by the empty device list, which finishes: the add screen takes its place.
	 */
	public void gotoAddNewDeviceScreen(Activity activity) {
		Intent intent = new Intent(activity, AddDeviceActivity.class);
		intent.putExtra(PrefConstant.EXTRA_EMPTY_DEVICE, true);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Applies the locale to the screen's and the application's resources and stores it, "en" for
	 * English and "vi" otherwise, as MkidPreference.loadLanguage reads it.
	 */
	public void applyLocaleLanguage(Context context, Locale locale) {
		Locale.setDefault(locale);
		for (Resources res : new Resources[] { context.getResources(), getResources() }) {
			Configuration config = new Configuration(res.getConfiguration());
			config.locale = locale;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		new MkidPreference(context).saveLanguage(locale.getLanguage().equals("en") ? "en" : "vi");
	}

	public DeviceInfo findDeviceInfoFromImei(Context context, String imei) {
		return new MkidDatabase(context).getDeviceInfo(imei);
	}

	public DeviceGps findDeviceGpsFromImei(Context context, String imei) {
		for (DeviceGps deviceGps : listDeviceGps) {
			if (deviceGps.getImei() != null && deviceGps.getImei().equals(imei)) {
				return deviceGps;
			}
		}
		return null;
	}

	/**
	 * Parses data into the listed device with this imei and returns it; null when it is not listed.
	 */
	public DeviceGps updateDeviceGpsFromImei(Context context, String imei, JSONObject data) {
		DeviceGps deviceGps = findDeviceGpsFromImei(context, imei);
		if (deviceGps != null) {
			deviceGps.parseResponse(data);
		}
		return deviceGps;
	}

	public SafeZone findSafeZoneFromImeiAndZoneId(Context context, String imei, String zoneId) {
		DeviceGps deviceGps = findDeviceGpsFromImei(context, imei);
		if (deviceGps != null && deviceGps.getDeviceSafeZone() != null) {
			for (SafeZone safeZone : deviceGps.getDeviceSafeZone().getListSafeZone()) {
				if (String.valueOf(safeZone.getId()).equals(zoneId)) {
					return safeZone;
				}
			}
		}
		return null;
	}
}
