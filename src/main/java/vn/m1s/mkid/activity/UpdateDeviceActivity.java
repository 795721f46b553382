/*
 * Lets the user edit a tracked device's name, phone number, avatar and tracking interval, and
 * verify the device's phone number with the server. onCreate reads the device's current values
 * from the launching Intent into fields, and updateInfoData copies them into the views. Saving
 * runs onDeviceAddClick then apiUpdateDevice; verification runs onPhoneVerifyClick,
 * apiCheckPhoneBeforeAdd, startSocketWaitingValidate, then repeated apiCheckSocketDeviceVerify
 * polls. The verify dialog, timer and countdown fields are shared between a one-second UI-thread
 * timer and the polls it fires, and the timer is stopped when the countdown ends, when the server
 * gives a final answer, or in onDestroy.
 */
package vn.m1s.mkid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.common.JsonUtil;
import vn.m1s.mkid.define.MkidConstant;

public class UpdateDeviceActivity extends BaseFragmentActivity {
	
	private TextView txtTracking;
	private EditText txtDeviceName, txtDevicePhoneNumber, txtDeviceImei;
	private ImageView btnVerify, imgAvatar;
	private TextView lblVerifyInfo;
	private SeekBar seekBar;
	/**
	 * Kept in a field because the avatar choice listeners dismiss it through this reference; it is
	 * assigned before the dialog is shown, so no click can find it null.
	 */
	private Dialog dialogAvatar;
	/**
	 * Non-cancelable dialog shown while waiting for verification; the timer ticks and the polls do
	 * nothing once it is no longer showing.
	 */
	private Dialog dialogPhoneVerify;
	private TextView dlgTxtResendCode;
	/**
	 * Non-null only while a countdown is running; startSocketWaitingValidate creates it only when
	 * null, so a second call never starts a second timer.
	 */
	private Timer timerVerify;
	/**
	 * Remaining seconds of the verification wait, reset on each verify start and decremented once
	 * per timer tick.
	 */
	private int delayInSecond = MkidConstant.RETRY_VALIDATE_SECOND;
	
	private AQuery aQuery;
	private String imei;
	private String deviceAvatar;
	private String deviceName;
	private String devicePhone;
	
	/**
	 * File name of the chosen avatar, sent as the avatar parameter when saving; the picker dialog
	 * overwrites it, but only the save request stores it.
	 */
	private String avatar = "mkid1.png";
	private boolean validated;		//bien xac dinh da kich hoat voi MAXXID
	private boolean simchanged;		//bien xac dinh da co sim moi, can phai kich hoat lai voi MAXXID
	private int protocolversion;	//phien ban giao thuc. Chi phien ban tu 3 tro len moi co cac tinh nang nay
	
