/*
 * Lists the user's devices, kept in a local database, as an expandable list where each group
 * header shows one device's avatar and name and its single child holds that device's details and
 * action buttons. The database is read in onCreate, apiLoadAllDevice runs on every resume, and
 * refreshTable pushes database rows into the adapter or leaves for the add-device screen when none
 * remain. Row buttons open other screens with the device's IMEI as an extra, start the dialer or
 * messaging app, or post to the server through a fresh AsyncHttpClient per call, each set up with
 * the same timeout and cookie. SIM verification chains a pre-check request, a non-cancelable
 * waiting dialog and a one-second Timer that polls the server until it answers or the countdown
 * ends.
 */
package vn.m1s.mkid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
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
import java.util.Locale;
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
import vn.m1s.mkid.model.SyntaxSms;

/**
 * Uses the inherited mkidPreference (language, cookie, SMS presets) and mkidApplication (loading
 * spinner, alerts, navigation) throughout.
 */
public class DeviceActivity extends BaseFragmentActivity {

    /**
     * Starts with an empty list and gets rows only through refreshTable.
     */
    private ExpandableListAdapter expandableListAdapter;
    private ExpandableListView expandableListView;
    /**
     * One AQuery bound to this activity, shared by every row to load avatars.
     */
    private AQuery aQuery;
    /**
     * Decided once in onCreate; when false, getChildView hides the call and SMS buttons on every
     * row.
     */
    private boolean isPhoneSms = true;
    /**
     * Index of the group most recently expanded, written by the expand listener.
     */
    private int expandGroup = 0;
    /**
     * Rows last read from the database; refreshTable replaces the whole list rather than editing
     * it.
     */
    public List<DeviceInfo> listDeviceInfo = new ArrayList<>();
    /**
     * Preset SMS commands, listed after the free-compose entry in the message picker.
     */
    private List<SyntaxSms> listSyntaxSms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        initBaseActivity();

        // The database rows are read here, but the adapter below is given an empty list, so
        // nothing is drawn until refreshTable runs.
        MkidDatabase mkidDatabase = new MkidDatabase(this);
        listDeviceInfo = mkidDatabase.getListDeviceInfo();

        listSyntaxSms = mkidPreference.loadSyntaxSms();

        aQuery = new AQuery(this);

