/*
 * Lets the user identify a device either by IMEI plus activation code or by a single pair code,
 * and checks it with the server. The user switches between the two input layouts, and the verify
 * click reads whichever layout is visible. It rejects empty fields locally, then posts the values
 * with a language cookie and the stored login cookie. On a success status it parses the returned
 * data and opens InfoDeviceActivity with the device details as extras. The two guideline buttons
 * open WebActivity on a help page.
 */
package vn.m1s.mkid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.devsmart.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.common.JsonUtil;
import vn.m1s.mkid.model.DeviceInfo;
import vn.m1s.mkid.web.WebActivity;

public class AddDeviceActivity extends BaseFragmentActivity {

    private EditText txtDeviceImei;
    private EditText txtActivationCode;
    private EditText txtPairCode;
    private View btnBack;
    private View btnMenu;
    /**
     * Set from the intent in onCreate, and only used there to decide which header button appears.
     */
    private boolean isEmptyDevice = false;
    private View layoutImeiToken;
    private View layoutPairCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        initBaseActivity();

        // Defaults to false, so callers that omit the extra get the back button and a hidden menu
        // button.
        isEmptyDevice = getIntent().getBooleanExtra("EXTRA_EMPTY_DEVICE", false);
        txtDeviceImei = (EditText) findViewById(R.id.txtDeviceImei);
        txtActivationCode = (EditText) findViewById(R.id.txtActivationCode);
        txtPairCode = (EditText) findViewById(R.id.txtPairCode);
        layoutImeiToken = findViewById(R.id.layoutImeiToken);
        layoutPairCode = findViewById(R.id.layoutPairCode);
        btnMenu = findViewById(R.id.btnMenu);
        btnBack = findViewById(R.id.btnBack);
        // Only the true case changes visibility; otherwise the layout's own visibility for both
        // buttons stays as it is.
        if (isEmptyDevice) {
            btnMenu.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.GONE);
        }
    }


    /* Always show the keyboard on this screen
     *
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume, not only on creation, so the keyboard opens again when the
        // user returns from another screen.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }


    public void onDeviceVerifyClick(View view) {
        String deviceImei = txtDeviceImei.getText().toString();
        String activationCode = txtActivationCode.getText().toString();
        String pairCode = txtPairCode.getText().toString();
        // The mode comes from whichever layout is currently shown, as set by onSwitchPairCode and
        // onSwitchImeiToken. IMEI is checked before the activation code, so only the first missing
        // field is reported.
        if(layoutImeiToken.isShown()) {
            if (StringUtils.isEmptyString(deviceImei)) {
                mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error)
                        , getResources().getString(R.string.lable_adddevice_miss_imei));
            } else if (StringUtils.isEmptyString(activationCode)) {
                mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error)
                        , getResources().getString(R.string.lable_adddevice_miss_active_code));
            } else {
                // A null pair code makes apiDeviceVerify send imei and token instead.
                apiDeviceVerify(deviceImei, activationCode, null);
            }
        } else {
            if(StringUtils.isEmptyString(pairCode)) {
                mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error)
                        , getResources().getString(R.string.add_device_missing_pair));
            } else {
                // The null IMEI and token are never sent, because a non-empty pair code takes the
                // pair-code branch.
                apiDeviceVerify(null, null, pairCode);
            }
        }
    }

    /**
     * Together with onSwitchImeiToken, this keeps one of the two input layouts visible, which
     * onDeviceVerifyClick relies on to pick its mode.
     */
    public void onSwitchPairCode(View view) {
        layoutImeiToken.setVisibility(View.GONE);
        layoutPairCode.setVisibility(View.VISIBLE);
    }

    public void onSwitchImeiToken(View view) {
        layoutImeiToken.setVisibility(View.VISIBLE);
        layoutPairCode.setVisibility(View.GONE);
    }

    private void apiDeviceVerify(String imei, String token, final String paircode) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is in milliseconds, so 36000 is 36 seconds.
        client.setTimeout(36000);
        // Only an "en" locale maps to "uk"; every other language maps to "vi". The value is sent
        // as PLAY_LANG ahead of the saved login cookie.
        String currentLang = getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi";
        client.addHeader("Cookie", "PLAY_LANG=" + currentLang + ";" + mkidPreference.getLoginCookie());
        RequestParams params = new RequestParams();
        // A non-empty pair code wins, and only "paircode" is posted; otherwise both "imei" and
        // "token" are posted.
        if(paircode != null && !paircode.equals("")) {
            params.put("paircode", paircode);
        }else{
            params.put("imei", imei);
            params.put("token", token);
        }
        // Shown before the request starts; the success handler and both failure handlers hide it.
        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_CHECK_DEVICE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Add Device Response", response.toString());
                mkidApplication.hideLoading();
                try {
                    // Any status other than SUCCESS is treated as an error, and the server's
                    // errorCode is passed to the alert.
                    if (response.getInt("status") == ApiDefine.SUCCESS) {
                        JSONObject data = response.getJSONObject("data");
                        String deviceImei = JsonUtil.getString(data, "imei");
                        String activationCode = JsonUtil.getString(data, "token");
                        String paircode = JsonUtil.getString(data, "paircode");
                        int protocolversion = JsonUtil.getInt(data, "protocolversion");
                        boolean validated = JsonUtil.getBoolean(data, "validted");
                        boolean changesim = JsonUtil.getBoolean(data, "changesim");
                        DeviceInfo deviceInfo = new DeviceInfo();
                        // A missing "data" or "deviceInfo" object throws into the catch below.
                        // That exception is only printed, and the loading indicator has already
                        // been hidden.
                        deviceInfo.parseResponse(data.getJSONObject("deviceInfo"));
                        gotoInfoDeviceActivity(deviceInfo, deviceImei, activationCode, paircode, protocolversion, validated, changesim);
                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(AddDeviceActivity.this, errorCode);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Used when the failure body parsed as JSON; the string overload below covers non-JSON
            // bodies. Both show the same network alert.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(AddDeviceActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(AddDeviceActivity.this);
            }
        });
    }

    /**
     * Copies the server-returned IMEI, token and flags plus four DeviceInfo fields into intent
     * extras. The paircode parameter is not added.
     */
    private void gotoInfoDeviceActivity(DeviceInfo deviceInfo, String imei, String token, String paircode, int protocolversion, boolean validated, boolean changesim) {
        Intent intentInfoDevice = new Intent(this, InfoDeviceActivity.class);
        intentInfoDevice.putExtra("EXTRA_IMEI", imei);
        intentInfoDevice.putExtra("EXTRA_TOKEN", token);
        intentInfoDevice.putExtra("EXTRA_MKID_VALIDATED", validated);
        intentInfoDevice.putExtra("EXTRA_MKID_CHANGE_SIM", changesim);
        intentInfoDevice.putExtra("EXTRA_MKID_PROTOCOL_VERSION", protocolversion);
        intentInfoDevice.putExtra("EXTRA_PHONE", deviceInfo.getDevicePhone());
        intentInfoDevice.putExtra("EXTRA_INTERVAL", deviceInfo.getDeviceInterval());
        intentInfoDevice.putExtra("EXTRA_AVATAR", deviceInfo.getAvatar());
        intentInfoDevice.putExtra("EXTRA_DEVICE_NAME", deviceInfo.getDeviceName());
        startActivity(intentInfoDevice);
    }

    /**
     * Opens the help page for IMEI and activation code entry.
     */
    public void onGuidelineClick(View view) {
        Intent intentWebview = new Intent(this, WebActivity.class);
        intentWebview.putExtra("EXTRA_LINK", ApiDefine.WEB_HELP_ADD_DEVICE);
        intentWebview.putExtra("EXTRA_HEADER", getResources().getString(R.string.header_tutorial));
        startActivity(intentWebview);
    }

    /**
     * Same as onGuidelineClick except for the link, which points to the pair-code help page.
     */
    public void onGuidelinePairCodeClick(View view) {
        Intent intentWebview = new Intent(this, WebActivity.class);
        intentWebview.putExtra("EXTRA_LINK", ApiDefine.WEB_HELP_ADD_DEVICE_PAIRCODE);
        intentWebview.putExtra("EXTRA_HEADER", getResources().getString(R.string.header_tutorial));
        startActivity(intentWebview);
    }
}