	//time trong thiet bi IMEI
	private int trackingInterval = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_device);
		aQuery = new AQuery(this);
		
		imei = getIntent().getStringExtra("EXTRA_IMEI");
		deviceAvatar = getIntent().getStringExtra("EXTRA_AVATAR");
		deviceName = getIntent().getStringExtra("EXTRA_DEVICE_NAME");
		devicePhone = getIntent().getStringExtra("EXTRA_PHONE");
		// The extra is in seconds and integer division turns it into minutes: the default 120
		// gives 2, 90 gives 1, and anything under 60 gives 0, which is shown as the seconds label
		// and saved as 0.5 minutes.
		trackingInterval = getIntent().getIntExtra("EXTRA_INTERVAL", 120) / 60;		//phut
		validated = getIntent().getBooleanExtra("EXTRA_MKID_VALIDATED", false);
		simchanged = getIntent().getBooleanExtra("EXTRA_MKID_CHANGE_SIM", false);
		protocolversion = getIntent().getIntExtra("EXTRA_MKID_PROTOCOL_VERSION", 0);
		
		if (deviceAvatar == null) {
			avatar = "mkid1.png";
		} else {
			String[] temp = deviceAvatar.split("/");
			avatar = temp[temp.length - 1];
		}
		
		initBaseActivity();
		txtDeviceName = (EditText) findViewById(R.id.txtDeviceName);
		txtDevicePhoneNumber = (EditText) findViewById(R.id.txtDevicePhoneNumber);
		txtDeviceImei = (EditText) findViewById(R.id.txtDeviceImei);
		txtTracking = (TextView) findViewById(R.id.txtTracking);
		btnVerify = (ImageView) findViewById(R.id.btnVerify);
		lblVerifyInfo = (TextView) findViewById(R.id.lblVerifyInfo);
		imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		
		// The interval ranges from 0 to 30 minutes; a larger value from the Intent is clamped by
		// setProgress, and the listener then copies the clamped value into trackingInterval.
		seekBar.setMax(30);
		// Registered before updateInfoData runs, so the setProgress call there already goes
		// through this listener and keeps trackingInterval and the label in step with the bar.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int interval,
					boolean fromUser) {
				// The bar position is used directly as minutes and is what apiUpdateDevice sends;
				// 0 means the half-minute setting.
				trackingInterval = interval;
				if (trackingInterval >= 1) {
					txtTracking.setText(getResources().getString(R.string.TRACKING_INTERVAL, trackingInterval + ""));
				} else {
					txtTracking.setText(getResources().getString(R.string.TRACKING_INTERVAL_SECOND));
				}
			}
		});				
		updateInfoData();
	}
	
	/**
	 * Fills the views from the fields and sets the verification state. It runs from onCreate and
	 * again after a successful verification, so it must only read fields. The verify label and
	 * icon are changed only when protocolversion reaches MkidConstant.MKID_PACKAGE_VERSION; below
	 * that, they keep whatever the layout gives them.
	 */
	private void updateInfoData(){
		if (trackingInterval >= 1) {
			txtTracking.setText(getResources().getString(R.string.TRACKING_INTERVAL, trackingInterval + ""));
		} else {
			txtTracking.setText(getResources().getString(R.string.TRACKING_INTERVAL_SECOND));
		}
		
		BitmapAjaxCallback cb = new BitmapAjaxCallback();
		cb.url(deviceAvatar).rotate(true);
		aQuery.id(imgAvatar).image(cb);
		txtDeviceImei.setText(imei);
		txtDeviceName.setText(deviceName);
		txtDevicePhoneNumber.setText(devicePhone);
		seekBar.setProgress(trackingInterval);
		
		//neu phien ban giao thuc >= 3 thi co xac thuc so dien thoai
		if (protocolversion >= MkidConstant.MKID_PACKAGE_VERSION) {
			//neu da duoc kich hoat va xac nhan so dien thoai MAXXID roi thi hien trang thai VERIFIED
			if (validated) {
				// A verified number is locked so that it cannot be edited; onDeviceAddClick relies
				// on this when it skips its format check.
				txtDevicePhoneNumber.setEnabled(false);
				lblVerifyInfo.setText(getResources().getString(R.string.warning_verify));
				lblVerifyInfo.setTextColor(getResources().getColor(R.color.verify_ok));
				btnVerify.setImageResource(R.drawable.icon_star);
				lblVerifyInfo.setVisibility(View.VISIBLE);
				btnVerify.setVisibility(View.VISIBLE);
			} else {
				//chua duoc xac thuc? ok, thi co the sua so dien thoai thoai
				txtDevicePhoneNumber.setEnabled(true);
				
				//Neu phat hien SIM moi thi canh bao
				if (simchanged) {
					lblVerifyInfo.setText(getResources().getString(R.string.warning_sim_changed));
					lblVerifyInfo.setTextColor(getResources().getColor(R.color.verify_warning));
					btnVerify.setImageResource(R.drawable.icon_warning);
					lblVerifyInfo.setVisibility(View.VISIBLE);
					btnVerify.setVisibility(View.VISIBLE);
				} else {
					lblVerifyInfo.setText(getResources().getString(R.string.warning_not_verify));
					lblVerifyInfo.setTextColor(getResources().getColor(R.color.verify_warning));
					btnVerify.setImageResource(R.drawable.icon_warning);
					lblVerifyInfo.setVisibility(View.VISIBLE);
					btnVerify.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public void onPhoneVerifyClick(View view){
		// Already verified numbers cannot be verified again, and the locked field holds that
		// number anyway.
		if (validated) return;
		
		final String devicePhone = txtDevicePhoneNumber.getText().toString();
		// Accepts an optional leading plus and 7 to 20 digits with nothing else: +84901234567
		// passes, while 0901-234 or a number with spaces fails.
		boolean phoneOk = devicePhone.matches("^\\+{0,1}\\d{7,20}$");
		
		if (!phoneOk) {
			mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.profile_invalid_phone));
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setTitle(getResources().getString(R.string.dialog_title_confirm))
			.setMessage(getResources().getString(R.string.label_confirm_verify_phone))
			.setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Uses the number captured when the button was clicked, so edits made while
					// the confirmation is open are ignored.
					apiCheckPhoneBeforeAdd(imei, devicePhone);
				}
			})
			.setNegativeButton(getResources().getString(R.string.NO), null);
			Dialog dialogConfirm = builder.create();
			dialogConfirm.show();
		}
	}
	
	
	public void onDeviceAddClick(View view){
		final String deviceName = txtDeviceName.getText().toString();
		final String devicePhone = txtDevicePhoneNumber.getText().toString();
		// Saving accepts only 10 or 11 digits with no leading plus, unless the phone is verified: the
		// field is then locked and holds the number that onPhoneVerifyClick accepted (7–20 digits
		// with an optional plus).
		boolean phoneOk = validated || devicePhone.matches("\\d{10,11}$");
		
		if (!phoneOk) {
			mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.profile_invalid_phone));
		} else if (deviceName.length() > 20) {
			mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.device_name_max_length));
		} else {
			apiUpdateDevice(imei, deviceName, avatar, devicePhone, trackingInterval);
		}
	}
	
	
	private void apiUpdateDevice(final String deviceImei, final String deviceName, final String avatar, final String phoneNumber, int intervalminute) {
		AsyncHttpClient client = new AsyncHttpClient();
        // Timeout of 36000 ms; the same value and the same cookie header are built by each request
        // in this class.
        client.setTimeout(36000);
        // The language cookie is uk for an English locale and vi for any other, followed by the
        // stored login cookie.
        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
		RequestParams params = new RequestParams();
		params.put("imei", deviceImei);
		params.put("deviceName", deviceName);
		params.put("avatar", avatar);
		params.put("phoneNumber", phoneNumber);
		// The server takes minutes as text, so the 0 position is sent as "0.5", meaning 30
		// seconds, and other positions as whole minutes.
		if (intervalminute == 0) {
			params.put("intervalminute", "0.5");
		} else {
			params.put("intervalminute", "" + intervalminute);
		}
		
		// Each callback below hides the loading indicator before doing anything else, so it is
		// also hidden when parsing the response throws.
		mkidApplication.showLoading(this);
        
		client.post(ApiDefine.API_UPDATE_DEVICE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                mkidApplication.hideLoading();
                
                try {
                    int status = response.getInt("status");

                    if (status == ApiDefine.SUCCESS) {
                        //Trường hợp update thành công
                    	gotoAlertAndFinish();
                    } else {
                    	// Any non-success status must carry errorCode; if it is missing, getInt
                    	// throws and the exception is only logged, so the user sees no alert.
                    	int errorCode = response.getInt("errorCode");                        
                        mkidApplication.showErrorCodeAlert(UpdateDeviceActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(UpdateDeviceActivity.this);
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(UpdateDeviceActivity.this);
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(UpdateDeviceActivity.this);
            }
        });
	}
	
	
	/**
	 * The activity closes only through the OK button; dismissing the dialog another way leaves the
	 * form open.
	 */
	private void gotoAlertAndFinish() {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(getResources().getString(R.string.dialog_title_success))
		.setMessage(getResources().getString(R.string.success_update_message))
		.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//close Update activity
				finish();
			}
		});
		Dialog dialogSuccess = builder.create();
		dialogSuccess.show();	
	}
	
	/**
	 * Builds a new dialog on each click; each of the three choices dismisses it, shows the
	 * matching drawable and records its file name, while Cancel leaves the current choice.
	 */
	public void onDevicePictureClick(View v){		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_device_avatar, null);
		
		View viewMkidRed = dialogView.findViewById(R.id.viewMkidRed);
		View viewMkidBlue = dialogView.findViewById(R.id.viewMkidBlue);
		View viewMkidPink = dialogView.findViewById(R.id.viewMkidPink);
		//Listener binding clicks
		viewMkidRed.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UpdateDeviceActivity.this.dialogAvatar.dismiss();
				imgAvatar.setImageResource(R.drawable.mkid1);
				avatar = "mkid1.png";
			}
		});
		
		viewMkidBlue.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UpdateDeviceActivity.this.dialogAvatar.dismiss();
				imgAvatar.setImageResource(R.drawable.mkid2);
				avatar = "mkid2.png";
			}
		});
		
		viewMkidPink.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UpdateDeviceActivity.this.dialogAvatar.dismiss();
				imgAvatar.setImageResource(R.drawable.mkid3);
				avatar = "mkid3.png";
			}
		});
		
		builder.setTitle(R.string.CHOOSE_DEVICE_AVATAR)
		.setView(dialogView)
		.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {  
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
				
		dialogAvatar = builder.create();
		dialogAvatar.show();
	}
	
	
	//check dien thoai truoc khi kich hoat
	private void apiCheckPhoneBeforeAdd(final String deviceImei, final String phone) {	
		AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);
        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
		RequestParams params = new RequestParams();
		params.put("imei", deviceImei);
		params.put("phoneNumber", phone);
		mkidApplication.showLoading(this);
        
		client.post(ApiDefine.API_CHECK_PHONE_BEFORE_ADD, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                mkidApplication.hideLoading();
                
                try {
                    int status = response.getInt("status");
                    // On success the phone is accepted for this device and the
                    // wait-for-verification dialog starts.
                    if (status == ApiDefine.SUCCESS) {
                    	startSocketWaitingValidate(deviceImei);
                    } else {
                    	int errorCode = response.getInt("errorCode");
                    	// Error code 21019 is handled by calling apiLoadAllDevice instead of
                    	// showing an error alert; every other code shows the generic error-code
                    	// alert.
                    	if (errorCode == 21019) {
                    		apiLoadAllDevice();
                    	} else {                    
                    		mkidApplication.showErrorCodeAlert(UpdateDeviceActivity.this, errorCode);
                    	}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(UpdateDeviceActivity.this);
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(UpdateDeviceActivity.this);
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(UpdateDeviceActivity.this);
            }
        });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so that no tick runs runOnUiThread or polls the server after the
		// activity is gone.
		if (timerVerify != null) {
			timerVerify.cancel();
			timerVerify = null;
		}
	}
	
	
	/**
	 * Shows a dialog the user cannot dismiss and runs the countdown that drives the polling. The
	 * dialog closes only when the countdown reaches zero or when a poll gets a final answer.
	 */
	private void startSocketWaitingValidate(final String deviceImei){				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		LayoutInflater inflater = getLayoutInflater();
		
		View dialogView = inflater.inflate(R.layout.dialog_add_mkid_validate, null);
		
		dlgTxtResendCode = (TextView) dialogView.findViewById(R.id.txtResendVerifyCode);
		
		builder.setView(dialogView);
			
		dialogPhoneVerify = builder.create();
		dialogPhoneVerify.setCanceledOnTouchOutside(false);
		dialogPhoneVerify.setCancelable(false);
		dialogPhoneVerify.show();	
		
		// Resetting here gives each verification attempt the full wait, even if a previous
		// countdown ended early.
		delayInSecond = MkidConstant.RETRY_VALIDATE_SECOND;
		if (timerVerify == null) {
			timerVerify = new Timer();			
			// First tick runs at once and then every 1000 ms on the timer thread; the work is
			// posted to the UI thread, so the fields and views are only touched there.
			timerVerify.schedule(new TimerTask() {				
				@Override
				public void run() {
					runOnUiThread(new Runnable() {					
						@Override
						public void run() {
							// Ticks that arrive after the dialog has closed do nothing, so a late
							// tick neither decrements the counter nor polls.
							if (dialogPhoneVerify != null && dialogPhoneVerify.isShowing()) {
								delayInSecond--;
								dlgTxtResendCode.setText(getResources().getString(R.string.dialog_add_device_verify_waiting, delayInSecond));
								if (delayInSecond > 0) {
									// Polls once every three seconds: starting from N, the counter
									// shows N-1, N-2 and so on, and a request is sent each time
									// the remaining count is a multiple of 3, never at 0.
									if (delayInSecond % 3 == 0) {
										apiCheckSocketDeviceVerify(deviceImei);
									}
								} else {
									// Cancelling from inside its own task is allowed and stops
									// further ticks; clearing the field lets the next verification
									// create a new timer.
									timerVerify.cancel();
									timerVerify = null;
									dialogPhoneVerify.dismiss();
									mkidApplication.showMessageAlert(UpdateDeviceActivity.this, getResources().getString(R.string.warning_verify_not_success));
								}	
							}							
						}
					});
				}
			}, 0, 1000);
		}
	}
	
	
	//goi len host kiem tra thong tin thiet bi
	private void apiCheckSocketDeviceVerify(String deviceImei){
		//neu hop thoai xac thuc da bi huy bo thi bo qua
		if (dialogPhoneVerify == null || !dialogPhoneVerify.isShowing()) {
			return;
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);
        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
		RequestParams params = new RequestParams();
        params.put("imei", deviceImei);
        
		// Only onSuccess is overridden, so a failed or timed-out poll is ignored and the next
		// tick's poll tries again; no loading indicator is shown for these background requests.
		client.post(ApiDefine.API_CHECK_SOCKET_VERIFY, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                try {
                    int status = response.getInt("status");
                    if (status == ApiDefine.SUCCESS) {
                    	String message = JsonUtil.getString(response, "data");
                    	// A null data field or "notok" means no answer yet, so the dialog and
                    	// countdown keep running; any other value ends the wait.
                    	if (message != null && !message.equals("notok")){
                    		dialogPhoneVerify.dismiss();
                    		// The countdown may have ended, or another answer stopped it, first.
                    		if (timerVerify != null) {
                    			timerVerify.cancel();
                    			timerVerify = null;
                    		}

                    		//hien thi thong bao ket qua
                    		if (message.equals("out")) {
                    			mkidApplication.showMessageAlert(UpdateDeviceActivity.this, getResources().getString(R.string.warning_verify_not_success));
                    		} else {
                    			//xac thuc thanh cong, tai lai thong tin thiet bi
                    			apiLoadAllDevice();
                    			// validated must be set before updateInfoData so that it shows the
                    			// verified state and locks the phone field.
                    			validated = true;
                    			// Copies the current field text back into the fields, because
                    			// updateInfoData writes them into the views and would otherwise
                    			// undo any edits made before verifying.
                    			deviceName = txtDeviceName.getText().toString();
                    			devicePhone = txtDevicePhoneNumber.getText().toString();
        	    				updateInfoData();
                    		}
                    	}	
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }                     
        });
	}
	
}