        // Check phone can sms or not
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no voice radio, so it is treated as unable to call
        // or text.
        if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhoneSms = false;
        }

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        expandableListAdapter = new ExpandableListAdapter(new ArrayList<DeviceInfo>());
        expandableListView.setAdapter(expandableListAdapter);
        // Accordion behaviour: expanding one group collapses every other group, so at most one
        // device panel is open at a time, and the opened one is scrolled into view.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int i) {
                for (int j = 0; j < expandableListAdapter.getGroupCount(); j++) {
                    if (j != i) {
                        expandableListView.collapseGroup(j);
                    }
                }
                expandGroup = i;
                expandableListView.smoothScrollToPosition(i);
            }
        });

        // The first device's panel starts open, without animation, when the database held any
        // devices.
        if(listDeviceInfo.size() > 0) {
            expandableListView.expandGroup(0, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this call runs on first display as well as each time
        // the user returns from a pushed screen.
        apiLoadAllDevice();
    }

    /**
     * Re-reads the database rather than trusting listDeviceInfo; with zero devices the user is
     * sent to the add-device screen, otherwise the adapter receives the new list and redraws.
     * apiDeleteDevice calls this after a successful delete.
     */
    public void refreshTable() {
        MkidDatabase mkidDatabase = new MkidDatabase(this);

        if(mkidDatabase.getDeviceCount() == 0) {
            mkidApplication.gotoAddNewDeviceScreen(this);
        } else {
            listDeviceInfo = mkidDatabase.getListDeviceInfo();
            expandableListAdapter.refreshData(listDeviceInfo);
        }
    }

    /**
     * The positive button hands the typed text to apiPayCard and the negative button just closes;
     * the dialog closes in both cases, so an empty code is only caught inside apiPayCard.
     */
    private void openPayCardForm(final DeviceInfo deviceInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_paycard_form, null);
        final EditText txtActivationCode = (EditText) dialogView.findViewById(R.id.txtActivationCode);
        builder.setTitle(R.string.paycard_title)
            .setView(dialogView)
            // Add action buttons
            .setPositiveButton(getResources().getString(R.string.paycard_done), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String activationCode = txtActivationCode.getText().toString();
                    apiPayCard(deviceInfo, activationCode);
                }
            })
            .setNegativeButton(R.string.paycard_cancel, null);
        Dialog d = builder.create();
        // Asks for the soft keyboard to appear with the window so the code can be typed at once;
        // it has to be set before show().
        d.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        d.show();
    }

    private void apiPayCard(DeviceInfo deviceInfo, String activationCode) {
        // An empty code gets the 80002 alert and no request is sent.
        if(StringUtils.isEmptyString(activationCode)) {
            mkidApplication.showErrorCodeAlert(this, 80002);
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // 360 * 100 = 36000 ms, so each request here waits up to 36 seconds; every request in this
        // activity uses the same value.
        client.setTimeout(360 * 100);
        // The cookie is PLAY_LANG=uk when the system locale's language is "en" and PLAY_LANG=vi
        // for any other language, followed by ";" and the stored login cookie.
        client.addHeader("Cookie", "PLAY_LANG=" +
                (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") +
                ";" + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("imei", deviceInfo.getDeviceImei());
        params.put("cardnum", activationCode);

        // Every callback path below calls hideLoading, so the spinner closes whether the request
        // succeeds or fails.
        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_PAY_CARD, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                try {
                    // Hidden before any parsing, so the spinner still closes when a missing JSON
                    // field throws.
                    mkidApplication.hideLoading();
                    // On success the server's "data" text is shown in an alert titled as
                    // information; otherwise the server's errorCode is turned into an alert. A
                    // missing errorCode throws and is only logged, so no alert appears.
                    if (response.getInt("status") == ApiDefine.SUCCESS) {     // OK
                        try {
                            String data = response.getString("data");
                            mkidApplication.showErrorAlert(DeviceActivity.this,
                                getResources().getString(R.string.dialog_title_info), data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {                                  // Error
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(DeviceActivity.this, errorCode);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(DeviceActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(DeviceActivity.this);
            }
        });
    }

    /**
     * Same request flow as apiPayCard with only the IMEI sent; a successful reply's "data" text is
     * shown as-is in an information alert.
     */
    private void apiGetBalance(DeviceInfo deviceInfo) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(360 * 100);
        client.addHeader("Cookie", "PLAY_LANG=" +
                (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") +
                ";" + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("imei", deviceInfo.getDeviceImei());

        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_BALANCE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                try {
                    mkidApplication.hideLoading();
                    if (response.getInt("status") == ApiDefine.SUCCESS) {     // OK
                        try {
                            String data = response.getString("data");
                            mkidApplication.showErrorAlert(DeviceActivity.this,
                                    getResources().getString(R.string.dialog_title_info), data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {                                  // Error
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(DeviceActivity.this, errorCode);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(DeviceActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(DeviceActivity.this);
            }
        });
    }

    /**
     * The capability is checked again here rather than using isPhoneSms. ACTION_DIAL opens the
     * dialer with the number filled in and leaves pressing call to the user; Uri.encode escapes
     * characters such as '#' or spaces so they survive inside the tel: URI.
     */
    private void openPhoneCall(DeviceInfo deviceInfo) {
        // Check phone can call or not
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.INFORMATION),
                    getResources().getString(R.string.call_no_support));
        } else {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + Uri.encode(deviceInfo.getDevicePhone())));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        }
    }

    /**
     * Opens a messaging app addressed to the device's number with the body filled in; the number
     * goes both into the sms: URI and the "address" extra, and the body into the "sms_body" extra,
     * which messaging apps read.
     */
    private void openPhoneSms(DeviceInfo deviceInfo, String sms) {
        // Check phone can send sms or not
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.INFORMATION),
                    getResources().getString(R.string.sms_no_support));
        } else {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("sms:" + deviceInfo.getDevicePhone()));
            smsIntent.putExtra("address"  , deviceInfo.getDevicePhone());
            smsIntent.putExtra("sms_body" , sms);
            smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(smsIntent);
        }
    }

    /**
     * Builds the picker without showing it; the caller shows it. Item 0 is free compose and item k
     * maps to listSyntaxSms.get(k - 1); with three presets the array has four entries and tapping
     * index 2 sends the second preset's syntax.
     */
    private Dialog showSelectMessageAlertDialog(final DeviceInfo deviceInfo) {
        // Preset descriptions follow the language saved in the app's preferences, not the system
        // locale.
        Locale locale = mkidPreference.loadLanguage();

        String[] listItemString = new String[listSyntaxSms.size() + 1];
        listItemString[0] = getResources().getString(R.string.sms_soan);
        int count = 0;
        for(SyntaxSms syntaxSms: listSyntaxSms) {
            count++;
            listItemString[count] = syntaxSms.getDescript(locale);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setAdapter(new ArrayAdapter<>(this, R.layout.list_sms_item, listItemString), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String sms = "";
                    // The compose entry opens the messaging app with an empty body.
                    if(which == 0) {
                        sms = "";
                    } else {
                        sms = listSyntaxSms.get(which - 1).getSyntax();
                    }

                    openPhoneSms(deviceInfo, sms);
                }
            }).setNegativeButton(getResources().getString(R.string.CANCEL), null);

        return builder.create();
    }

    /**
     * Only the IMEI is passed on, as EXTRA_IMEI; groupPosition is not used.
     */
    @SuppressWarnings("UnusedParameters")
    private void gotoContactScreen(int groupPosition, DeviceInfo deviceInfo) {
        Intent intent = new Intent(this, ContactActivity.class);
        intent.putExtra("EXTRA_IMEI", deviceInfo.getDeviceImei());
        startActivity(intent);
    }

    /**
     * Only the IMEI is passed on, as EXTRA_IMEI; groupPosition is not used.
     */
    @SuppressWarnings("UnusedParameters")
    private void gotoCalendarScreen(int groupPosition, DeviceInfo deviceInfo) {
        Intent intent = new Intent(this, CalendarActivity.class);
        intent.putExtra("EXTRA_IMEI", deviceInfo.getDeviceImei());
        startActivity(intent);
    }

    /**
     * Only the IMEI is passed on, as EXTRA_IMEI; groupPosition is not used.
     */
    @SuppressWarnings("UnusedParameters")
    private void gotoUserDevice(int groupPosition, DeviceInfo deviceInfo) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("EXTRA_IMEI", deviceInfo.getDeviceImei());
        startActivity(intent);
    }

    /**
     * Passes IMEI, phone, interval, avatar URL and name, the same five fields
     * gotoUpdateDeviceScreen sends first.
     */
    @SuppressWarnings("UnusedParameters")
    private void gotoSafeZoneScreen(int groupPosition, DeviceInfo deviceInfo) {
        Intent intent = new Intent(this, SafeZoneActivity.class);
        intent.putExtra("EXTRA_IMEI", deviceInfo.getDeviceImei());
        intent.putExtra("EXTRA_PHONE", deviceInfo.getDevicePhone());
        intent.putExtra("EXTRA_INTERVAL", deviceInfo.getDeviceInterval());
        intent.putExtra("EXTRA_AVATAR", deviceInfo.getAvatar());
        intent.putExtra("EXTRA_DEVICE_NAME", deviceInfo.getDeviceName());
        startActivity(intent);
    }

    /**
     * Reached from the Edit button and from the verify button when the SIM changed. The two
     * booleans are derived from the single verify status, so at most one of them is true, and both
     * are false for a not-verified device.
     */
    private void gotoUpdateDeviceScreen(int groupPosition, DeviceInfo deviceInfo) {
        Intent intent = new Intent(this, UpdateDeviceActivity.class);
        intent.putExtra("EXTRA_IMEI", deviceInfo.getDeviceImei());
        intent.putExtra("EXTRA_PHONE", deviceInfo.getDevicePhone());
        intent.putExtra("EXTRA_INTERVAL", deviceInfo.getDeviceInterval());
        intent.putExtra("EXTRA_AVATAR", deviceInfo.getAvatar());
        intent.putExtra("EXTRA_DEVICE_NAME", deviceInfo.getDeviceName());
        intent.putExtra("EXTRA_MKID_VALIDATED", deviceInfo.getVerifyStatusSIM() == MkidConstant.MKID_STATUS_VERIFY);
        intent.putExtra("EXTRA_MKID_CHANGE_SIM", deviceInfo.getVerifyStatusSIM() == MkidConstant.MKID_STATUS_SIM_CHANGE);
        intent.putExtra("EXTRA_MKID_PROTOCOL_VERSION", deviceInfo.getMkidVersion());
        startActivity(intent);
    }

    /**
     * Public with a single View parameter, the signature an XML android:onClick handler requires;
     * the view itself is unused.
     */
    @SuppressWarnings("UnusedParameters")
    public void onAddDeviceClick(View view) {
        Intent intent = new Intent(this, AddDeviceActivity.class);
        startActivity(intent);
    }

    /**
     * Only the confirming button deletes; the other button just closes the dialog.
     */
    private void showDeleteConfirm(final int position, final DeviceInfo deviceInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_title_confirm))
            .setMessage(getResources().getString(R.string.label_confirm_delete_device))
            .setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    apiDeleteDevice(position, deviceInfo);
                }
            })
            .setNegativeButton(getResources().getString(R.string.NO), null);

        // Get the AlertDialog from create()
        Dialog dialogConfirm = builder.create();

        dialogConfirm.show();
    }

    /**
     * Removes the device on the server first; the local database and list change only after the
     * server reports success, and an error reply leaves local data untouched.
     */
    private void apiDeleteDevice(final int position, final DeviceInfo deviceInfo) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(360 * 100);
        client.addHeader("Cookie", "PLAY_LANG=" +
                (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") +
                ";" + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("imei", deviceInfo.getDeviceImei());

        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_DELETE_DEVICE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                mkidApplication.hideLoading();
                try {
                    if (response.getInt("status") == ApiDefine.SUCCESS) {     // OK
                        // Collapses before the list is rebuilt so that the device shifting into
                        // this position does not appear already expanded.
                        expandableListView.collapseGroup(position);
                        MkidDatabase mkidDatabase = new MkidDatabase(DeviceActivity.this);
                        mkidDatabase.deleteDeviceInfo(deviceInfo.getDeviceImei());
                        // If this was the last device, refreshTable sends the user to the
                        // add-device screen.
                        refreshTable();
                    } else {                                  // Error
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(DeviceActivity.this, errorCode);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();

                mkidApplication.showErrorNetworkAlert(DeviceActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();

                mkidApplication.showErrorNetworkAlert(DeviceActivity.this);
            }
        });
    }

    /**
     * First step of SIM verification: the server checks the IMEI and phone pair. Success opens the
     * waiting dialog and starts polling; error 21019 reloads the device list instead of alerting;
     * any other code shows its alert.
     */
    private void apiCheckPhoneBeforeAdd(final DeviceInfo deviceInfo) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(360 * 100);
        client.addHeader("Cookie", "PLAY_LANG=" +
                (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") +
                ";" + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("imei", deviceInfo.getDeviceImei());
        params.put("phoneNumber", deviceInfo.getDevicePhone());

        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_CHECK_PHONE_BEFORE_ADD, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                mkidApplication.hideLoading();
                try {
                    if (response.getInt("status") == ApiDefine.SUCCESS) {     // OK
                        startSocketWaitingValidate(deviceInfo.getDeviceImei());
                    } else {                                  // Error
                        int errorCode = response.getInt("errorCode");
                        if (errorCode == 21019) {
                            apiLoadAllDevice();
                        } else {
                            mkidApplication.showErrorCodeAlert(DeviceActivity.this, errorCode);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // This handler overrides three failure overloads, for JSON object, JSON array and
            // plain-text bodies, and all of them close the spinner and show the network alert.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();

                mkidApplication.showErrorNetworkAlert(DeviceActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();

                mkidApplication.showErrorNetworkAlert(DeviceActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();

                mkidApplication.showErrorNetworkAlert(DeviceActivity.this);
            }
        });
    }

    /*
    *   Phone verification
    * */
    private Dialog dialogPhoneVerify;
    /**
     * Countdown label inside the waiting dialog, rewritten on every tick.
     */
    private TextView dlgTxtResendCode;
    /**
     * Non-null only while a countdown runs; cleared when the countdown reaches zero, when a poll
     * gets a final answer, or in onDestroy.
     */
    private Timer timerVerify;

    /**
     * Seconds left in the current countdown; reset at each start.
     */
    private int delayInSecond = MkidConstant.RETRY_VALIDATE_SECOND;
    private int validateCount = 0;

    /**
     * Stops the timer so its task no longer posts UI work for an activity that is gone.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(timerVerify != null) {
            timerVerify.cancel();
            timerVerify = null;
        }
    }

    /**
     * Shows a dialog that back and outside taps cannot close; it closes only when the countdown
     * ends or a poll returns a final answer. The timer fires immediately and then every 1000 ms.
     */
    private void startSocketWaitingValidate(final String deviceImei) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_add_mkid_validate, null);
        dlgTxtResendCode = (TextView) dialogView.findViewById(R.id.txtResendVerifyCode);

        builder.setView(dialogView);

        dialogPhoneVerify = builder.create();
        dialogPhoneVerify.setCanceledOnTouchOutside(false);
        dialogPhoneVerify.setCancelable(false);
        dialogPhoneVerify.show();
        System.out.println("Vo day ko");

        // Both counters are reset on every start, even when a timer from an earlier start is still
        // running.
        delayInSecond = MkidConstant.RETRY_VALIDATE_SECOND;
        validateCount = 0;
        // A new Timer is created only when none exists.
        if(timerVerify == null) {
            timerVerify = new Timer();
            timerVerify.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the view updates, dialog calls
                    // and requests are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ticks that arrive after the dialog has closed change nothing.
                            if(dialogPhoneVerify != null && dialogPhoneVerify.isShowing()) {
                                delayInSecond -= 1;
                                dlgTxtResendCode.setText(getResources().getString(R.string.dialog_add_device_verify_waiting, delayInSecond));

                                // Polls on ticks where the seconds left are a multiple of 3:
                                // starting from 10 it polls at 9, 6 and 3, then at 0 stops the
                                // timer, closes the dialog and shows the not-verified message.
                                if(delayInSecond > 0) {
                                    if(delayInSecond % 3 == 0) {
                                        // Call api connect
                                        apiCheckSocketDeviceVerify(deviceImei);
                                    }
                                } else {
                                    timerVerify.cancel();
                                    timerVerify = null;
                                    dialogPhoneVerify.dismiss();
                                    mkidApplication.showMessageAlert(DeviceActivity.this,
                                            getResources().getString(R.string.warning_verify_not_success));
                                }
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Nothing is sent once the dialog has closed. Only onSuccess is overridden, so a failed poll
     * shows nothing and the next multiple-of-three tick tries again.
     */
    private void apiCheckSocketDeviceVerify(final String deviceImei) {
        if(dialogPhoneVerify != null && dialogPhoneVerify.isShowing()) {

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(360 * 100);
            client.addHeader("Cookie", "PLAY_LANG=" +
                    (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") +
                    ";" +
                    mkidPreference.getLoginCookie());

            RequestParams params = new RequestParams();
            params.put("imei", deviceImei);

            client.post(ApiDefine.API_CHECK_SOCKET_VERIFY, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.i("Response", response.toString());
                    try {
                        if (response.getInt("status") == ApiDefine.SUCCESS) {     // OK
                            String data = JsonUtil.getString(response, "data");
                            // A null or "notok" data value means keep waiting; any other value
                            // ends the wait, where "out" shows the not-verified message and
                            // anything else reloads the device list.
                            if(data != null && !data.equals("notok")) {
                                dialogPhoneVerify.dismiss();
                                // The countdown may have ended, or another answer stopped it, first.
                                if(timerVerify != null) {
                                    timerVerify.cancel();
                                    timerVerify = null;
                                }
                                if(data.equals("out")) {
                                    mkidApplication.showMessageAlert(DeviceActivity.this,
                                            getResources().getString(R.string.warning_verify_not_success));
                                } else {
                                    apiLoadAllDevice();
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /*
        Listview adapter
     */

    private class ExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Each device is one group with exactly one child, and both the group and its child return
         * the same DeviceInfo. The list reference is held, not copied.
         */
        private List<DeviceInfo> listData;

        /**
         * Swaps in the new list and asks the view to redraw every row.
         */
        public void refreshData(List<DeviceInfo> listData) {
            this.listData = listData;
            this.notifyDataSetChanged();
        }

        public ExpandableListAdapter(List<DeviceInfo> listData) {
            this.listData = listData;
        }

        @Override
        public int getGroupCount() {
            // A null list is treated as zero groups.
            return listData == null ? 0 : listData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions past the end have no child; every device has exactly one.
            return groupPosition >= listData.size() ? 0 : 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition >= listData.size() ? null : listData.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupPosition >= listData.size() ? null : listData.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Group 3, child 0 gives 300; since each group has one child, ids do not collide.
            return groupPosition * 100 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, so they change whenever a device is removed.
            return false;
        }

        /**
         * A new layout is inflated on each call and convertView is ignored, so every visibility
         * default has to be set here.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            final DeviceInfo deviceInfo = (DeviceInfo) getChild(groupPosition, childPosition);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_child_item, null);

            final TextView btnBalance = (TextView) convertView.findViewById(R.id.btnBalance);
            final TextView btnPayCard = (TextView) convertView.findViewById(R.id.btnPayCard);

            final ImageView imgDeviceAvatar = (ImageView) convertView.findViewById(R.id.imgDeviceAvatar);
            final ImageView btnCall = (ImageView) convertView.findViewById(R.id.btnCall);
            final ImageView btnSms = (ImageView) convertView.findViewById(R.id.btnSms);
            final ImageView btnVerify = (ImageView) convertView.findViewById(R.id.btnVerify);
            final ImageView btnVerify2 = (ImageView) convertView.findViewById(R.id.btnVerify2);
            final TextView lblVerifyInfo = (TextView) convertView.findViewById(R.id.lblVerifyInfo);
            // Call and SMS start from the phone's capability; the verification branch below may
            // hide them again.
            if(isPhoneSms) {
                btnCall.setVisibility(View.VISIBLE);
                btnSms.setVisibility(View.VISIBLE);
            } else {
                btnCall.setVisibility(View.GONE);
                btnSms.setVisibility(View.GONE);
            }

            // All status controls start hidden; devices whose protocol version is below
            // MKID_PACKAGE_VERSION keep them all hidden.
            lblVerifyInfo.setVisibility(View.GONE);
            btnVerify.setVisibility(View.GONE);
            btnVerify2.setVisibility(View.GONE);
            btnBalance.setVisibility(View.GONE);
            btnPayCard.setVisibility(View.GONE);
            if(deviceInfo.getMkidVersion() >= MkidConstant.MKID_PACKAGE_VERSION) {
                // Not verified and SIM changed differ only in the label text: both show the
                // warning icon on btnVerify and hide call and SMS. The verified branch instead
                // shows the star on btnVerify2 plus the balance and pay-card buttons.
                if(deviceInfo.getVerifyStatusSIM() == MkidConstant.MKID_STATUS_NOT_VERIFY) {
                    lblVerifyInfo.setText(getResources().getString(R.string.warning_not_verify));
                    lblVerifyInfo.setTextColor(getResources().getColor(R.color.verify_warning));
                    lblVerifyInfo.setVisibility(View.VISIBLE);
                    btnVerify.setImageResource(R.drawable.icon_warning);
                    btnVerify2.setImageResource(R.drawable.icon_warning);
                    btnVerify2.setVisibility(View.GONE);
                    btnVerify.setVisibility(View.VISIBLE);
                    btnCall.setVisibility(View.GONE);
                    btnSms.setVisibility(View.GONE);
                } else if(deviceInfo.getVerifyStatusSIM() == MkidConstant.MKID_STATUS_SIM_CHANGE) {
                    lblVerifyInfo.setText(getResources().getString(R.string.warning_sim_changed));
                    lblVerifyInfo.setTextColor(getResources().getColor(R.color.verify_warning));
                    btnVerify.setImageResource(R.drawable.icon_warning);
                    lblVerifyInfo.setVisibility(View.VISIBLE);
                    btnVerify2.setImageResource(R.drawable.icon_warning);
                    btnVerify2.setVisibility(View.GONE);
                    btnVerify.setVisibility(View.VISIBLE);
                    btnCall.setVisibility(View.GONE);
                    btnSms.setVisibility(View.GONE);
                } else {
                    lblVerifyInfo.setText(getResources().getString(R.string.warning_verify));
                    lblVerifyInfo.setTextColor(getResources().getColor(R.color.verify_ok));
                    btnVerify.setImageResource(R.drawable.icon_star);
                    btnVerify2.setImageResource(R.drawable.icon_star);
                    btnVerify2.setVisibility(View.VISIBLE);
                    lblVerifyInfo.setVisibility(View.VISIBLE);


                    btnVerify.setVisibility(View.GONE);
                    btnBalance.setVisibility(View.VISIBLE);
                    btnPayCard.setVisibility(View.VISIBLE);
                }
            }

            final TextView txtDeviceImei = (TextView) convertView.findViewById(R.id.txtDeviceImei);
            final TextView txtDeviceName = (TextView) convertView.findViewById(R.id.txtDeviceName);
            final TextView txtDevicePhoneNumber = (TextView) convertView.findViewById(R.id.txtDevicePhoneNumber);
            final TextView txtTrackingInterval = (TextView) convertView.findViewById(R.id.txtTrackingInterval);
            final TextView btnContact = (TextView) convertView.findViewById(R.id.btnContact);
            final TextView btnCalendar = (TextView) convertView.findViewById(R.id.btnCalendar);
            final TextView btnUserGroup = (TextView) convertView.findViewById(R.id.btnUserGroup);
            final TextView btnSafezone = (TextView) convertView.findViewById(R.id.btnSafezone);
            final TextView btnEdit = (TextView) convertView.findViewById(R.id.btnEdit);
            final TextView btnTrash = (TextView) convertView.findViewById(R.id.btnTrash);
            btnBalance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    apiGetBalance(deviceInfo);
                }
            });

            btnPayCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPayCardForm(deviceInfo);
                }
            });

            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPhoneCall(deviceInfo);
                }
            });

            btnSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog selectMessageDialog = showSelectMessageAlertDialog(deviceInfo);
                    selectMessageDialog.show();
                }
            });

            // A verified device does nothing on tap; a changed SIM opens the update screen, and
            // any other status starts apiCheckPhoneBeforeAdd.
            btnVerify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(deviceInfo.getVerifyStatusSIM() != MkidConstant.MKID_STATUS_VERIFY) {
                        if(deviceInfo.getVerifyStatusSIM() == MkidConstant.MKID_STATUS_SIM_CHANGE) {
                            gotoUpdateDeviceScreen(groupPosition, deviceInfo);
                            return;
                        }

                        apiCheckPhoneBeforeAdd(deviceInfo);
                    }
                }
            });

            btnContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoContactScreen(groupPosition, deviceInfo);
                }
            });

            btnCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoCalendarScreen(groupPosition, deviceInfo);
                }
            });

            btnUserGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoUserDevice(groupPosition, deviceInfo);
                }
            });

            btnSafezone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoSafeZoneScreen(groupPosition, deviceInfo);
                }
            });

            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoUpdateDeviceScreen(groupPosition, deviceInfo);
                }
            });

            btnTrash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteConfirm(groupPosition, deviceInfo);
                }
            });

            if (deviceInfo != null) {
                txtDeviceImei.setText(deviceInfo.getDeviceImei());
                txtDeviceName.setText(deviceInfo.getDeviceName());
                txtDevicePhoneNumber.setText(deviceInfo.getDevicePhone());
                // The stored interval is shown divided by 60 with integer division, with 30 as the
                // only case shown as "0.5"; 120 shows "2" and 90 shows "1".
                if(deviceInfo.getDeviceInterval() == 30) {
                    txtTrackingInterval.setText("0.5");
                } else {
                    txtTrackingInterval.setText("" + (deviceInfo.getDeviceInterval() / 60));
                }

                // Load avatar
                BitmapAjaxCallback cb = new BitmapAjaxCallback();
                // AQuery scales the image toward a width of 400, skips the memory cache, keeps the
                // file cache and rotates by the image's orientation tag.
                cb.targetWidth(400).url(deviceInfo.getAvatar()).memCache(false).fileCache(true).rotate(true);
                aQuery.id(imgDeviceAvatar).image(cb);
            }

            return convertView;
        }

        /**
         * Group header with avatar and name; like the child, it inflates a fresh layout each call.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            DeviceInfo deviceInfo = (DeviceInfo) getGroup(groupPosition);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_group_item, null);

            final ImageView imgDevice = (ImageView) convertView.findViewById(R.id.imgDevice);
            final TextView txtDeviceName = (TextView) convertView.findViewById(R.id.txtDeviceName);
            if (deviceInfo != null) {
                // Load avatar
                BitmapAjaxCallback cb = new BitmapAjaxCallback();
                cb.targetWidth(400).url(deviceInfo.getAvatar()).memCache(false).fileCache(true).rotate(true);
                aQuery.id(imgDevice).image(cb);

                // The device name is placed into the table_group_device format string.
                txtDeviceName.setText(getResources().getString(R.string.table_group_device, deviceInfo.getDeviceName()));
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false  ;
        }
    }

}
