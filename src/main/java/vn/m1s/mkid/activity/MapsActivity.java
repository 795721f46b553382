/*
 * Shows tracked devices on a Google Map, with a live location tab and a location history tab. Live
 * positions come from two POST endpoints, one for every device and one for the selected device.
 * buildMapData or updateDeviceGps parse each reply into DeviceGps objects, store them in the
 * shared mkidApplication.listDeviceGps, and refreshMapView draws them, while a 30-second handler
 * poll repeats the fetch on the location tab. A history search fills deviceHistory, and
 * refreshHistoryPin draws it either all at once or one numbered pin every 2 seconds. The pickers,
 * the network callbacks and the drawing code share the selection fields (selectDeviceImei, the
 * indexes and deviceLocationGps), and the selected IMEI is kept in preferences between visits.
 */
package vn.m1s.mkid.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.costum.android.widget.LoadMoreListView;
import com.devsmart.StringUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.common.JsonUtil;
import vn.m1s.mkid.database.MkidDatabase;
import vn.m1s.mkid.define.MkidConstant;
import vn.m1s.mkid.model.DeviceGps;
import vn.m1s.mkid.model.DeviceHistory;
import vn.m1s.mkid.model.DeviceInfo;
import vn.m1s.mkid.model.DeviceNotification;
import vn.m1s.mkid.model.DeviceSafeZone;
import vn.m1s.mkid.model.HistoryGps;
import vn.m1s.mkid.model.SafeZone;
import vn.m1s.mkid.model.SyntaxSms;

/**
 * Receives the map-ready callback as well as the lifecycle calls. onMapReady and onResume both go
 * through setUpMapIfNeeded, which configures the map only the first time a GoogleMap is obtained,
 * so the info window adapter and the cached drawing are set up once.
 */
public class MapsActivity extends BaseFragmentActivity implements OnMapReadyCallback {

    /**
     * Each marker title starts with one of these prefixes so the shared info window adapter can
     * tell marker kinds apart. Device_ is followed by the IMEI, HISTORY_ by a zero-based index
     * into the history list, and SafeZone_ by the IMEI, an underscore and the zone id.
     */
    private static final String PREFIX_DEVICE = "Device_";
    private static final String PREFIX_HISTORY = "HISTORY_";
    private static final String PREFIX_SAFE_ZONE = "SafeZone_";

    /**
     * Stays null until setUpMapIfNeeded obtains it from the fragment. The redraw entry points
     * check it before clearing the map, and the history helpers are reached only after that check.
     */
    private GoogleMap mMap;
    /**
     * SMS templates loaded from preferences in onCreate. The SMS dialog lists all of them after a
     * free-text first row, and the SOS dialog shows a filtered subset.
     */
    private List<SyntaxSms> listSyntaxSms;

    private TextView txtFooterBarTitle;
    private View btnMapSms;
    private View btnMapEditSafeZone;

    private View btnSos;
    private View btnCurrentPosition;
    private View btnCall;
    private TextView btnTrackingLbs;
    /**
     * Sent as the LBS parameter on every position and history request. onCreate restores it from
     * preferences and onShowTrackingLbsClick flips it between the ON and OFF constants.
     */
    private String lastTrackingLbs = MkidConstant.MAP_TRACING_LBS_ON;  // ON/OFF

    private TextView btnShowHide;
    private View viewButtonControl;
    private Switch switchSafeZone;
    private Switch switchPlayBack;
    /**
     * Both flags are restored from preferences in loadDefaultData and updated by the switches.
     * showSafeZone decides whether safe-zone circles and markers are drawn on either tab; playBack
     * decides whether a history result is animated pin by pin.
     */
    private boolean showSafeZone = false;
    private boolean playBack = false;

    private TextView tabDeviceLocation;
    private TextView tabLocationHistory;
    private TextView txtDevice;
    private View layoutDeviceLocation;
    private View layoutHistoryLocation;
    private TextView txtNotify;

    private LoadMoreListView listView;

    private RadioGroup radioGroup;
    /**
     * Only stage 0 lets buildMapData, the device picker and the safe-zone switch redraw the live
     * map or restart polling. Stage 1 leaves the map to the history drawing.
     */
    private int tabStage = 0; // = 0 find device, = 1 tab History

    // update history
    private Calendar calendar;
    /**
     * Day of the history query. month is zero-based as Calendar gives it, so every place that
     * shows it adds 1.
     */
    private int year;
    private int month;
    private int day;
    /**
     * History time window, 00:00 to 23:59 by default. The pickers and the date handler may pull
     * these values back to the current time, and onSearchHistoryClick rejects a start later than
     * the end.
     */
    private int hourFrom;
    private int minuteFrom;
    private int hourTo;
    private int minuteTo;
    private TextView txtHistoryDay;
    private TextView txtHistoryDevice;
    private TextView txtTimeFrom;
    private TextView txtTimeTo;
    /**
     * Position in mkidApplication.listDeviceGps and IMEI of the device on the location tab; an
     * empty IMEI means all devices. The index is the starting value of the device picker, so
     * buildMapData updates it whenever the list is rebuilt.
     */
    private int selectDeviceIndex;
    private String selectDeviceImei;
    /**
     * Same pair for the history tab. The history search sends selectDeviceHistoryImei as deviceID.
     */
    private int selectDeviceHistoryIndex;
    private String selectDeviceHistoryImei;

    /**
     * Result of the last successful history search. History marker titles hold indexes into its
     * position list, so the info window reads the pin data back from this object.
     */
    private DeviceHistory deviceHistory = null;
    /**
     * Latest position of the selected device, or null in all-devices mode. Whether it is null
     * decides single-device or all-device fetching, drawing, banner display and action-button
     * visibility.
     */
    private DeviceGps deviceLocationGps;
    private DeviceGps deviceHistoryGps;

    /**
     * True from the start of the banner's show animation until its hide animation ends.
     */
    private boolean isShowBanner = false;
    /**
     * Refreshes the action buttons, then slides the status banner in for the selected device. If a
     * banner is already up it is hidden first and the show is posted 200 ms later, which matches
     * the 200 ms hide animation, so the two slides do not overlap. Nothing is shown in all-devices
     * mode.
     */
    private void showBannerDetail() {
        updateCheckProtocol3();
        if (deviceLocationGps != null) {
            long postDelay = 0;
            if(isShowBanner) {
                postDelay = 200;
                hideBannerDetail();
            }
            animationHandler.postDelayed(showAnimationHandler, postDelay);
        }
    }

    /**
     * Posts the hide animation at once, but only while the banner is up, so a second call after
     * the banner has gone starts no extra slide-out.
     */
    private void hideBannerDetail() {
        if(isShowBanner) {
            animationHandler.postDelayed(hideAnimationHandler, 0);
        }
    }

