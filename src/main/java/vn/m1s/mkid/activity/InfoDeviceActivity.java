/*
 * Lets the user name a tracker device, enter its phone number, pick one of three avatars and a
 * tracking interval, then registers the device with the server. onCreate reads the device data
 * from the launching intent and fills the form. onDeviceAddClick validates the input and then
 * either calls apiAddDevice directly or first calls apiCheckPhoneBeforeAdd. That check can open a
 * non-cancelable waiting dialog whose one-second Timer polls apiCheckSocketDeviceVerify until the
 * device confirms or the countdown runs out. A successful add always ends in
 * loadAllDeviceMkidAfterAdd, which stores the refreshed device list locally and moves to the
 * device screen. The timer, dialog and countdown are fields, so the timer task, the poll callback
 * and onDestroy all stop the same timer.
 */
package vn.m1s.mkid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.devsmart.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.common.JsonUtil;
import vn.m1s.mkid.database.MkidDatabase;
import vn.m1s.mkid.define.MkidConstant;
import vn.m1s.mkid.model.DeviceInfo;

public class InfoDeviceActivity extends BaseFragmentActivity {
    /**
     * Both come from the intent. The token travels through the request methods as activationCode
     * and is sent to the server as the "token" parameter.
     */
    private String imei;
    private String token;
    private String deviceAvatar;
    private String deviceName;
    private String devicePhone;
    /**
     * When this is at or above MkidConstant.MKID_PACKAGE_VERSION, the validated and simchanged
     * flags decide whether the phone field is locked or cleared, and whether the phone must be
     * checked before adding.
     */
    private int protocolversion;
    private boolean validated;
    private boolean simchanged;
    /**
     * Interval in whole minutes, 0 to 30, driven by the seek bar. A value of 0 is sent to the
     * server as half a minute.
     */
    private int trackingInterval = 2;

    private ImageView imgAvatar;
    private EditText txtDeviceName;
    private EditText txtDevicePhoneNumber;
    private SeekBar seekBar;
    private TextView txtTracking;

    private AQuery aQuery;
    private Dialog dialogAvatar;

    /**
     * Avatar file name sent with the add request. It changes only through the avatar dialog, so a
     * device image loaded from deviceAvatar does not change what is submitted.
     */
    private String avatar = "mkid1.png";

    /**
     * Non-null only while a verification countdown is running. startSocketWaitingValidate checks
     * it, so a second timer is never started alongside a running one.
     */
    private Timer timerVerify;
    private Dialog dialogPhoneVerify;
    private TextView dlgTxtResendCode;