    /**
     * Main-thread handler for the banner runnables, including the automatic hide posted 5 seconds
     * after each show.
     */
    private Handler animationHandler = new Handler();
    /**
     * Slides the banner down over 300 ms from one banner-height above its resting place. The text,
     * background and visibility are set in onAnimationStart, so the banner already shows its
     * content when it starts to move.
     */
    @SuppressLint("NewApi")
    private Runnable showAnimationHandler = new Runnable() {
        @Override
        public void run() {
            // The start offset is minus the current height, so the view begins fully above its
            // resting position and ends at offset 0.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -txtNotify.getHeight(), 0);
            translateAnimation.setDuration(300);
            translateAnimation.setFillAfter(false);
            translateAnimation.setFillEnabled(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    String notifyTxt;
                    int sdk = Build.VERSION.SDK_INT;
                    // The red GPS hint needs three things: it has not been shown since the last
                    // tracking toggle, the device has found data, and tracking is OFF. Once shown
                    // it sets the flag, so later banners fall through to the status branch. That
                    // branch uses gray with the offline text when the device is over its update
                    // limit and orange with the online text otherwise. The second line names GPS
                    // or LBS as the source.
                    if(!isShowGetLastByGps && deviceLocationGps.isFoundData() && lastTrackingLbs.equals(MkidConstant.MAP_TRACING_LBS_OFF)) {
                        isShowGetLastByGps = true;
                        // setBackground exists only from API 16 (JELLY_BEAN), so older releases
                        // use the deprecated setBackgroundDrawable. The same check is repeated for
                        // each colour below.
                        if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                            txtNotify.setBackgroundDrawable(getResources().getDrawable(R.drawable.notify_bg_red));
                        } else {
                            txtNotify.setBackground(getResources().getDrawable(R.drawable.notify_bg_red));
                        }
                        notifyTxt = getResources().getString(R.string.map_type_gps_msg_hint);
                    } else {
                        if (deviceLocationGps.isOverUpdate()) {
                            if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                txtNotify.setBackgroundDrawable(getResources().getDrawable(R.drawable.notify_bg_gray));
                            } else {
                                txtNotify.setBackground(getResources().getDrawable(R.drawable.notify_bg_gray));
                            }
                            if (deviceLocationGps.isGps()) {
                                notifyTxt = getResources().getString(R.string.map_devoffline) + "\n" + getResources().getString(R.string.map_usegps);
                            } else {
                                notifyTxt = getResources().getString(R.string.map_devoffline) + "\n" + getResources().getString(R.string.map_userlbs);
                            }
                        } else {
                            if(sdk < Build.VERSION_CODES.JELLY_BEAN) {
                                txtNotify.setBackgroundDrawable(getResources().getDrawable(R.drawable.notify_bg_orange));
                            } else {
                                txtNotify.setBackground(getResources().getDrawable(R.drawable.notify_bg_orange));
                            }
                            if (deviceLocationGps.isGps()) {
                                notifyTxt = getResources().getString(R.string.map_devonline) + "\n" + getResources().getString(R.string.map_usegps);
                            } else {
                                notifyTxt = getResources().getString(R.string.map_devonline) + "\n" + getResources().getString(R.string.map_userlbs);
                            }
                        }
                    }
                    txtNotify.setText(notifyTxt);
                    txtNotify.setVisibility(View.VISIBLE);
                    // Resets the view's Y property to its top before the slide-in, and marks the
                    // banner as shown so a later showBannerDetail hides it first.
                    txtNotify.setY(0f);
                    isShowBanner = true;

                    // Schedules the automatic slide-out. The hide runnable removes any pending
                    // copy of itself when it starts, so a manual hide leaves no second slide-out
                    // queued.
                    animationHandler.postDelayed(hideAnimationHandler, 5000);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            txtNotify.startAnimation(translateAnimation);

        }
    };
    /**
     * Set once the red GPS hint has been shown, and cleared by onShowTrackingLbsClick so the hint
     * can appear again after the next toggle.
     */
    private boolean isShowGetLastByGps = false;

    /**
     * Slides the banner up by its own height over 200 ms and keeps it there through fill-after.
     * When the animation ends it makes the view invisible and clears isShowBanner.
     */
    private Runnable hideAnimationHandler = new Runnable() {
        @Override
        public void run() {
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -txtNotify.getHeight());
            translateAnimation.setDuration(200);
            translateAnimation.setFillAfter(true);
            translateAnimation.setFillEnabled(true);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    txtNotify.setY(0f);
                    // Drops a pending 5-second auto-hide so it cannot start another slide-out
                    // after this one.
                    animationHandler.removeCallbacks(hideAnimationHandler);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isShowBanner = false;
                    txtNotify.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            txtNotify.startAnimation(translateAnimation);
        }
    };

    /**
     * Whether the extra control row is expanded; onShowHideControlClick flips it together with the
     * row's visibility and the arrow icon.
     */
    private boolean isShowControl = false;

    /**
     * Inflates the layout, loads device records from the local database and settings from
     * preferences, binds views and listeners, then calls loadDefaultData, which may request the
     * first notification page. The map setup and the position fetches wait for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_maps);
        } catch(Exception e) {
            e.printStackTrace();
            setContentView(R.layout.activity_maps);
        }

        initBaseActivity();

        MkidDatabase mkidDatabase = new MkidDatabase(this);
        listDeviceInfo = mkidDatabase.getListDeviceInfo();

        listSyntaxSms = mkidPreference.loadSyntaxSms();
        lastTrackingLbs = mkidPreference.restoreLastTrackingLbs();

        // A phone that reports no phone type clears isPhoneSms, which keeps the call button hidden
        // in updateCheckProtocol3.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhoneSms = false;
        }

        // ui view
        txtFooterBarTitle = (TextView) findViewById(R.id.txtFooterBarTitle);
        switchSafeZone = (Switch) findViewById(R.id.switchView);
        // Both switches route to the click handlers. These handlers also run when setChecked in
        // loadDefaultData changes the state, and they write the same value back to preferences.
        switchSafeZone.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onSafezoneSwitchClick(switchSafeZone);
            }
        });
        switchPlayBack = (Switch) findViewById(R.id.switchViewPlayBack);
        switchPlayBack.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onPlayBackSwitchClick(switchPlayBack);
            }
        });

        btnMapSms = findViewById(R.id.btnMapSms);
        btnMapEditSafeZone = findViewById(R.id.btnMapEditSafeZone);
        btnSos = findViewById(R.id.btnSos);
        btnCall = findViewById(R.id.btnCall);
        btnCurrentPosition = findViewById(R.id.btnCurrentPosition);
        btnTrackingLbs = (TextView) findViewById(R.id.btnTrackingLbs);
        btnShowHide = (TextView) findViewById(R.id.btnShowHide);
        viewButtonControl = findViewById(R.id.viewButtonControl);
        viewAnimation = findViewById(R.id.viewAnimation);

        tabDeviceLocation = (TextView) findViewById(R.id.tabDeviceLocation);
        tabLocationHistory = (TextView) findViewById(R.id.tabLocationHistory);
        txtDevice = (TextView) findViewById(R.id.txtDevice);
        txtHistoryDevice = (TextView) findViewById(R.id.txtHistoryDevice);
        txtHistoryDay = (TextView) findViewById(R.id.txtHistoryDay);
        txtTimeFrom = (TextView) findViewById(R.id.txtTimeFrom);
        txtTimeTo = (TextView) findViewById(R.id.txtTimeTo);

        layoutDeviceLocation = findViewById(R.id.layoutDeviceLocation);
        layoutHistoryLocation = findViewById(R.id.layoutHistoryLocation);

        txtNotify = (TextView) findViewById(R.id.txtNotify);

        // default state of map
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        // Only a SUCCESS result keeps the map-type buttons. Any other status code from the Play
        // services check hides them.
        int val = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(val != ConnectionResult.SUCCESS) {
            // google play unable so we need to hide map type button
            radioGroup.setVisibility(View.GONE);
        }

        // notification history
        notificationHistory = findViewById(R.id.notificationHistory);
        listView = (LoadMoreListView) findViewById(R.id.listView);

        // At the end of the list, requests page currentHistoryPage for the selected device unless
        // the last page came back short. When no more pages are expected, the footer spinner is
        // closed at once.
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if(!isFinishPage) {
                    apiLoadDeviceNotificationHistory(selectDeviceImei, currentHistoryPage);
                } else {
                    listView.onLoadMoreComplete();
                }
            }
        });

        // The adapter is created in a field initializer before onCreate runs, so it exists when it
        // is attached here; it starts with an empty list.
        listView.setAdapter(notificationHistoryAdapter);
        // Tapping a notification closes the drawers and redraws the map with only that
        // notification's position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                DeviceNotification selectItem = notificationHistoryAdapter.getSelectData(position);
                if(selectItem != null) {
                    closeAllDrawer();

                    showNotificationHistoryMap(selectItem);
                }
            }
        });

        // Sets the tracking icon from the value just restored, before any data arrives.
        updateTrackingLbsUI();

        // load default data
        loadDefaultData();
    }

    /**
     * Address cache keyed by the "lat,lon" text of a marker position, shared by
     * fetchAddressAndShowMarkerInfo and the device info window.
     */
    private Map<String, String> mapAddressData = new HashMap<String, String>();
    /**
     * Makes sure an address is cached for the marker, then reopens its info window so
     * getInfoWindow can read the cache. A blank result from getCompleteAddressString is retried
     * through recursion while retryCount is below 3, so at most four lookups run and the fourth
     * blank result is stored as it is. retryCount is one field for all markers and goes back to 0
     * when a lookup finishes.
     */
    private void fetchAddressAndShowMarkerInfo(final Marker marker) {
        final String latLngKey = marker.getPosition().latitude + "," + marker.getPosition().longitude;
        if(mapAddressData.containsKey(latLngKey)) {
            marker.showInfoWindow();
            retryCount = 0;
        } else {
            // Posted with zero delay on a new main-thread handler, so the lookup and the
            // showInfoWindow call run after the current call returns, including the info-window
            // callback that asked for the address.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String s = getCompleteAddressString(marker.getPosition().latitude, marker.getPosition().longitude);
                    if (StringUtils.isEmptyString(s) && retryCount < 3) {
                        retryCount++;
                        fetchAddressAndShowMarkerInfo(marker);
                    } else {
                        mapAddressData.put(latLngKey, s);
                        marker.showInfoWindow();
                        retryCount = 0;
                    }
                }
            }, 0);
        }
    }

    /**
     * When false, updateCheckProtocol3 keeps the call button hidden.
     */
    private boolean isPhoneSms = true;
    private int retryCount = 0;
    /**
     * Device records read from MkidDatabase in onCreate. loadDefaultData uses them to check the
     * restored IMEI and to pick a default history device.
     */
    public List<DeviceInfo> listDeviceInfo = new ArrayList<DeviceInfo>();

    /**
     * Fetches one page of 10 notifications for imei. Page 0 replaces the adapter's data and later
     * pages are appended. A page shorter than 10 marks the end, and currentHistoryPage moves to
     * page + 1 only after a page with data. When totalNoti is 0 the section is hidden and the list
     * is left as it was.
     */
    protected void apiLoadDeviceNotificationHistory(String imei, final int page) {

        AsyncHttpClient client = new AsyncHttpClient();
        // AsyncHttpClient timeouts are in milliseconds, so every request in this class waits up to
        // 36 seconds.
        client.setTimeout(36000);
        // The language cookie is uk when the locale language is en and vi for any other language,
        // followed by the stored login cookie. The other requests build the same header.
        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("imei", imei);
        params.put("page", page);
        params.put("pagesize", 10);

        client.post(ApiDefine.API_NOTIFICATION_HISTORY_URL, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response History", response.toString());
                try {
                    // Success is read from the status field of the JSON body, not from the HTTP
                    // code. Any other status carries an errorCode that is passed to the error
                    // alert.
                    boolean status = response.getInt("status") == ApiDefine.SUCCESS;
                    if (status) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            int totalNoti = JsonUtil.getInt(data, "totalNoti");

                            List<DeviceNotification> listDeviceNotification = new ArrayList<DeviceNotification>();

                            if (totalNoti > 0) {
                                JSONArray array = JsonUtil.getJSONArray(data, "deviceNotificationList");
                                for(int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    DeviceNotification deviceNotification = new DeviceNotification();
                                    deviceNotification.parseResponse(obj);
                                    listDeviceNotification.add(deviceNotification);
                                }

                                if (page == 0) {
                                    notificationHistoryAdapter.refreshData(listDeviceNotification);
                                } else {
                                    notificationHistoryAdapter.appendData(listDeviceNotification);
                                }

                                // Example: a full page of 10 leaves isFinishPage false, so the
                                // next scroll to the end requests page + 1. A page of 7 sets it
                                // true, and the load-more listener stops requesting.
                                if (listDeviceNotification.size() < 10) {
                                    isFinishPage = true;
                                } else {
                                    isFinishPage = false;
                                }

                                currentHistoryPage = page + 1;

                                notificationHistory.setVisibility(View.VISIBLE);
                                listView.onLoadMoreComplete();
                            } else {
                                notificationHistory.setVisibility(View.GONE);
                                listView.onLoadMoreComplete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        int errorCode = response.getInt("errorCode");
                        listView.onLoadMoreComplete();
                        mkidApplication.showErrorCodeAlert(MapsActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The failed page can be asked for again at the next scroll to the end.
                listView.onLoadMoreComplete();
                mkidApplication.showErrorNetworkAlert(MapsActivity.this);
            }
        });
    }

    private int currentHistoryPage = 0;
    private boolean isFinishPage = false;
    private NotificationHistoryAdapter notificationHistoryAdapter = new NotificationHistoryAdapter();
    private View notificationHistory;

    /**
     * List adapter over DeviceNotification. refreshData swaps in the given list, appendData adds
     * to the current list, and both notify the list view so it redraws.
     */
    private class NotificationHistoryAdapter extends BaseAdapter {
        private List<DeviceNotification> listData = new ArrayList<DeviceNotification>();

        /**
         * Keeps a reference to the caller's list rather than a copy, so a later appendData adds to
         * that same list object.
         */
        public void refreshData(List<DeviceNotification> listData) {
            this.listData = listData;
            notifyDataSetChanged();
        }

        public void appendData(List<DeviceNotification> listData) {
            this.listData.addAll(listData);
            notifyDataSetChanged();
        }

        /**
         * position comes straight from the list view. An index outside the data throws instead of
         * returning null, so the null check in the click handler never sees a missing row.
         */
        public DeviceNotification getSelectData(int position) {
            return listData.get(position);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int i) {
            return listData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView. Type 0 rows get the
         * safe-in colour and text, and every other type gets the safe-out pair.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) MapsActivity.this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_history_item, null);
            TextView txtTime = (TextView) view.findViewById(R.id.txtTime);
            TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);

            final DeviceNotification entry = listData.get(position);
            if (entry.getType() == 0) {
                txtTime.setTextColor(getResources().getColor(R.color.color_safe_in));
                txtStatus.setTextColor(getResources().getColor(R.color.color_safe_in));
                txtStatus.setText(R.string.NOTIFICATION_TYPE_0);
            } else {
                txtTime.setTextColor(getResources().getColor(R.color.color_safe_out));
                txtStatus.setTextColor(getResources().getColor(R.color.color_safe_out));
                txtStatus.setText(R.string.NOTIFICATION_TYPE_1);
            }

            // getCreatedDate is taken as epoch milliseconds. The pattern gives a zero-padded
            // year-month-day followed by a 24-hour time with seconds.
            DateFormat df = new DateFormat();
            String strDate = df.format("yyyy-MM-dd HH:mm:ss", new Date(entry.getCreatedDate())).toString();
            txtTime.setText(strDate);
            return view;
        }
    }

    /**
     * Puts the ON or OFF icon at the left of the tracking button. Any value other than the ON
     * constant shows the off icon.
     */
    private void updateTrackingLbsUI() {
        if(lastTrackingLbs.equals(MkidConstant.MAP_TRACING_LBS_ON)) {
            btnTrackingLbs.setCompoundDrawablesWithIntrinsicBounds (getResources().getDrawable(R.drawable.btn_lbs_vt), null, null, null);
        } else {
            btnTrackingLbs.setCompoundDrawablesWithIntrinsicBounds (getResources().getDrawable(R.drawable.btn_lbs_off_vt), null, null, null);
        }
    }

    /**
     * Sets which action buttons are visible for the selected device. SOS and current-position
     * appear only when the device's mkid version is at least MKID_PACKAGE_VERSION, and call also
     * needs telephony and a verified SIM. The SMS button is hidden in both branches, the safe-zone
     * editor is shown whenever a device is selected, and in all-devices mode all five buttons are
     * hidden.
     */
    public void updateCheckProtocol3() {
        if(deviceLocationGps != null) {
            btnMapSms.setVisibility(View.GONE);
            DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(this, deviceLocationGps.getImei());
            if(deviceInfo != null && deviceInfo.getMkidVersion() >= MkidConstant.MKID_PACKAGE_VERSION) {
                btnSos.setVisibility(View.VISIBLE);
                btnCurrentPosition.setVisibility(View.VISIBLE);

                if(isPhoneSms && deviceInfo.getVerifyStatusSIM() == MkidConstant.MKID_STATUS_VERIFY) {
                    btnCall.setVisibility(View.VISIBLE);
                } else {
                    btnCall.setVisibility(View.GONE);
                }
            } else {
                btnSos.setVisibility(View.GONE);
                btnCurrentPosition.setVisibility(View.GONE);
                btnCall.setVisibility(View.GONE);
            }
            btnMapEditSafeZone.setVisibility(View.VISIBLE);
        } else {
            btnMapSms.setVisibility(View.GONE);
            btnSos.setVisibility(View.GONE);
            btnCurrentPosition.setVisibility(View.GONE);
            btnMapEditSafeZone.setVisibility(View.GONE);
            btnCall.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the history query to today, 00:00 to 23:59, clears both selected positions, restores
     * the two switches and the last selected IMEI, and resolves names from listDeviceInfo. If the
     * restored IMEI is not found, the location tab falls back to all devices and the history tab
     * to the first device in the list.
     */
    private void loadDefaultData() {
        calendar = Calendar.getInstance();
        year  = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hourFrom = 0;
        minuteFrom = 0;
        hourTo = 23;
        minuteTo = 59;

        tabStage = 0; // = 0 find device, = 1 tab History

        selectDeviceIndex = 0;
        selectDeviceHistoryIndex = 0;

        deviceLocationGps = null;
        deviceHistoryGps = null;

        showSafeZone = mkidPreference.getSafeZoneAction();
        playBack = mkidPreference.getPlayBackAction();

        // Example: day 5 with month index 2 gives 05-03 followed by the year. onSearchHistoryClick
        // sends this same day-month-year text as the date parameter.
        txtHistoryDay.setText((day < 10 ? "0" + day : day) + "-" + ((month+1) < 10 ? "0" + (month+1) : (month+1) )+ "-" + year);
        txtTimeFrom.setText((hourFrom < 10 ? "0" + hourFrom : hourFrom) + ":" + (minuteFrom < 10 ? "0" + minuteFrom : minuteFrom));
        txtTimeTo.setText((hourTo < 10 ? "0" + hourTo : hourTo) + ":" + (minuteTo < 10 ? "0" + minuteTo : minuteTo));

        switchSafeZone.setChecked(showSafeZone);
        switchPlayBack.setChecked(playBack);

        selectDeviceImei = mkidPreference.restoreLastSelectDeviceImei();
        selectDeviceHistoryImei = selectDeviceImei;

        if(listDeviceInfo != null && !listDeviceInfo.isEmpty()) {

            // With exactly one device the history tab uses it, whatever IMEI was restored.
            if(listDeviceInfo.size() == 1) {
                selectDeviceHistoryImei = listDeviceInfo.get(0).getDeviceImei();
            }

            DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(this, selectDeviceHistoryImei);

            if(deviceInfo == null) {

                deviceInfo = listDeviceInfo.get(selectDeviceHistoryIndex);
                txtDevice.setText(getResources().getString(R.string.ALL_DEVICE));
                selectDeviceImei = "";

            } else {
                selectDeviceImei = deviceInfo.getDeviceImei();
                txtDevice.setText(deviceInfo.getDeviceName());
            }

            if(deviceInfo != null) {
                selectDeviceHistoryImei = deviceInfo.getDeviceImei();
                txtHistoryDevice.setText(deviceInfo.getDeviceName());
            }

        }

        // call api load screen
        if(!StringUtils.isEmptyString(selectDeviceImei))
            apiLoadDeviceNotificationHistory(selectDeviceImei, 0);

        // force show menu
        if(!mkidPreference.restoreShowRightMenu()) {
            // Calls the right panel handler once on first use. The flag stored right after stops
            // it from opening by itself on later visits.
            onRightPanelClick(null);
            mkidPreference.storeShowRightMenu(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("Map", "On Pause");
        // Stops the 30-second polling while the screen is not visible. onResume restarts it on the
        // location tab, and buildMapData when fresh data still contains the selected device.
        updateIntervalHandler.removeCallbacks(intervalRunnable);
    }

    /**
     * Calls apiLoadAllDevice, fetches every position, obtains the map if it is still missing, and
     * restarts the 30-second poll on the location tab. On first setup the map draws cached
     * positions from preferences straight away, before the network reply comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Map", "On Resume");
        apiLoadAllDevice();
        apiLoadMapDeviceGps();
        setUpMapIfNeeded();
        if (tabStage == 0) { // find only
            startUpdateInterval();
        }
    }

    /**
     * Removes both pending runnables so neither the poll nor a playback step runs after the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("Map", "On Destroy");
        updateIntervalHandler.removeCallbacks(intervalRunnable);
        historyHandler.removeCallbacks(stepRunnable);
    }

    /**
     * The map-type buttons do nothing until the map exists.
     */
    public void onMapTypeStandardClick(View view) {
        if(mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    public void onMapTypeSatelliteClick(View view) {
        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    /**
     * Fragment callback. If onResume has already obtained the map, setUpMapIfNeeded does nothing
     * here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        setUpMapIfNeeded();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment supportMapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // getMap returns null while the fragment's map is not ready. mMap then stays null and
            // the next onResume or onMapReady tries again.
            mMap = supportMapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // The built-in my-location and toolbar buttons are turned off;
                // onShowMyLocationClick moves the camera to the phone's position instead.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);

                try {
                    int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if(permission != PackageManager.PERMISSION_GRANTED) {
                        permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                        if(permission != PackageManager.PERMISSION_GRANTED) {
                            // no location permission; a failure below is caught
                        }
                    }

                    // Enables the map's location layer, which onShowMyLocationClick uses through
                    // getMyLocation when no last known fix is available.
                    mMap.setMyLocationEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Builds the whole info window from the marker title. When getInfoWindow returns
                // null the map asks getInfoContents, which also returns null, so the default
                // window is used. That happens for empty titles, for "me", and for prefixes that
                // do not match.
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(final Marker marker) {
                        View v = null;
                        if(!StringUtils.isEmptyString(marker.getTitle()) && !marker.getTitle().equalsIgnoreCase("me")) {
                            if(marker.getTitle().startsWith(PREFIX_DEVICE)) { // is device
                                // replace removes every occurrence of the prefix, leaving the IMEI
                                // used for both lookups.
                                String imei = marker.getTitle().replace(PREFIX_DEVICE, "");
                                DeviceGps deviceGps = mkidApplication.findDeviceGpsFromImei(MapsActivity.this, imei);
                                DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(MapsActivity.this, imei);
                                // When no position is found for this IMEI, the window shows the
                                // deleted-device hint instead of details.
                                if(deviceGps != null) {

                                    v = getLayoutInflater().inflate(R.layout.popup_device_marker, null);

                                    TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                                    TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
                                    TextView txtGps = (TextView) v.findViewById(R.id.txtGps);
                                    TextView txtPos = (TextView) v.findViewById(R.id.txtPos);
                                    TextView txtPin = (TextView) v.findViewById(R.id.txtPin);
                                    TextView txtBat = (TextView) v.findViewById(R.id.txtBat);
                                    TextView txtAddress = (TextView) v.findViewById(R.id.txtAddress);
                                    TextView txtLbsTracking = (TextView) v.findViewById(R.id.txtLbsTracking);

                                    // A name from the device database is preferred over the one
                                    // carried in the position record.
                                    if(deviceInfo != null) {
                                        txtTitle.setText(deviceInfo.getDeviceName());
                                    } else {
                                        txtTitle.setText(deviceGps.getDeviceName());
                                    }

                                    txtTime.setText(deviceGps.getCurrentTime());

                                    String onlineStatus;
                                    if(deviceGps.isOverUpdate()) {
                                        onlineStatus = getResources().getString(R.string.status_offline);
                                    } else {
                                        onlineStatus = getResources().getString(R.string.status_online);
                                    }

                                    txtGps.setText(onlineStatus);

                                    if(deviceGps.isGps()) {
                                        // GPS and LBS rows differ only in prefix, label and icon.
                                        // Coordinates are shown with six decimal places.
                                        txtPos.setText("GPS: " + String.format("%.6f", deviceGps.getCurrentLat()) + ", " + String.format("%.6f", deviceGps.getCurrentLon()));
                                        txtLbsTracking.setText(getResources().getString(R.string.POS_TYPE_GPS));
                                        txtLbsTracking.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_gps_vt), null, null);
                                    } else {
                                        txtPos.setText("LBS: " + String.format("%.6f", deviceGps.getCurrentLat()) + ", " + String.format("%.6f", deviceGps.getCurrentLon()));
                                        txtLbsTracking.setText(getResources().getString(R.string.POS_TYPE_LBS));
                                        txtLbsTracking.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_lbs_vt), null, null);
                                    }

                                    // Example: battery 29 is red with the low icon, 30 and 74 are
                                    // orange, and 75 is green with the full icon.
                                    txtBat.setText(deviceGps.getBat() + "%");
                                    // Battery bands: below 30 is red, 30 to 74 is orange, and 75
                                    // or above is green.
                                    if(deviceGps.getBat() < 30) {
                                        txtBat.setTextColor(Color.RED);
                                        txtBat.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_bat_50), null, null);
                                    } else if(deviceGps.getBat() < 75) {
                                        txtBat.setTextColor(getResources().getColor(R.color.bat_orange));
                                        txtBat.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_bat_75), null, null);
                                    } else {
                                        txtBat.setTextColor(Color.GREEN);
                                        txtBat.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_bat_100), null, null);
                                    }

                                    // Tracking types 0 and 1 each have a label. Any other value,
                                    // negatives included, shows the type-2 label.
                                    if(deviceGps.getTrackingType() == 0) {
                                        txtPin.setText(getResources().getString(R.string.trackingType_0));
                                    } else if (deviceGps.getTrackingType() == 1) {
                                        txtPin.setText(getResources().getString(R.string.trackingType_1));
                                    } else {
                                        txtPin.setText(getResources().getString(R.string.trackingType_2));
                                    }

                                    // Uses the same key format as fetchAddressAndShowMarkerInfo so
                                    // a cached address is found again. An empty cached value is
                                    // shown once and then removed, so the next time the window
                                    // opens the lookup runs again.
                                    final String latLngKey = marker.getPosition().latitude + "," + marker.getPosition().longitude;
                                    if(mapAddressData.containsKey(latLngKey)) {
                                        txtAddress.setText(mapAddressData.get(latLngKey));

                                        if (StringUtils.isEmptyString(mapAddressData.get(latLngKey))) {
                                            mapAddressData.remove(latLngKey);
                                        }
                                    } else {
                                        // With no cached entry, the lookup runs after this call
                                        // returns and reopens the window, which then takes the
                                        // cached branch. Until then the address row keeps its
                                        // layout text.
                                        fetchAddressAndShowMarkerInfo(marker);
                                    }
                                } else {
                                    v = getLayoutInflater().inflate(R.layout.popup_hint_marker, null);
                                    TextView txtGuide = (TextView) v.findViewById(R.id.txtGuide);
                                    txtGuide.setText(getResources().getString(R.string.DEVICE_HAS_DELETE));
                                }
                            } else if (marker.getTitle().startsWith(PREFIX_SAFE_ZONE)) { // is safe zone
                                // Example: SafeZone_123_7 leaves 123_7, which splits into IMEI 123
                                // and zone id 7. With fewer than two pieces v stays null and the
                                // default window is used.
                                String imei_safeZoneId = marker.getTitle().replace(PREFIX_SAFE_ZONE, "");
                                String[] split = imei_safeZoneId.split("_");
                                if(split.length > 1) {
                                    String imei = split[0];
                                    String zoneId = split[1];
                                    SafeZone safeZone = mkidApplication.findSafeZoneFromImeiAndZoneId(MapsActivity.this, imei, zoneId);

                                    if (safeZone != null) {

                                        v = getLayoutInflater().inflate(R.layout.popup_safezone_marker, null);

                                        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                                        TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
                                        TextView txtPos = (TextView) v.findViewById(R.id.txtPos);
                                        TextView txtDay = (TextView) v.findViewById(R.id.txtDay);

                                        txtTitle.setText(safeZone.getZoneName());
                                        txtDay.setText(safeZone.getDayString());

                                        // The stored radius is multiplied by 1000 to get metres
                                        // and shown with no decimals, so a radius of 0.25 reads
                                        // 250m. The same factor turns it into metres for the map
                                        // circles.
                                        txtPos.setText(getResources().getString(R.string.radius) + ": " + String.format("%.0fm", safeZone.getRadius() * 1000));

                                        // time format
                                        int startHour = safeZone.getStartTime() / 60;
                                        int startMinute = safeZone.getStartTime() % 60;
                                        int endHour = safeZone.getEndTime() / 60;
                                        int endMinute = safeZone.getEndTime() % 60;

                                        // Start and end are minutes from midnight. Example: 510
                                        // and 1050 display as 08:30 - 17:30.
                                        txtTime.setText((startHour < 10 ? "0" + startHour : startHour) + ":" + (startMinute < 10 ? "0" + startMinute : startMinute) + " - "
                                                + (endHour < 10 ? "0" + endHour : endHour) + ":" + (endMinute < 10 ? "0" + endMinute : endMinute));

                                    } else {
                                        v = getLayoutInflater().inflate(R.layout.popup_hint_marker, null);
                                        TextView txtGuide = (TextView) v.findViewById(R.id.txtGuide);
                                        txtGuide.setText(getResources().getString(R.string.DEVICE_HAS_DELETE));
                                    }
                                }

                            } else if (marker.getTitle().startsWith(PREFIX_HISTORY)) { // is history
                                try {
                                    // The number after HISTORY_ is the zero-based list index that
                                    // drawHistoryPin put in the title. A parse failure, a null
                                    // deviceHistory or an index outside the list lands in the
                                    // catch, which returns null and so gives the default window.
                                    String intIndex = marker.getTitle().replace(PREFIX_HISTORY, "");
                                    int position = Integer.parseInt(intIndex);
                                    HistoryGps historyGps = deviceHistory.getPositionHisDataList().get(position);
                                    v = getLayoutInflater().inflate(R.layout.popup_history_marker, null);

                                    TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
                                    TextView txtPos = (TextView) v.findViewById(R.id.txtPos);

                                    txtTime.setText(historyGps.getStartTime() + " - " + historyGps.getEndTime());

                                    if(historyGps.isGps()) {
                                        txtPos.setText("GPS: " + String.format("%.6f", historyGps.getHistoryLat()) + ", " + String.format("%.6f", historyGps.getHistoryLon()));
                                    } else {
                                        txtPos.setText("LBS: " + String.format("%.6f", historyGps.getHistoryLat()) + ", " + String.format("%.6f", historyGps.getHistoryLon()));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    v = null;
                                }
                            }
                        }
                        return v;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });
                // Draws cached positions immediately after the first setup, so the map is not
                // empty while the network fetch is pending.
                setUpMap();
            }
        }
    }

    /**
     * Draws the position list that apiLoadMapDeviceGps last saved, marked as local so buildMapData
     * shows no banner. A missing or empty cache draws nothing.
     */
    private void setUpMap() {
        JSONArray arr = mkidPreference.getAllDeviceGps();
        if (arr != null && arr.length() > 0) {
            buildMapData(arr, true);
        }
    }

    private View viewAnimation;
    /**
     * Clears the map and shows one marker at the notification's position. Its title uses the
     * device prefix, so tapping it opens the device info window. Nothing is drawn when the
     * application holds no positions.
     */
    private void showNotificationHistoryMap(final DeviceNotification deviceNotification) {
        if(mMap != null) {
            mMap.clear();

            if (mkidApplication.listDeviceGps.size() == 0) {

            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                int counter = 0;

                Marker marker = mMap.addMarker(new MarkerOptions().
                        position(new LatLng(deviceNotification.getLat(), deviceNotification.getLon())).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_mkid_on)).anchor(0.5f, 0.5f));
                marker.setTitle(PREFIX_DEVICE + deviceNotification.getImei());
                builder.include(marker.getPosition());
                counter++;

                if (counter + 1 != 0) {
                    LatLngBounds bounds = builder.build();

                    LatLng center = bounds.getCenter();
                    // With a single point the span is 0, so both deltas clamp to 0.01 degrees and
                    // the camera frames a small square centred on the notification.
                    double deltaLat = Math.abs((bounds.southwest.latitude - bounds.northeast.latitude) * 3 / 2.0f);
                    double deltaLng = Math.abs((bounds.southwest.longitude - bounds.northeast.longitude) * 3 / 2.0f);

                    if (deltaLat < 0.01) {
                        deltaLat = 0.01;
                    } else if (deltaLat > 180) {
                        deltaLat = 180;
                    }

                    if (deltaLng < 0.01) {
                        deltaLng = 0.01;
                    } else if (deltaLng > 360) {
                        deltaLng = 360;
                    }

                    bounds = new LatLngBounds(
                            new LatLng(center.latitude - deltaLat / 2, center.longitude - deltaLng / 2),
                            new LatLng(center.latitude + deltaLat / 2, center.longitude + deltaLng / 2)
                    );

                    // Update camera
                    try {
                        // newLatLngBounds without a size throws IllegalStateException before the
                        // map view has been laid out. The fallback gives an explicit 400 by 400
                        // pixel size and moves the camera without animation.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                        mMap.animateCamera(cu);
                    } catch (IllegalStateException e) {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 400, 400, 0);
                        mMap.moveCamera(cu);
                    }
                }
            }
        }
    }

    /**
     * Clears the map and redraws live data: every device in mkidApplication.listDeviceGps in
     * all-devices mode, otherwise only deviceLocationGps. Safe zones are added when showSafeZone
     * is set. The camera is refit only when updateCamera is true, animated or moved according to
     * animation.
     */
    private void refreshMapView(boolean animation, boolean updateCamera) {
        if(mMap != null) {
            mMap.clear();

            if (mkidApplication.listDeviceGps.size() == 0) {

            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                int counter = 0;
                if(deviceLocationGps == null) { // show all device
                    for (DeviceGps deviceGps : mkidApplication.listDeviceGps) {

                        // A position that is not GPS gets a 150 m circle around the reported
                        // point.
                        if(!deviceGps.isGps()) {
                            mMap.addCircle(new CircleOptions()
                                    .center(new LatLng(deviceGps.getCurrentLat(), deviceGps.getCurrentLon()))
                                    .radius(150.0)
                                    .strokeColor(getResources().getColor(R.color.circleLbsStroke))
                                    .fillColor(getResources().getColor(R.color.circleLbsFill)).strokeWidth(1));
                        }

                        // isOverUpdate picks the offline marker image. Both branches set the same
                        // title and add the point to the camera bounds.
                        if (deviceGps.isOverUpdate()) {
                            final Marker marker = mMap.addMarker(new MarkerOptions().
                                    position(new LatLng(deviceGps.getCurrentLat(), deviceGps.getCurrentLon())).
                                    icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_mkid_off)).anchor(0.5f, 0.5f));
                            marker.setTitle(PREFIX_DEVICE + deviceGps.getImei());
                            builder.include(marker.getPosition());
                            counter++;
                        } else {
                            Marker marker = mMap.addMarker(new MarkerOptions().
                                    position(new LatLng(deviceGps.getCurrentLat(), deviceGps.getCurrentLon())).
                                    icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_mkid_on)).anchor(0.5f, 0.5f));
                            marker.setTitle(PREFIX_DEVICE + deviceGps.getImei());
                            builder.include(marker.getPosition());
                            counter++;
                        }

                        // Each zone adds a circle with its radius in metres and a centre marker
                        // whose title holds the IMEI and zone id for the info window. Zone centres
                        // count toward the camera bounds, but circle edges do not.
                        DeviceSafeZone deviceSafeZone = deviceGps.getDeviceSafeZone();
                        if (showSafeZone && deviceSafeZone != null && deviceSafeZone.getListSafeZone() != null && !deviceSafeZone.getListSafeZone().isEmpty()) {
                            List<SafeZone> listSafeZone = deviceSafeZone.getListSafeZone();
                            for(SafeZone safeZone : listSafeZone) {
                                // add circle of safe zone
                                mMap.addCircle(new CircleOptions()
                                                .center(new LatLng(safeZone.getLat(), safeZone.getLng()))
                                                .radius(safeZone.getRadius() * 1000)
                                                .strokeColor(getResources().getColor(R.color.circleSafeZoneStroke))
                                                .fillColor(getResources().getColor(R.color.circleSafeZoneFill)).strokeWidth(1)
                                );

                                final Marker marker = mMap.addMarker(new MarkerOptions().
                                        position(new LatLng(safeZone.getLat(), safeZone.getLng())).
                                        icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_safe)).anchor(0.5f, 0.5f));
                                marker.setTitle(PREFIX_SAFE_ZONE + deviceSafeZone.getImei() + "_" + safeZone.getId());
                                builder.include(marker.getPosition());
                                counter++;
                            }
                        }
                    }
                } else {
                    if(!deviceLocationGps.isGps()) {
                        mMap.addCircle(new CircleOptions()
                                .center(new LatLng(deviceLocationGps.getCurrentLat(), deviceLocationGps.getCurrentLon()))
                                .radius(150.0)
                                .strokeColor(getResources().getColor(R.color.circleLbsStroke))
                                .fillColor(getResources().getColor(R.color.circleLbsFill)).strokeWidth(1));
                    }

                    if (deviceLocationGps.isOverUpdate()) {
                        final Marker marker = mMap.addMarker(new MarkerOptions().
                                position(new LatLng(deviceLocationGps.getCurrentLat(), deviceLocationGps.getCurrentLon())).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_mkid_off)).anchor(0.5f, 0.5f));
                        marker.setTitle(PREFIX_DEVICE + deviceLocationGps.getImei());
                        builder.include(marker.getPosition());
                        counter++;

                        // For a stale device, the address lookup opens the info window once the
                        // address is cached.
                        fetchAddressAndShowMarkerInfo(marker);
                    } else {
                        final Marker marker = mMap.addMarker(new MarkerOptions().
                                position(new LatLng(deviceLocationGps.getCurrentLat(), deviceLocationGps.getCurrentLon())).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_mkid_on)).anchor(0.5f, 0.5f));
                        marker.setTitle(PREFIX_DEVICE + deviceLocationGps.getImei());
                        builder.include(marker.getPosition());
                        counter++;

                        // An online device's window is opened on the next main-loop pass, after
                        // the redraw has returned.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                marker.showInfoWindow();

                            }
                        }, 0);
                    }
                    DeviceSafeZone deviceSafeZone = deviceLocationGps.getDeviceSafeZone();
                    if (showSafeZone && deviceSafeZone != null && deviceSafeZone.getListSafeZone() != null && !deviceSafeZone.getListSafeZone().isEmpty()) {
                        List<SafeZone> listSafeZone = deviceSafeZone.getListSafeZone();
                        for(SafeZone safeZone : listSafeZone) {
                            // add circle of safe zone
                            mMap.addCircle(new CircleOptions()
                                            .center(new LatLng(safeZone.getLat(), safeZone.getLng()))
                                            .radius(safeZone.getRadius() * 1000)
                                            .strokeColor(getResources().getColor(R.color.circleSafeZoneStroke))
                                            .fillColor(getResources().getColor(R.color.circleSafeZoneFill)).strokeWidth(1)
                            );

                            final Marker marker = mMap.addMarker(new MarkerOptions().
                                    position(new LatLng(safeZone.getLat(), safeZone.getLng())).
                                    icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_safe)).anchor(0.5f, 0.5f));
                            marker.setTitle(PREFIX_SAFE_ZONE + deviceSafeZone.getImei() + "_" + safeZone.getId());
                            builder.include(marker.getPosition());
                            counter++;
                        }
                    }
                }

                if (counter != 0 && updateCamera) {
                    LatLngBounds bounds = builder.build();

                    LatLng center = bounds.getCenter();
                    // The box is widened to 1.5 times its span around the same centre, then
                    // clamped. Example: markers 0.02 degrees apart in latitude give deltaLat 0.03,
                    // so the final box reaches 0.015 degrees above and below the centre.
                    double deltaLat = Math.abs((bounds.southwest.latitude - bounds.northeast.latitude) * 3 / 2.0f);
                    double deltaLng = Math.abs((bounds.southwest.longitude - bounds.northeast.longitude) * 3 / 2.0f);

                    if (deltaLat < 0.01) {
                        deltaLat = 0.01;
                    } else if (deltaLat > 180) {
                        deltaLat = 180;
                    }

                    if (deltaLng < 0.01) {
                        deltaLng = 0.01;
                    } else if (deltaLng > 360) {
                        deltaLng = 360;
                    }

                    bounds = new LatLngBounds(
                            new LatLng(center.latitude - deltaLat / 2, center.longitude - deltaLng / 2),
                            new LatLng(center.latitude + deltaLat / 2, center.longitude + deltaLng / 2)
                    );

                    // Update camera
                    try {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                        if (animation) {
                            mMap.animateCamera(cu);
                        } else {
                            mMap.moveCamera(cu);
                        }
                    } catch (IllegalStateException e) {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 400, 400, 0);
                        mMap.moveCamera(cu);
                    }
                }
            }
        }
    }

    /**
     * Drives playback. Each stepRunnable run draws one pin and posts itself again 2 seconds later
     * until the list is used up.
     */
    private Handler historyHandler = new Handler();
    /**
     * Draws the pin for currentStep, recentres on the newest pins and moves on one step. Once
     * currentStep reaches the list size it fits the whole route instead and stops posting.
     */
    private Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentStep >= deviceHistory.getPositionHisDataList().size()) { // finish
                updateFinishStep();
            } else {
                HistoryGps historyGps = deviceHistory.getPositionHisDataList().get(currentStep);

                drawHistoryPin(currentStep, historyGps);

                updateCurrentStep(historyGps);

                currentStep++;

                // post next step
                historyHandler.postDelayed(stepRunnable, 2000);
            }
        }
    };

    private int currentStep = 0;
    /**
     * Points the history camera fits to: each drawn pin position, in drawing order, so the newest
     * is last.
     */
    private List<LatLng> listAllHistoryMarkerOnMap = new ArrayList<LatLng>();
    /**
     * For each drawn safe zone: its centre and two points on the circle at headings -45
     * (north-west) and 135 (south-east), so the fitted bounds reach out toward the zone's edge.
     */
    private List<LatLng> listAllSafeZoneMarkerOnMap = new ArrayList<LatLng>();
    /**
     * Stops any playback in progress, resets the step and both camera lists, and redraws the map
     * from deviceHistory. Safe zones are drawn first when enabled. With playBack on, the first
     * camera move is made and stepRunnable is posted; otherwise every pin is drawn and the camera
     * fits everything. An empty position list fits just the safe zones.
     */
    private void refreshHistoryPin() {
        closeAllDrawer();

        historyHandler.removeCallbacks(stepRunnable);
        currentStep = 0;

        listAllHistoryMarkerOnMap.clear();
        listAllSafeZoneMarkerOnMap.clear();

        if(mMap != null) {
            mMap.clear();

            if(deviceHistory != null) {

                // draw safe zone
                DeviceSafeZone deviceSafeZone = deviceHistory.getDeviceSafeZone();
                if(showSafeZone && deviceSafeZone != null && deviceSafeZone.getListSafeZone() != null && !deviceSafeZone.getListSafeZone().isEmpty()) {
                    List<SafeZone> listSafeZone = deviceSafeZone.getListSafeZone();
                    for(SafeZone safeZone : listSafeZone) {
                        // add circle of safe zone
                        mMap.addCircle(new CircleOptions()
                                        .center(new LatLng(safeZone.getLat(), safeZone.getLng()))
                                        .radius(safeZone.getRadius() * 1000)
                                        .strokeColor(getResources().getColor(R.color.circleSafeZoneStroke))
                                        .fillColor(getResources().getColor(R.color.circleSafeZoneFill)).strokeWidth(1)
                        );

                        final Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(
                                        safeZone.getLat(), safeZone.getLng())).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_safe)).anchor(0.5f, 0.5f));
                        marker.setTitle(PREFIX_SAFE_ZONE + deviceSafeZone.getImei() + "_" + safeZone.getId());
                        listAllSafeZoneMarkerOnMap.add(marker.getPosition());
                        // computeOffset takes the distance in metres and the heading in degrees
                        // clockwise from north.
                        LatLng latLng = SphericalUtil.computeOffset(marker.getPosition(), safeZone.getRadius() * 1000, -45);
                        listAllSafeZoneMarkerOnMap.add(latLng);
                        latLng = SphericalUtil.computeOffset(marker.getPosition(), safeZone.getRadius() * 1000, 135);
                        listAllSafeZoneMarkerOnMap.add(latLng);
                    }
                }

                // draw History
                if(deviceHistory.getPositionHisDataList().size() > 0) {
                    if (playBack) {
                        // Playback starts at step 0. This position only goes into the camera list,
                        // without a pin, and stepRunnable draws pin 0 two seconds later and
                        // carries on from there.
                        HistoryGps historyGps = deviceHistory.getPositionHisDataList().get(currentStep);

                        // draw only current pin
                        listAllHistoryMarkerOnMap.add(new LatLng(historyGps.getHistoryLat(), historyGps.getHistoryLon()));

                        updateCurrentStep(historyGps);

                        // post next step
                        historyHandler.postDelayed(stepRunnable, 2000);
                    } else {
                        for (int i = 0; i < deviceHistory.getPositionHisDataList().size(); i++) {
                            HistoryGps historyGps = deviceHistory.getPositionHisDataList().get(i);

                            drawHistoryPin(i, historyGps);
                        }

                        updateFinishStep();
                    }
                } else {
                    updateFinishStep();
                }
            }
        }
    }

    /**
     * Centres the camera on the newest three or fewer camera points, with a minimum span of 0.01
     * degrees. Unlike the live map, the span is not widened by 1.5.
     */
    private void updateCurrentStep(HistoryGps historyGps) {
        LatLngBounds.Builder historyBuilder = new LatLngBounds.Builder();
        int historyCount = 0;

        // Walks back from the newest point and stops after three. Example: with five points, only
        // indices 4, 3 and 2 shape the bounds.
        for(int i = listAllHistoryMarkerOnMap.size() - 1; i >= 0; i--) { // move to current position only
            historyBuilder.include(listAllHistoryMarkerOnMap.get(i));
            historyCount++;
            if(historyCount >= 3)
                break;
        }

        // build bound
        if(historyCount != 0) {
            LatLngBounds bounds = historyBuilder.build();

            LatLng center = bounds.getCenter();
            double deltaLat = Math.abs(bounds.southwest.latitude - bounds.northeast.latitude);
            double deltaLng = Math.abs(bounds.southwest.longitude - bounds.northeast.longitude);

            if (deltaLat < 0.01) {
                deltaLat = 0.01;
            } else if (deltaLat > 180) {
                deltaLat = 180;
            }

            if (deltaLng < 0.01) {
                deltaLng = 0.01;
            } else if (deltaLng > 360) {
                deltaLng = 360;
            }

            bounds = new LatLngBounds(
                    new LatLng(center.latitude - deltaLat / 2, center.longitude - deltaLng / 2),
                    new LatLng(center.latitude + deltaLat / 2, center.longitude + deltaLng / 2)
            );

            // Update camera
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                mMap.animateCamera(cu);
            } catch (IllegalStateException e) { // happen when map view not create yet
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 400, 400, 0);
                mMap.moveCamera(cu);
            }
        }
    }

    /**
     * Fits the camera to every safe-zone point and every history point collected so far, with the
     * same 0.01-degree minimum. When both lists are empty the camera stays where it is.
     */
    private void updateFinishStep() {
        LatLngBounds.Builder historyBuilder = new LatLngBounds.Builder();
        int historyCount = 0;

        for(LatLng latLng : listAllSafeZoneMarkerOnMap) {
            historyBuilder.include(latLng);
            historyCount++;
        }

        for(LatLng latLng : listAllHistoryMarkerOnMap) {
            historyBuilder.include(latLng);
            historyCount++;
        }

        // build bound
        if(historyCount != 0) {
            LatLngBounds bounds = historyBuilder.build();

            LatLng center = bounds.getCenter();
            double deltaLat = Math.abs(bounds.southwest.latitude - bounds.northeast.latitude);
            double deltaLng = Math.abs(bounds.southwest.longitude - bounds.northeast.longitude);

            if (deltaLat < 0.01) {
                deltaLat = 0.01;
            } else if (deltaLat > 180) {
                deltaLat = 180;
            }

            if (deltaLng < 0.01) {
                deltaLng = 0.01;
            } else if (deltaLng > 360) {
                deltaLng = 360;
            }

            bounds = new LatLngBounds(
                    new LatLng(center.latitude - deltaLat / 2, center.longitude - deltaLng / 2),
                    new LatLng(center.latitude + deltaLat / 2, center.longitude + deltaLng / 2)
            );

            // Update camera
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                mMap.animateCamera(cu);
            } catch (IllegalStateException e) { // happen when map view not create yet
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 400, 400, 0);
                mMap.moveCamera(cu);
            }
        }
    }

    /**
     * Adds the numbered pin for step. The label is step + 1, so the first pin reads 1, while the
     * title keeps the zero-based step that the info window uses as a list index.
     */
    private Marker drawHistoryPin(int step, HistoryGps history) {
        Marker historyMarker = mMap.addMarker(new MarkerOptions().
                position(new LatLng(history.getHistoryLat(), history.getHistoryLon())).
                icon(generateBitmapWithNumber(step + 1, history.isGps())).anchor(0.5f, 0.5f));
        historyMarker.setTitle(PREFIX_HISTORY + step);

        // remember position for camera bounds
        listAllHistoryMarkerOnMap.add(historyMarker.getPosition());

        return historyMarker;
    }

    /**
     * GPS points use the otherpin image with the pinGps colour; other points use otherpin1 with
     * pinLbs.
     */
    private BitmapDescriptor generateBitmapWithNumber(int position, boolean isGps) {
        BitmapDescriptor circleBmp;
        if(isGps) {
            Bitmap bm = drawTextToBitmap(this, R.drawable.otherpin, R.color.pinGps, "" + position);
            circleBmp = BitmapDescriptorFactory.fromBitmap(bm);
        } else {
            Bitmap bm = drawTextToBitmap(this, R.drawable.otherpin1, R.color.pinLbs, "" + position);
            circleBmp = BitmapDescriptorFactory.fromBitmap(bm);
        }
        return circleBmp;
    }

    /**
     * Decodes the pin image, copies it to a mutable bitmap, and draws gText in bold with a white
     * shadow. Sizes and offsets scale with screen density, so a pin looks the same on different
     * screens.
     */
    private Bitmap drawTextToBitmap(Context gContext,
                                    int gResId,
                                    int colorId,
                                    String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

        android.graphics.Bitmap.Config bitmapConfig =
                bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(colorId));
        paint.setFakeBoldText(true);
        // text size in pixels
        float testTextSize = 10 * scale;
        paint.setTextSize(testTextSize);

        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);

        // The text shrinks only when it is wider than 10 * density pixels, and then it is scaled
        // to about that width. Example at density 2: the limit is 20 px, and text 25 px wide at
        // size 20 gives a new size of 400 / 25 = 16.
        float desiredTextSize = testTextSize * 10 * scale / bounds.width();
        if(desiredTextSize < testTextSize) {
            paint.setTextSize(desiredTextSize);
            paint.getTextBounds(gText, 0, gText.length(), bounds);
        }

        // draw text to the Canvas center
        int x = (int) (7 * scale - bounds.width() / 2);
        // One-character labels start at a fixed 5 * density. Longer labels are centred on 7 *
        // density, and the baseline sits half the text height below 8 * density.
        if(gText.length() == 1) {
            x = (int) (5 * scale);
        }
        int y = (int) (8 * scale + bounds.height() / 2);

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    private void setTextSizeForWidth(Paint paint, float desiredWidth,
                                     String text) {

        // Pick a reasonably large value for the test. Larger values produce
        // more accurate results, but may cause problems with hardware
        // acceleration.
        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Calculate the desired size as a proportion of our testTextSize.
        float desiredTextSize = testTextSize * desiredWidth / bounds.width();

        // Set the paint for that size.
        paint.setTextSize(desiredTextSize);
    }

    /**
     * Switches the UI to the location tab, restarts the 30-second poll and redraws live positions
     * with the camera refit, which replaces any history drawing on the map.
     */
    public void onDeviceLocationTabClick(View view) {
        // change tab UI
        tabDeviceLocation.setCompoundDrawablesWithIntrinsicBounds (null, getResources().getDrawable(R.drawable.icon_map_h), null, null);
        tabDeviceLocation.setTextColor(getResources().getColor(R.color.mk_tab_active));
        layoutDeviceLocation.setVisibility(View.VISIBLE);

        tabLocationHistory.setCompoundDrawablesWithIntrinsicBounds (null, getResources().getDrawable(R.drawable.icon_history), null, null);
        tabLocationHistory.setTextColor(getResources().getColor(R.color.mk_tab_inactive));
        layoutHistoryLocation.setVisibility(View.GONE);

        tabStage = 0;
        startUpdateInterval();
        refreshMapView(true, true);
    }

    /**
     * Switching to history changes the UI and stops the poll. The map keeps the live drawing until
     * a history search redraws it.
     */
    public void onHistoryLocationTabClick(View view) {
        // change tab UI
        tabDeviceLocation.setCompoundDrawablesWithIntrinsicBounds (null, getResources().getDrawable(R.drawable.icon_map), null, null);
        tabDeviceLocation.setTextColor(getResources().getColor(R.color.mk_tab_inactive));
        layoutDeviceLocation.setVisibility(View.GONE);

        tabLocationHistory.setCompoundDrawablesWithIntrinsicBounds (null, getResources().getDrawable(R.drawable.icon_history_h), null, null);
        tabLocationHistory.setTextColor(getResources().getColor(R.color.mk_tab_active));
        layoutHistoryLocation.setVisibility(View.VISIBLE);

        tabStage = 1;

        updateIntervalHandler.removeCallbacks(intervalRunnable);
    }

    /**
     * Picker over the application's positions, with a final All devices row when there is more
     * than one device. OK applies the choice. For a single device it also sets the history device
     * and fetches its notifications. It then refreshes the action buttons and, on the location
     * tab, redraws, shows the banner, closes the drawers and restarts polling.
     */
    public void onSelectDeviceClick(View view) {
        if(mkidApplication.listDeviceGps == null || mkidApplication.listDeviceGps.isEmpty()) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.map_device_not_found));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_number_picker, null);
            final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);

            // Example: with 3 devices the values run from 0 to 3 and 3 means all devices. With 1
            // device the only value is 0 and there is no All row.
            int allDevice = mkidApplication.listDeviceGps.size() > 1 ? 1 : 0;
            numberPicker.setFocusable(false);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(mkidApplication.listDeviceGps.size() - 1 + allDevice);

            String displayValue[] = new String[mkidApplication.listDeviceGps.size() + allDevice];
            for(int i = 0; i < mkidApplication.listDeviceGps.size(); i++) {
                DeviceGps deviceGps = mkidApplication.listDeviceGps.get(i);
                DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(this, deviceGps.getImei());
                if(deviceInfo != null) {
                    displayValue[i] = deviceInfo.getDeviceName();
                } else {
                    displayValue[i] = deviceGps.getDeviceName();
                }
            }

            if(allDevice == 1) {
                displayValue[mkidApplication.listDeviceGps.size()] = getResources().getString(R.string.ALL_DEVICE);
            }

            numberPicker.setDisplayedValues(displayValue);

            numberPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int i) {
                    if(i >= mkidApplication.listDeviceGps.size()) {
                        return getResources().getString(R.string.ALL_DEVICE);
                    } else {
                        return mkidApplication.listDeviceGps.get(i).getDeviceName();
                    }
                }
            });
            numberPicker.setValue(selectDeviceIndex);

            builder.setTitle(R.string.map_device_hint)
                    .setView(dialogView)
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // set text to UI
                            final int position = numberPicker.getValue();

                            selectDeviceIndex = position;

                            // A position equal to the list size is the All devices row.
                            // deviceLocationGps becomes null, so drawing and polling cover every
                            // device and the empty IMEI is stored as the selection.
                            if(position >= mkidApplication.listDeviceGps.size()) {
                                selectDeviceImei = "";
                                txtDevice.setText(getResources().getString(R.string.ALL_DEVICE));
                                mkidPreference.storeLastSelectDeviceImei("");
                                deviceLocationGps = null;
                            } else {
                                DeviceGps deviceGps = mkidApplication.listDeviceGps.get(position);
                                selectDeviceImei = deviceGps.getImei();
                                txtDevice.setText(deviceGps.getDeviceName());
                                txtHistoryDevice.setText(deviceGps.getDeviceName());
                                DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(MapsActivity.this, selectDeviceImei);
                                if(deviceInfo != null) {
                                    txtDevice.setText(deviceInfo.getDeviceName());
                                    txtHistoryDevice.setText(deviceInfo.getDeviceName());
                                }

                                mkidPreference.storeLastSelectDeviceImei(selectDeviceImei);

                                // Picking one device also moves the history tab to it, so both
                                // tabs refer to the same device.
                                deviceLocationGps = deviceGps;
                                deviceHistoryGps = deviceGps;
                                selectDeviceHistoryImei = selectDeviceImei;
                                selectDeviceHistoryIndex = position;
                                apiLoadDeviceNotificationHistory(selectDeviceImei, 0);
                            }

                            updateCheckProtocol3();

                            if (tabStage == 0) { // find only
                                refreshMapView(true, true);
                                showBannerDetail();
                                closeAllDrawer();

                                startUpdateInterval();
                            }
                        }
                    });

            Dialog d = builder.create();
            d.show();
        }
    }

    /**
     * Opens the safe-zone editor for the selected device, passing its IMEI as EXTRA_IMEI. It does
     * nothing in all-devices mode.
     */
    public void onEditSafeZoneClick(View view) {
        if(deviceLocationGps != null) {
            Intent intent = new Intent(this, SafeZoneActivity.class);
            intent.putExtra("EXTRA_IMEI", deviceLocationGps.getImei());
            startActivity(intent);
        }
    }

    /**
     * Opens the SMS template chooser when a device is selected and its database record is found.
     */
    public void onShowSmsClick(View view) {
        if(deviceLocationGps != null) {
            DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(this, deviceLocationGps.getImei());
            if(deviceInfo != null) {
                Dialog d = showSelectMessageAlertDialog(deviceInfo);
                d.show();
            }
        }
    }

    /**
     * Opens the dialer for the selected device when its database record is found.
     */
    public void onCallPhoneClick(View view) {
        if(deviceLocationGps != null) {
            DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(this, deviceLocationGps.getImei());
            if (deviceInfo != null) {
                openPhoneCall(deviceInfo);
            }
        }
    }

    /**
     * Collapsing shows the up arrow and hides the control row; expanding shows the down arrow and
     * the row.
     */
    public void onShowHideControlClick(View view) {
        if(isShowControl) {
            btnShowHide.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_list_up), null, null);
            isShowControl = false;

            viewButtonControl.setVisibility(View.GONE);

        } else {
            btnShowHide.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_list_down), null, null);
            isShowControl = true;

            viewButtonControl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Devices at or above MKID_PACKAGE_VERSION get the SOS request through the server with type
     * SOS. Older devices get a dialog of SMS templates to send from the phone.
     */
    public void onShowSosClick(View view) {
        if(deviceLocationGps != null) {
            DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(this, deviceLocationGps.getImei());
            if (deviceInfo != null) {

                if(deviceInfo.getMkidVersion() >= MkidConstant.MKID_PACKAGE_VERSION) { // protocol 3
                    apiSendSmsViTriSos(deviceInfo, "SOS");
                } else {
                    Dialog d = showSelectMessageSOSAlertDialog(deviceInfo);
                    d.show();
                }

            }
        }
    }

    /**
     * Same split for the position request: the server path with type Position, or an SMS draft
     * with the fixed text VITRI to the device's number.
     */
    public void onShowMkidPositionClick(View view) {
        if(deviceLocationGps != null) {
            DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(this, deviceLocationGps.getImei());
            if (deviceInfo != null) {

                if(deviceInfo.getMkidVersion() >= MkidConstant.MKID_PACKAGE_VERSION) { // protocol 3
                    apiSendSmsViTriSos(deviceInfo, "Position");
                } else {
                    String sms = "VITRI";
                    openPhoneSms(deviceInfo, sms);
                }
            }
        }
    }

    /**
     * Flips tracking between ON and OFF, saves it, re-arms the one-time GPS hint and updates the
     * icon. On the location tab it then refetches with the new LBS value, for the selected device
     * or for all devices.
     */
    public void onShowTrackingLbsClick(View view) {
        isShowGetLastByGps = false;
        if(lastTrackingLbs.equals(MkidConstant.MAP_TRACING_LBS_ON)) {
            lastTrackingLbs = MkidConstant.MAP_TRACING_LBS_OFF;
        } else {
            lastTrackingLbs = MkidConstant.MAP_TRACING_LBS_ON;
        }

        mkidPreference.storeLastTrackingLbs(lastTrackingLbs);

        updateTrackingLbsUI();

        if (tabStage == 0) { // find only
            if(deviceLocationGps != null) {
                apiLoadOneDeviceGps();
            } else {
                apiLoadMapDeviceGps();
            }
        }
    }

    /**
     * Recentres the map on the phone's location at the current zoom. It first tries the last known
     * fix from the best enabled provider, then the map's own location layer, and shows an alert
     * when neither has a fix. Any exception, including a missing permission, is only logged.
     */
    public void onShowMyLocationClick(View view) {
        try {
            if(mMap != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if(permission != PackageManager.PERMISSION_GRANTED) {
                        permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                        if(permission != PackageManager.PERMISSION_GRANTED) {
                            // no location permission; a failure below is caught
                        }
                    }
                }

                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                String bestProvider = locationManager.getBestProvider(criteria, true);
                // With every provider off there is none, and the map's own location is tried next.
                Location location = bestProvider == null ? null : locationManager.getLastKnownLocation(bestProvider);
                if(location == null) {
                    location = mMap.getMyLocation();
                }
                if(location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

                    // Create a CameraPosition

                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.zoom(mMap.getCameraPosition().zoom);
                    builder.target(latLng);
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                } else {
                    mkidApplication.showErrorAlert(this, getResources().getString(R.string.INFORMATION), getResources().getString(R.string.not_detect_current_location));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row 0 is a free-text entry that opens an empty SMS draft, and row n sends template n - 1.
     * Example: with 2 templates the rows are free text, template 0 and template 1.
     */
    private Dialog showSelectMessageAlertDialog(final DeviceInfo deviceInfo) {
        Locale locale = getResources().getConfiguration().locale;
        String listItemString[] = new String[listSyntaxSms.size() + 1];
        listItemString[0] = getResources().getString(R.string.sms_soan);
        int count = 0;
        for(SyntaxSms syntaxSms : listSyntaxSms) {
            count++;
            listItemString[count] = syntaxSms.getDescript(locale);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setAdapter(new ArrayAdapter<String>(this, R.layout.list_sms_item, listItemString), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String sms;
                    if(which == 0) {
                        sms = "";
                    } else {
                        sms = listSyntaxSms.get(which - 1).getSyntax();
                    }

                    openPhoneSms(deviceInfo, sms);
                }
            })
            .setNegativeButton(getResources().getString(R.string.CANCEL), null);

        return builder.create();
    }

    /**
     * Keeps templates whose syntax contains VTRACK but not IMEI, and the rows map one to one onto
     * that filtered list. With no match the list is empty and only Cancel is offered.
     */
    private Dialog showSelectMessageSOSAlertDialog(final DeviceInfo deviceInfo) {

        final List<SyntaxSms> listSosSms = new ArrayList<SyntaxSms>();

        for(SyntaxSms syntaxSms : listSyntaxSms) {

            if(syntaxSms.getSyntax().contains("VTRACK") && !syntaxSms.getSyntax().contains("IMEI")) {
                listSosSms.add(syntaxSms);
            }
        }

        Locale locale = getResources().getConfiguration().locale;
        String listItemString[] = new String[listSosSms.size()];

        int count = 0;
        for(SyntaxSms syntaxSms : listSosSms) {
            listItemString[count] = syntaxSms.getDescript(locale);
            count++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setAdapter(new ArrayAdapter<String>(this, R.layout.list_sms_item, listItemString), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String sms = listSosSms.get(which).getSyntax();

                        openPhoneSms(deviceInfo, sms);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.CANCEL), null);

        return builder.create();
    }

    /**
     * Opens a messaging app with the device's phone number and the text filled in; the user still
     * sends the message. A phone without telephony gets an alert instead.
     */
    private void openPhoneSms(DeviceInfo deviceInfo, String sms) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.INFORMATION), getResources().getString(R.string.sms_no_support));
        } else {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("sms:" + deviceInfo.getDevicePhone()));
            smsIntent.putExtra("address", deviceInfo.getDevicePhone());
            smsIntent.putExtra("sms_body", sms);

            smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(smsIntent);
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
     * number is URI-encoded so characters such as # are kept.
     */
    private void openPhoneCall(DeviceInfo deviceInfo) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.INFORMATION), getResources().getString(R.string.call_no_support));
        } else {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + Uri.encode(deviceInfo.getDevicePhone())));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        }
    }

    /**
     * History device picker with no All devices row. OK sets both the history and the location
     * selections to the same index and IMEI, stores the IMEI and fetches that device's
     * notifications. It does not redraw the map or restart polling.
     */
    public void onSelectDeviceHistoryClick(View view) {
        if(mkidApplication.listDeviceGps == null || mkidApplication.listDeviceGps.isEmpty()) {
            mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.map_device_not_found));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = this.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_number_picker, null);
            final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);

            numberPicker.setFocusable(false);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(mkidApplication.listDeviceGps.size() - 1);

            String displayValue[] = new String[mkidApplication.listDeviceGps.size()];
            for(int i = 0; i < mkidApplication.listDeviceGps.size(); i++) {
                DeviceGps deviceGps = mkidApplication.listDeviceGps.get(i);
                DeviceInfo deviceInfo = mkidApplication.findDeviceInfoFromImei(this, deviceGps.getImei());
                if(deviceInfo != null) {
                    displayValue[i] = deviceInfo.getDeviceName();
                } else {
                    displayValue[i] = deviceGps.getDeviceName();
                }
            }

            numberPicker.setDisplayedValues(displayValue);

            numberPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int i) {
                    return mkidApplication.listDeviceGps.get(i).getDeviceName();
                }
            });

            numberPicker.setValue(selectDeviceHistoryIndex);

            builder.setTitle(R.string.map_device_hint)
                    .setView(dialogView)
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // set text to UI
                            final int position = numberPicker.getValue();
                            DeviceGps deviceGps = mkidApplication.listDeviceGps.get(position);

                            selectDeviceHistoryIndex = position;
                            selectDeviceHistoryImei = deviceGps.getImei();

                            selectDeviceIndex = position;
                            selectDeviceImei = deviceGps.getImei();

                            txtHistoryDevice.setText(deviceGps.getDeviceName());
                            txtDevice.setText(deviceGps.getDeviceName());

                            mkidPreference.storeLastSelectDeviceImei(selectDeviceImei);

                            deviceHistoryGps = deviceGps;
                            deviceLocationGps = deviceGps;
                            apiLoadDeviceNotificationHistory(selectDeviceImei, 0);
                        }
                    });

            // create and show the alert dialog
            Dialog d = builder.create();
            d.show();

        }
    }

    /**
     * Time picker for the start of the history window. The captured calendar holds the time when
     * the dialog opened, and onTimeChanged compares each scroll against it.
     */
    public void onSelectFromFromClick(View view) {
        calendar = Calendar.getInstance();

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                hourFrom = hourOfDay;
                minuteFrom = minute;

                txtTimeFrom.setText((hourFrom < 10 ? "0" + hourFrom : hourFrom) + ":" + (minuteFrom < 10 ? "0" + minuteFrom : minuteFrom));
            }
        }, hourFrom, minuteFrom, true) {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                super.onTimeChanged(view, hourOfDay, minute);
                try {
                    int tempYear = calendar.get(Calendar.YEAR);
                    int tempMonth = calendar.get(Calendar.MONTH);
                    int tempDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int tempHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int tempMinute = calendar.get(Calendar.MINUTE);

                    // Each date part is compared on its own, so this holds when year, month and
                    // day are each at least today's. A picked time at or after the opening time is
                    // then pulled back to it. Example: opened at 14:20 with today's date,
                    // scrolling to 15:00 snaps back to 14:20.
                    if(year >= tempYear && month >= tempMonth && day >= tempDay && hourOfDay * 60 + minute >= tempHour * 60 + tempMinute) {
                        updateTime(tempHour, tempMinute);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        timePickerDialog.show();
    }

    /**
     * Same time limit for the end of the window; the chosen value goes to hourTo and minuteTo.
     */
    public void onSelectFromToClick(View view) {
        calendar = Calendar.getInstance();

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                hourTo = hourOfDay;
                minuteTo = minute;

                txtTimeTo.setText((hourTo < 10 ? "0" + hourTo : hourTo) + ":" + (minuteTo < 10 ? "0" + minuteTo : minuteTo));
            }
        }, hourTo, minuteTo, true) {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                super.onTimeChanged(view, hourOfDay, minute);
                try {

                    int tempYear = calendar.get(Calendar.YEAR);
                    int tempMonth = calendar.get(Calendar.MONTH);
                    int tempDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int tempHour = calendar.get(Calendar.HOUR_OF_DAY);
                    int tempMinute = calendar.get(Calendar.MINUTE);

                    if(year >= tempYear && month >= tempMonth && day >= tempDay && hourOfDay * 60 + minute >= tempHour * 60 + tempMinute) {
                        updateTime(tempHour, tempMinute);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        timePickerDialog.show();
    }

    /**
     * Date picker capped at the current time by setMaxDate. After a date is set, both bounds of
     * the time window are checked against the current time.
     */
    public void onSelectHistoryDayClick(View view) {
        calendar = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                MapsActivity.this.year = year;
                MapsActivity.this.month = month;
                MapsActivity.this.day = day;

                txtHistoryDay.setText((MapsActivity.this.day < 10 ? "0" + MapsActivity.this.day : MapsActivity.this.day) + "-" + ((MapsActivity.this.month+1) < 10 ? "0" + (MapsActivity.this.month+1) : (MapsActivity.this.month+1) )+ "-" + MapsActivity.this.year);

                int tempYear = calendar.get(Calendar.YEAR);
                int tempMonth = calendar.get(Calendar.MONTH);
                int tempDay = calendar.get(Calendar.DAY_OF_MONTH);
                int tempHour = calendar.get(Calendar.HOUR_OF_DAY);
                int tempMinute = calendar.get(Calendar.MINUTE);

                // If the new date counts as today or later, each bound at or after the current
                // time is moved back to it. Example: at 10:15 today, a window of 09:00 to 23:59
                // becomes 09:00 to 10:15.
                if(MapsActivity.this.year >= tempYear && MapsActivity.this.month >= tempMonth && MapsActivity.this.day >= tempDay && MapsActivity.this.hourTo * 60 + MapsActivity.this.minuteTo >= tempHour * 60 + tempMinute) {
                    hourTo = tempHour;
                    minuteTo = tempMinute;
                    txtTimeTo.setText((hourTo < 10 ? "0" + hourTo : hourTo) + ":" + (minuteTo < 10 ? "0" + minuteTo : minuteTo));
                }

                if(MapsActivity.this.year >= tempYear && MapsActivity.this.month >= tempMonth && MapsActivity.this.day >= tempDay && MapsActivity.this.hourFrom * 60 + MapsActivity.this.minuteFrom >= tempHour * 60 + tempMinute) {
                    hourFrom = tempHour;
                    minuteFrom = tempMinute;
                    txtTimeFrom.setText((hourFrom < 10 ? "0" + hourFrom : hourFrom) + ":" + (minuteFrom < 10 ? "0" + minuteFrom : minuteFrom));
                }
            }
        }, year, month, day) {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                super.onDateChanged(view, year, month, day);
                // setTitle here is the dialog's own method, so each date change puts back the
                // fixed title.
                setTitle(R.string.map_day);
            }
        };

        datePickerDialog.setTitle(R.string.map_day);
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
    }

    /**
     * Only stores the flag. It takes effect the next time refreshHistoryPin runs, after a search.
     */
    public void onPlayBackSwitchClick(View view) {
        playBack = switchPlayBack.isChecked();
        mkidPreference.savePlayBackAction(playBack);

        if(tabStage == 1) {
        }
    }

    /**
     * On the location tab the map is redrawn at once, so safe zones appear or disappear. On the
     * history tab the new value applies to the next search result.
     */
    public void onSafezoneSwitchClick(View view) {
        showSafeZone = switchSafeZone.isChecked();
        mkidPreference.saveSafeZoneAction(showSafeZone);

        if(tabStage == 0) {  // find only
            refreshMapView(true, true);
            closeAllDrawer();
        }
    }

    /**
     * In all-devices mode it refetches every position and asks for notification page
     * currentHistoryPage. With a device selected, only that device's position is refetched.
     */
    public void onRefreshClick(View view) {
        if (deviceLocationGps == null) {
            apiLoadMapDeviceGps();
            apiLoadDeviceNotificationHistory(selectDeviceImei, currentHistoryPage);
        } else {
            apiLoadOneDeviceGps();
        }

        closeAllDrawer();
    }

    /**
     * Asks the server to send a command of the given type, SOS or Position, to the device. A
     * loading indicator stays up until either callback hides it. Success shows a confirmation, and
     * a non-success status shows the error code.
     */
    private void apiSendSmsViTriSos(DeviceInfo deviceInfo, String type) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);
        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("imei", deviceInfo.getDeviceImei());
        params.put("type", type);

        mkidApplication.showLoading(this);
        client.post(ApiDefine.API_SMS_VITRI_SOS, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                try {
                    mkidApplication.hideLoading();
                    boolean status = response.getInt("status") == ApiDefine.SUCCESS;
                    if (status) {
                        try {
                            mkidApplication.showMessageAlert(MapsActivity.this, getResources().getString(R.string.SEND_REQUEST_SUCCESS));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(MapsActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.hideLoading();
                mkidApplication.showErrorNetworkAlert(MapsActivity.this);
            }
        });
    }

    /**
     * Checks the time window, then requests the history of selectDeviceHistoryImei. The day and
     * times are sent as the text shown in the views. The playback switch is disabled until the
     * reply arrives, so playBack cannot change mid-request. A result with data replaces
     * deviceHistory and is drawn by refreshHistoryPin.
     */
    public void onSearchHistoryClick(View view) {
        // A start later than the end is rejected; equal times are allowed. Example: 10:30 to 10:15
        // fails, while 10:15 to 10:15 passes.
        if(hourFrom > hourTo || (hourFrom == hourTo && minuteFrom > minuteTo)) {
            mkidApplication.showErrorAlert(MapsActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.map_history_wrong_time));
        } else {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(36000);
            client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());

            RequestParams params = new RequestParams();
            params.put("deviceID", selectDeviceHistoryImei);
            params.put("date", txtHistoryDay.getText().toString());
            params.put("timeFrom", txtTimeFrom.getText().toString().trim());
            params.put("timeTo", txtTimeTo.getText().toString().trim());
            params.put("LBS", lastTrackingLbs);

            switchPlayBack.setEnabled(false);
            mkidApplication.showLoading(this);
            client.post(ApiDefine.API_LIST_HISTORY, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    mkidApplication.hideLoading();
                    // The switch is enabled again in both callbacks, so a failed request does not
                    // leave it locked.
                    switchPlayBack.setEnabled(true);
                    Log.i("Response", response.toString());
                    try {
                        boolean status = response.getInt("status") == ApiDefine.SUCCESS;
                        if (status) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                deviceHistory = new DeviceHistory();
                                deviceHistory.parseResponse(data);
                                if(deviceHistory.isFoundData()) {
                                    refreshHistoryPin();
                                } else {
                                    mkidApplication.showErrorAlert(MapsActivity.this, getResources().getString(R.string.INFORMATION), getResources().getString(R.string.DATA_NOT_FOUND));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            int errorCode = response.getInt("errorCode");
                            mkidApplication.showErrorCodeAlert(MapsActivity.this, errorCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    mkidApplication.hideLoading();
                    switchPlayBack.setEnabled(true);
                    mkidApplication.showErrorNetworkAlert(MapsActivity.this);
                }
            });
        }
    }

    /**
     * Fetches the latest position of every device with the current LBS setting. A found list is
     * saved to preferences, where setUpMap reads it on the next start, and is passed to
     * buildMapData as network data.
     */
    protected void apiLoadMapDeviceGps() {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);
        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("LBS", lastTrackingLbs);

        client.post(ApiDefine.API_MAP_ALL_DEVICE, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                try {
                    boolean status = response.getInt("status") == ApiDefine.SUCCESS;
                    if (status) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            boolean foundData = JsonUtil.getBoolean(data, "foundData");
                            if(foundData) {
                                JSONArray arr = JsonUtil.getJSONArray(data, "positionDataList");
                                // Saved before building, so the cache holds the raw array even if
                                // parsing fails below.
                                mkidPreference.saveAllDeviceGps(arr);

                                buildMapData(arr, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(MapsActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.showErrorNetworkAlert(MapsActivity.this);
            }
        });
    }

    /**
     * Fetches only the selected device's position. It reads deviceLocationGps's IMEI, and all
     * three callers check deviceLocationGps for null before calling.
     */
    protected void apiLoadOneDeviceGps() {

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(36000);
        client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());

        RequestParams params = new RequestParams();
        params.put("imei", deviceLocationGps.getImei());
        params.put("LBS", lastTrackingLbs);

        client.post(ApiDefine.API_MAP_DEVICE, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.i("Response", response.toString());
                try {
                    boolean status = response.getInt("status") == ApiDefine.SUCCESS;
                    if (status) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            updateDeviceGps(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(MapsActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mkidApplication.showErrorNetworkAlert(MapsActivity.this);
            }
        });
    }

    /**
     * Parses the reply and applies it only when it still matches the selected device, so a reply
     * that arrives after the user switched devices is dropped. The application's copy is updated
     * through updateDeviceGpsFromImei, whose return value becomes the selection, and then the
     * banner and map are refreshed.
     */
    private void updateDeviceGps(JSONObject data) {
        DeviceGps tempDeviceGps = new DeviceGps();
        tempDeviceGps.parseResponse(data);

        if(deviceLocationGps != null && tempDeviceGps.getImei().equals(deviceLocationGps.getImei())) {
            deviceLocationGps = mkidApplication.updateDeviceGpsFromImei(this, deviceLocationGps.getImei(), data);

            showBannerDetail();
            refreshMapView(true, true);
        }
    }

    /**
     * Replaces mkidApplication.listDeviceGps with a fresh parse of arr and re-links the selections
     * to it by IMEI. A selected IMEI missing from the new list sends the location tab back to all
     * devices and clears the history selection the same way. isLocal is true for the preferences
     * cache, which suppresses the banner. A parsing error aborts the rebuild and leaves the old
     * list in place.
     */
    private void buildMapData(JSONArray arr, boolean isLocal) {
        try {

            boolean isHaveOldDevice = false;
            boolean isHaveOldDeviceHistory = false;

            List<DeviceGps> listDeviceGpsTemp = new ArrayList<DeviceGps>();
            for(int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);

                DeviceGps deviceGps = new DeviceGps();

                deviceGps.parseResponse(obj);

                listDeviceGpsTemp.add(deviceGps);

                // For network data, the banner is shown only when a device was already selected
                // before this reply.
                if(deviceGps.getImei().equals(selectDeviceImei)) {
                    if(!isLocal && deviceLocationGps != null) {
                        showBannerDetail();
                    }

                    isHaveOldDevice = true;
                    deviceLocationGps = deviceGps;
                    // i is the position in the new list, which keeps the picker index in step with
                    // mkidApplication.listDeviceGps.
                    selectDeviceIndex = i;

                    deviceHistoryGps = deviceGps;
                    selectDeviceHistoryIndex = i;

                    // Finding the selected device restarts the 30-second poll on the location
                    // tab, which pushes the next poll back. The history tab keeps it stopped.
                    if(tabStage == 0) { // find only
                        startUpdateInterval();
                    }
                }

                updateCheckProtocol3();

                if(deviceGps.getImei().equals(selectDeviceHistoryImei)) {
                    isHaveOldDeviceHistory = true;
                    deviceHistoryGps = deviceGps;
                    selectDeviceHistoryIndex = i;
                }
            }

            // The new list is published only after the whole array has parsed, so the picker and
            // info windows never see a half-built list.
            mkidApplication.listDeviceGps = listDeviceGpsTemp;

            // The cleared choice is also stored, so the next visit opens in all-devices mode.
            if(!isHaveOldDevice) {
                selectDeviceImei = "";
                deviceLocationGps = null;
                selectDeviceIndex = 0;
                txtDevice.setText(getResources().getString(R.string.ALL_DEVICE));
                mkidPreference.storeLastSelectDeviceImei("");
            }

            // History keeps its selection only if its IMEI is in the new list; otherwise the
            // history IMEI becomes empty and the index goes back to 0.
            if(!isHaveOldDeviceHistory) {
                selectDeviceHistoryImei = "";
                deviceHistoryGps = null;
                selectDeviceHistoryIndex = 0;
            }

            if(tabStage == 0) { // find only
                refreshMapView(true, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Main-thread handler that runs the 30-second poll.
     */
    private Handler updateIntervalHandler = new Handler();
    /**
     * Each run fetches the selected device or every device, then schedules itself 30 seconds
     * later. The poll continues until onPause, onDestroy or the history tab removes it.
     */
    private Runnable intervalRunnable = new Runnable() {
        @Override
        public void run() {
            if(deviceLocationGps != null) {
                apiLoadOneDeviceGps();
            } else {
                apiLoadMapDeviceGps();
            }
            updateIntervalHandler.postDelayed(intervalRunnable, 30000);
        }
    };

    /**
     * Removes any pending run before posting, so repeated calls keep a single poll and the next
     * fetch comes 30 seconds after the latest call.
     */
    private void startUpdateInterval() {
        updateIntervalHandler.removeCallbacks(intervalRunnable);
        updateIntervalHandler.postDelayed(intervalRunnable, 30000);
    }

}