    /**
     * Seconds left before the waiting dialog gives up and adds the device anyway. Each new waiting
     * dialog resets it.
     */
    private int delayInSecond = MkidConstant.RETRY_VALIDATE_SECOND;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_device);

        aQuery = new AQuery(this);

        imei = getIntent().getStringExtra("EXTRA_IMEI");
        token = getIntent().getStringExtra("EXTRA_TOKEN");
        deviceAvatar = getIntent().getStringExtra("EXTRA_AVATAR");
        deviceName = getIntent().getStringExtra("EXTRA_DEVICE_NAME");
        devicePhone = getIntent().getStringExtra("EXTRA_PHONE");
        // The intent carries seconds, and integer division turns them into minutes. The default
        // 120 gives 2, 90 gives 1, and 30 gives 0, which shows the seconds label.
        trackingInterval = getIntent().getIntExtra("EXTRA_INTERVAL", 120) / 60;
        validated = getIntent().getBooleanExtra("EXTRA_MKID_VALIDATED", false);
        simchanged = getIntent().getBooleanExtra(
                "EXTRA_MKID_CHANGE_SIM", false);
        protocolversion = getIntent().getIntExtra(
                "EXTRA_MKID_PROTOCOL_VERSION", 0);

        initBaseActivity();

        txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
        txtDevicePhoneNumber = (EditText) findViewById(R.id.txtDevicePhoneNumber);
        txtTracking = (TextView) findViewById(R.id.txtTracking);
        imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        seekBar = (SeekBar) findViewById(R.id.seekBar);

        // The bar's progress is the interval in minutes, so it ranges from 0 to 30.
        seekBar.setMax(30);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress is stored unchanged as minutes, so the value later sent is exactly what
                // the user dragged to.
                trackingInterval = progress;

                if (trackingInterval >= 1) {
                    txtTracking
                            .setText(getResources().getString(
                                    R.string.TRACKING_INTERVAL, ""
                                            + trackingInterval));
                } else {
                    txtTracking.setText(getResources().getString(
                            R.string.TRACKING_INTERVAL_SECOND));
                }
            }
        });

        // Sets the label directly, so it is correct even if setting the bar's progress later never
        // triggers the listener.
        if (trackingInterval >= 1) {
            txtTracking.setText(getResources().getString(
                    R.string.TRACKING_INTERVAL, "" + trackingInterval));
        } else {
            txtTracking.setText(getResources().getString(
                    R.string.TRACKING_INTERVAL_SECOND));
        }

        // Runs after the views are bound, because it writes into them.
        updateDeviceInfo();
    }

    /**
     * Copies the intent values into the form and applies the protocol rules for the phone field.
     * Any exception is printed and the form stays as far as it got.
     */
    private void updateDeviceInfo() {
        try {
            if (!StringUtils.isEmptyString(deviceAvatar)) {
                BitmapAjaxCallback cb = new BitmapAjaxCallback();
                // Loads the remote avatar image asynchronously through AQuery, rotated as set on
                // the callback, only when a URL was supplied.
                cb.url(deviceAvatar).rotate(true);
                aQuery.id(imgAvatar).image(cb);
            }

            txtDeviceName.setText(deviceName);
            txtDevicePhoneNumber.setText(devicePhone);
            seekBar.setProgress(trackingInterval);

            // Newer devices only: a validated phone can no longer be edited. An unvalidated device
            // whose SIM changed has its old number cleared so a new one must be typed.
            if (protocolversion >= MkidConstant.MKID_PACKAGE_VERSION) {
                if (validated) {
                    txtDevicePhoneNumber.setEnabled(false);
                } else {
                    if (simchanged) {
                        devicePhone = "";
                        txtDevicePhoneNumber.setText(devicePhone);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current field values, not the intent copies. The checks stop at the first failing
     * rule and show one error alert.
     */
    public void onDeviceAddClick(View view) {
        String deviceName = txtDeviceName.getText().toString();
        String devicePhone = txtDevicePhoneNumber.getText().toString();

        if (StringUtils.isEmptyString(deviceName)) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.ERROR_21005));
            return;
        }

        // A name of 21 or more characters is refused.
        if (deviceName.length() > 20) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.device_name_max_length));
            return;
        }

        // Allows an optional leading plus and then 7 to 20 digits only. "+84912345678" passes,
        // while "0912 345 678" fails because of the spaces and "123456" fails with only six
        // digits.
        boolean phoneOk = devicePhone.matches("^\\+{0,1}\\d{7,20}$");
        if (!phoneOk) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.profile_invalid_phone));

            return;
        }

        // Only a newer device that is not yet validated needs the phone check. Validated devices
        // and older protocol versions go straight to adding.
        if (protocolversion >= MkidConstant.MKID_PACKAGE_VERSION) {
            if (validated) {
                apiAddDevice(imei, token, deviceName, avatar, devicePhone,
                        trackingInterval);
            } else {
                apiCheckPhoneBeforeAdd(imei, token, deviceName, avatar,
                        devicePhone, trackingInterval);
            }
        } else {
            apiAddDevice(imei, token, deviceName, avatar, devicePhone,
                    trackingInterval);
        }
    }

    /**
     * Asks the server whether the phone number may be used for this IMEI. Success opens the
     * waiting dialog. Error code 21019 leads straight to adding. Any other code is shown to the
     * user.
     */
    private void apiCheckPhoneBeforeAdd(final String deviceImei,
                                        final String activationCode, final String deviceName,
                                        final String avatar, final String phoneNumber,
                                        final int intervalminute) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is given in milliseconds, so 36 seconds.
        client.setTimeout(36000);
        // The cookie sends PLAY_LANG as "uk" for an English locale and "vi" otherwise, followed by
        // the stored login cookie. The same header is built for every request here.
        client.addHeader(
                "Cookie",
                "PLAY_LANG="
                        + (getResources().getConfiguration().locale
                        .getLanguage().equals("en") ? "uk"
                        : "vi") + ";"
                        + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("imei", deviceImei);
        params.put("phoneNumber", phoneNumber);

        // Every callback below calls hideLoading, so the spinner never stays up after a reply or a
        // network error.
        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_CHECK_PHONE_BEFORE_ADD, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.i("Response", response.toString());
                        mkidApplication.hideLoading();
                        try {
                            int status = response.getInt("status");

                            if (status == ApiDefine.SUCCESS) {
                                // The request arguments are carried through unchanged so the
                                // eventual apiAddDevice call can use them.
                                startSocketWaitingValidate(deviceImei,
                                        activationCode, deviceName, avatar,
                                        phoneNumber, intervalminute);
                            } else {
                                int errorCode = response.getInt("errorCode");
                                if (errorCode == 21019) {
                                    apiAddDevice(deviceImei, activationCode,
                                            deviceName, avatar, phoneNumber,
                                            intervalminute);
                                } else {
                                    mkidApplication.showErrorCodeAlert(InfoDeviceActivity.this, errorCode);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // All three failure overloads are handled alike, so a failure is reported the
                    // same way whatever shape the error body has.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        mkidApplication.hideLoading();
                        mkidApplication.showErrorNetworkAlert(InfoDeviceActivity.this);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        mkidApplication.hideLoading();
                        mkidApplication.showErrorNetworkAlert(InfoDeviceActivity.this);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        mkidApplication.hideLoading();
                        mkidApplication.showErrorNetworkAlert(InfoDeviceActivity.this);
                    }
                });
    }

    /**
     * Registers the device with the name, avatar file, phone and interval. On success the device
     * list is reloaded; a server error code is shown in an alert.
     */
    private void apiAddDevice(final String deviceImei,
                              final String activationCode, final String deviceName,
                              final String avatar, final String phoneNumber,
                              final int intervalminute) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);
        client.addHeader(
                "Cookie",
                "PLAY_LANG="
                        + (getResources().getConfiguration().locale
                        .getLanguage().equals("en") ? "uk"
                        : "vi") + ";"
                        + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("imei", deviceImei);
        params.put("token", activationCode);
        params.put("deviceName", deviceName);
        params.put("avatar", avatar);
        params.put("phoneNumber", phoneNumber);

        // A zero-minute interval is sent as the string "0.5", meaning a half-minute interval.
        // Otherwise the whole minutes are sent as text, for example "5".
        if (intervalminute == 0) {
            params.put("intervalminute", "0.5");
        } else {
            params.put("intervalminute", "" + intervalminute);
        }

        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_ADD_DEVICE, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.i("Response", response.toString());
                        mkidApplication.hideLoading();
                        try {
                            int status = response.getInt("status");

                            if (status == ApiDefine.SUCCESS) {
                                // The local device list is refreshed only after the server
                                // confirms the add, so navigation happens only on success.
                                loadAllDeviceMkidAfterAdd();
                            } else {
                                int errorCode = response.getInt("errorCode");
                                mkidApplication.showErrorCodeAlert(InfoDeviceActivity.this, errorCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        mkidApplication.hideLoading();
                        mkidApplication.showErrorNetworkAlert(InfoDeviceActivity.this);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        mkidApplication.hideLoading();
                        mkidApplication.showErrorNetworkAlert(InfoDeviceActivity.this);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        mkidApplication.hideLoading();
                        mkidApplication.showErrorNetworkAlert(InfoDeviceActivity.this);
                    }
                });
    }

    /**
     * Only hands off to the application's device-screen navigation.
     */
    private void gotoDeviceScreenAndFinish() {
        mkidApplication.gotoDeviceScreen(this);
    }

    /**
     * Builds a fresh avatar dialog on each tap. Its three color views set both the preview image
     * and the avatar file name that is later submitted.
     */
    public void onDevicePictureClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(
                R.layout.dialog_device_avatar, null);
        View viewMkidRed = dialogView.findViewById(R.id.viewMkidRed);
        View viewMkidBlue = dialogView.findViewById(R.id.viewMkidBlue);
        View viewMkidPink = dialogView.findViewById(R.id.viewMkidPink);

        viewMkidRed.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // dialogAvatar is assigned below, before show, so it is set by the time any of
                // these views can be tapped.
                dialogAvatar.dismiss();

                imgAvatar.setImageResource(R.drawable.mkid1);
                avatar = "mkid1.png";
            }
        });

        viewMkidBlue.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogAvatar.dismiss();

                imgAvatar.setImageResource(R.drawable.mkid2);
                avatar = "mkid2.png";
            }
        });

        viewMkidPink.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogAvatar.dismiss();

                imgAvatar.setImageResource(R.drawable.mkid3);
                avatar = "mkid3.png";
            }
        });

        // The cancel handler is empty, so the avatar and preview stay as they were. The dialog
        // button itself closes the dialog.
        builder.setTitle(R.string.CHOOSE_DEVICE_AVATAR)
                .setView(dialogView)
                .setNegativeButton(
                        getResources().getString(R.string.CANCEL),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });

        dialogAvatar = builder.create();
        dialogAvatar.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the countdown so no more ticks or polls run after the activity is gone, and clears
        // the field to match the not-running state.
        if (timerVerify != null) {
            timerVerify.cancel();
            timerVerify = null;
        }
    }

    /**
     * Shows a blocking dialog and counts down from MkidConstant.RETRY_VALIDATE_SECOND, polling the
     * server until it confirms the device. When the count reaches zero, the device is added
     * without confirmation.
     */
    private void startSocketWaitingValidate(final String deviceImei,
                                            final String activationCode, final String deviceName,
                                            final String avatar, final String phoneNumber,
                                            final int intervalminute) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(
                R.layout.dialog_add_mkid_validate, null);

        dlgTxtResendCode = (TextView) dialogView
                .findViewById(R.id.txtResendVerifyCode);

        builder.setView(dialogView);

        dialogPhoneVerify = builder.create();
        // The user cannot dismiss it, so only confirmation or the end of the countdown closes it.
        dialogPhoneVerify.setCanceledOnTouchOutside(false);
        dialogPhoneVerify.setCancelable(false);
        dialogPhoneVerify.show();

        delayInSecond = MkidConstant.RETRY_VALIDATE_SECOND;
        // If a timer is already running, only the dialog and the counter are renewed, and the
        // existing task keeps ticking with its own captured arguments.
        if (timerVerify == null) {
            timerVerify = new Timer();

            // Counts down once per second, polling the validation state every third tick
            timerVerify.schedule(new TimerTask() {

                @Override
                public void run() {
                    // TimerTask runs on a background thread, so the counter, the label and the
                    // dialog are updated on the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Ticks do nothing once the dialog is gone. This stops a late tick
                            // from adding the device again after a poll already did.
                            if (dialogPhoneVerify != null
                                    && dialogPhoneVerify.isShowing()) {
                                // The first tick fires at once, so the first value shown is one
                                // below the start value.
                                delayInSecond--;
                                dlgTxtResendCode.setText(getResources()
                                        .getString(
                                                R.string.dialog_add_device_verify_waiting,
                                                delayInSecond));

                                if (delayInSecond > 0) {
                                    // With a start of 9, the label shows 8, 7, 6 and so on. Polls
                                    // run at 6 and 3, and at 0 the device is added.
                                    if (delayInSecond % 3 == 0) {
                                        apiCheckSocketDeviceVerify(deviceImei,
                                                activationCode, deviceName, avatar,
                                                phoneNumber, intervalminute);
                                    }
                                } else {
                                    // The timer is cancelled before the dialog is dismissed and
                                    // the device is added, so the countdown cannot fire again.
                                    timerVerify.cancel();
                                    timerVerify = null;

                                    dialogPhoneVerify.dismiss();

                                    apiAddDevice(deviceImei, activationCode,
                                            deviceName, avatar, phoneNumber,
                                            intervalminute);
                                }
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Asks the server whether the device has confirmed its phone. Any data other than null or
     * "notok" counts as confirmed and stops the countdown.
     */
    private void apiCheckSocketDeviceVerify(final String deviceImei,
                                            final String activationCode, final String deviceName,
                                            final String avatar, final String phoneNumber,
                                            final int intervalminute) {
        // Skips the request if the dialog was already closed by confirmation or by timeout.
        if (dialogPhoneVerify != null && dialogPhoneVerify.isShowing()) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(36000);
            client.addHeader(
                    "Cookie",
                    "PLAY_LANG="
                            + (getResources().getConfiguration().locale
                            .getLanguage().equals("en") ? "uk"
                            : "vi") + ";"
                            + mkidPreference.getLoginCookie());

            RequestParams params = new RequestParams();
            params.put("imei", deviceImei);

            // No failure handlers and no loading spinner are used here, so a failed poll passes
            // silently and the next poll or the timeout takes over.
            client.post(ApiDefine.API_CHECK_SOCKET_VERIFY, params,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.i("Response", response.toString());

                            try {
                                int status = response.getInt("status");

                                if (status == ApiDefine.SUCCESS) {
                                    String data = JsonUtil.getString(response,
                                            "data");
                                    if (data != null && !data.equals("notok")) {
                                        // The dialog is closed before apiAddDevice runs, so later
                                        // ticks see it is not showing and stop acting.
                                        dialogPhoneVerify.dismiss();

                                        timerVerify.cancel();
                                        timerVerify = null;

                                        apiAddDevice(deviceImei, activationCode,
                                                deviceName, avatar, phoneNumber,
                                                intervalminute);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });
        }
    }

    /**
     * Fetches the account's full device list, stores it in MkidDatabase and then opens the device
     * screen. Navigation happens only when the whole list parses.
     */
    private void loadAllDeviceMkidAfterAdd() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);
        client.addHeader(
                "Cookie",
                "PLAY_LANG="
                        + (getResources().getConfiguration().locale
                        .getLanguage().equals("en") ? "uk"
                        : "vi") + ";"
                        + mkidPreference.getLoginCookie());

        // The list request is sent without body parameters; only the cookie header identifies the
        // account.
        client.post(ApiDefine.API_LIST_DEVICE, null,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        Log.i("Response", response.toString());

                        try {
                            int status = response.getInt("status");

                            if (status == ApiDefine.SUCCESS) {
                                try {
                                    JSONArray arr = response
                                            .getJSONArray("data");

                                    List<DeviceInfo> listDeviceInfo = new ArrayList<>();

                                    // Each array entry becomes one DeviceInfo through its own
                                    // parseResponse. If one entry fails, the inner catch skips
                                    // both the save and the navigation.
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        DeviceInfo deviceInfo = new DeviceInfo();
                                        deviceInfo.parseResponse(obj);

                                        listDeviceInfo.add(deviceInfo);
                                    }

                                    MkidDatabase mkidDatabase = new MkidDatabase(
                                            InfoDeviceActivity.this);
                                    // The database is given the whole parsed list at once, after
                                    // every entry has been read.
                                    mkidDatabase.saveListDevice(listDeviceInfo);

                                    gotoDeviceScreenAndFinish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Only the JSON-object failure overload is overridden, and it does nothing
                    // beyond the default handling, so the user stays on this screen.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }
                });
    }
}
