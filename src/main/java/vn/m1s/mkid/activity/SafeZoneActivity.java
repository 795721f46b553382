/*
 * Shows one tracked device, chosen by the IMEI passed in the intent, on a Google map together with
 * its safe zones. The user can pick a zone to view, add or edit one by dragging its center and
 * resize markers, delete it, and set how zone alerts are sent. Device and zone data come from the
 * map endpoint through apiLoadMapDeviceGps and are cached in preferences. buildMapData turns that
 * data into deviceLocationGps and currentSafeZone, after which refreshMapView redraws the map and
 * displaySafeZone the form. The fields isEditSafeZone, currentSafeZone and selectSafeZoneIndex are
 * shared by all of these and decide whether one zone, all zones or an editable zone is shown; add,
 * update and delete calls end by reloading the map data, which replaces the local models.
 */
package vn.m1s.mkid.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.devsmart.StringUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.common.JsonUtil;
import vn.m1s.mkid.define.MkidConstant;
import vn.m1s.mkid.model.DeviceGps;
import vn.m1s.mkid.model.DeviceSafeZone;
import vn.m1s.mkid.model.SafeZone;

/**
 * Implements OnMapReadyCallback, but setUpMapIfNeeded takes the map straight from the fragment, so
 * onMapReady only repeats the same null-guarded setup.
 */
public class SafeZoneActivity extends BaseFragmentActivity implements OnMapReadyCallback {
	/**
	 * Every marker title starts with one of these prefixes, followed by the IMEI and, for zone and
	 * resize markers, "_" and the zone id; the info window adapter and the drag listener choose
	 * their branch by prefix and parse the rest.
	 */
	private static final String PREFIX_DEVICE = "Device_";
	private static final String PREFIX_SAFE_ZONE = "SafeZone_";
	private static final String PREFIX_DRAG_RESIZE = "DragResize_";
	/**
	 * Bounds in metres for a zone radius, while SafeZone keeps its radius in kilometres, so the
	 * code multiplies by 1000 before comparing; a resize drag that ends outside 500 to 5000 m is
	 * clamped to the nearer bound.
	 */
	private static final int ZONE_MIN = 500;// Unit is 'Met'
	private static final int ZONE_MAX = 5000;// Unit is 'Met'
	private ImageView imgDrag;
	private String deviceImei;
	private GoogleMap mMap;
	private TextView tabDeviceLocation;
	private TextView tabLocationHistory;
	private View btnSave;
	private View btnEdit;
	private View btnCancel;
	private View btnDelete;
	private TextView txtNotify;
	private RadioGroup radioGroup;
	/**
	 * Offset between the position the map reports for a marker at drag start and the point that
	 * marker stands for (the zone center, or the point one radius due east of it); each later drag
	 * position is shifted back by it so the circle follows the finger without a jump.
	 */
	private double latDelta;
	private double lngDelta;
	private EditText txtSafeZone;
	private CheckBox chkMon;
	private CheckBox chkTue;
	private CheckBox chkWed;
	private CheckBox chkThu;
	private CheckBox chkFri;
	private CheckBox chkSat;
	private CheckBox chkSun;
	private TextView txtTimeFrom;
	private TextView txtTimeTo;
	/**
	 * Start and end time of the form as hour and minute, filled from the zone's minute-of-day
	 * values in displaySafeZone or from the time pickers, and checked by onSafeZoneSaveClick.
	 */
	private int hourFrom;
	private int minuteFrom;
	private int hourTo;
	private int minuteTo;
	/**
	 * True while a new or existing zone is being edited; it switches refreshMapView to the
	 * draggable layout and gates saving, time picking and the zone picker.
	 */
	private boolean isEditSafeZone = false;
	private DeviceGps deviceLocationGps;
	/**
	 * Index into the device's zone list of the zone to show; a value equal to the list size means
	 * all zones, which is the start value whenever the device has zones.
	 */
	private int selectSafeZoneIndex;
	/**
	 * Zone shown or edited, null meaning all zones are shown; a zone being added has its add flag
	 * set and the id "New".
	 */
	private SafeZone currentSafeZone;
	/**
	 * Resize handle placed one radius due east of the zone center, drawn only in edit mode and
	 * reset to null on each redraw.
	 */
	private Marker dragMarker;
	private Switch switchSafeZone;
	/**
	 * When true, the next call of onNotificationSwitchClick only clears the flag, so a switch
	 * change made by code instead of the user neither opens the alert dialog nor sends a request.
	 */
	private boolean isUpdateNotification = true;
	/**
	 * Sent as the LBS parameter of the map request; restored from preferences in onCreate.
	 */
	private String lastTrackingLbs = MkidConstant.MAP_TRACING_LBS_ON;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safe_zone);
		lastTrackingLbs = mkidPreference.restoreLastTrackingLbs();
		// The IMEI picks which device of the loaded list this screen works on; deviceLocationGps
		// is first taken from the application's current data and later replaced by buildMapData.
		deviceImei = getIntent().getStringExtra("EXTRA_IMEI");
		deviceLocationGps = mkidApplication.findDeviceGpsFromImei(SafeZoneActivity.this, deviceImei);
		initBaseActivity();
		imgDrag = (ImageView) findViewById(R.id.imgDrag);
		switchSafeZone = (Switch) findViewById(R.id.switchView);
		switchSafeZone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onNotificationSwitchClick(switchSafeZone);
			}
		});
		tabDeviceLocation = (TextView) findViewById(R.id.tabDeviceLocation);
		tabLocationHistory = (TextView) findViewById(R.id.tabLocationHistory);
		txtSafeZone = (EditText) findViewById(R.id.txtSafeZone);
		txtSafeZone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		txtSafeZone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		// Save is greyed and made unclickable whenever the name field is empty. setText in
		// displaySafeZone also fires this watcher, so btnSave has to be found before
		// loadDefaultData runs, as it is below.
		txtSafeZone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().equals("")) {
					btnSave.setBackgroundResource(R.drawable.state_button_gray);
					btnSave.setClickable(false);
				} else {
					btnSave.setBackgroundResource(R.drawable.state_button_blue);
					btnSave.setClickable(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		txtTimeFrom = (TextView) findViewById(R.id.txtTimeFrom);
		txtTimeTo = (TextView) findViewById(R.id.txtTimeTo);
		chkMon = (CheckBox) findViewById(R.id.chkMon);
		chkTue = (CheckBox) findViewById(R.id.chkTue);
		chkWed = (CheckBox) findViewById(R.id.chkWed);
		chkThu = (CheckBox) findViewById(R.id.chkThu);
		chkFri = (CheckBox) findViewById(R.id.chkFri);
		chkSat = (CheckBox) findViewById(R.id.chkSat);
		chkSun = (CheckBox) findViewById(R.id.chkSun);
		btnCancel = findViewById(R.id.btnCancel);
		btnEdit = findViewById(R.id.btnEdit);
		btnSave = findViewById(R.id.btnSave);
		btnDelete = findViewById(R.id.btnDelete);
		txtNotify = (TextView) findViewById(R.id.txtNotify);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// The radio group is hidden when Google Play services is not available on the device.
		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (isAvailable != ConnectionResult.SUCCESS) {
			radioGroup.setVisibility(View.GONE);
		}
		// loadDefaultData already reaches refreshMapView, but mMap is still null here, so nothing
		// is drawn yet; the cached positions are drawn by setUpMapIfNeeded through setUpMap, and
		// apiLoadMapDeviceGps redraws later with fresh server data.
		loadDefaultData();
		onRightPanelClick(null);
		apiLoadMapDeviceGps();
		setUpMapIfNeeded();
	}

	/**
	 * Starts in view mode with no current zone. With zones present the index is set to the list
	 * size, so onSafeZoneTabClick finds no zone at that index and all zones are shown; three zones
	 * give index 3, the all-zones entry.
	 */
	private void loadDefaultData() {
		currentSafeZone = null;
		selectSafeZoneIndex = 0;
		if (deviceLocationGps != null) {
			if (deviceLocationGps.getDeviceSafeZone() != null && deviceLocationGps.getDeviceSafeZone().getListSafeZone() != null
					&& !deviceLocationGps.getDeviceSafeZone().getListSafeZone().isEmpty()) {
				selectSafeZoneIndex = deviceLocationGps.getDeviceSafeZone().getListSafeZone().size();
			}
			// The notification switch is on when any one of the SMS, email or app alerts is
			// enabled.
			boolean isNotify = deviceLocationGps.getDeviceSafeZone().isNotifySMS() || deviceLocationGps.getDeviceSafeZone().isNotifyEmail()
					|| deviceLocationGps.getDeviceSafeZone().isNotifyApp();
			// Set only when setChecked changes the state, as only then the listener runs; this sync
			// from device state is not a user toggle.
			isUpdateNotification = switchSafeZone.isChecked() != isNotify;
			switchSafeZone.setChecked(isNotify);
			onSafeZoneTabClick(tabDeviceLocation);
		}
	}

	/**
	 * Fills the form from currentSafeZone and sets which buttons show. Times are minutes of the
	 * day, split into hour and minute and padded to two digits: 1435 gives 23:55 and 65 gives
	 * 01:05. In edit mode Cancel and Save show and the day boxes can be changed; otherwise Edit
	 * and Delete show only when a single zone is selected. With no current zone the hour and
	 * minute fields keep their earlier values.
	 */
	private void displaySafeZone() {
		// The all-zones label stays only when no zone is current; otherwise the zone's name
		// replaces it just below.
		txtSafeZone.setText(getResources().getString(R.string.ALL_SAFE_ZONE));
		if (currentSafeZone != null) {
			txtSafeZone.setText(currentSafeZone.getZoneName());
			chkMon.setChecked(currentSafeZone.isMon());
			chkTue.setChecked(currentSafeZone.isTue());
			chkWed.setChecked(currentSafeZone.isWed());
			chkThu.setChecked(currentSafeZone.isThu());
			chkFri.setChecked(currentSafeZone.isFri());
			chkSat.setChecked(currentSafeZone.isSat());
			chkSun.setChecked(currentSafeZone.isSun());
			hourFrom = currentSafeZone.getStartTime() / 60;
			minuteFrom = currentSafeZone.getStartTime() % 60;
			hourTo = currentSafeZone.getEndTime() / 60;
			minuteTo = currentSafeZone.getEndTime() % 60;
			txtTimeFrom.setText((hourFrom < 10 ? "0" + hourFrom : hourFrom) + ":" + (minuteFrom < 10 ? "0" + minuteFrom : minuteFrom));
			txtTimeTo.setText((hourTo < 10 ? "0" + hourTo : hourTo) + ":" + (minuteTo < 10 ? "0" + minuteTo : minuteTo));
		}
		if (isEditSafeZone && currentSafeZone != null) {
			// Update button status
			btnCancel.setVisibility(View.VISIBLE);
			btnSave.setVisibility(View.VISIBLE);
			// Save's state follows the stored name here, while the text watcher follows the field
			// as the user types.
			if (currentSafeZone.getZoneName() == null || currentSafeZone.getZoneName().equals("")) {
				btnSave.setBackgroundResource(R.drawable.state_button_gray);
				btnSave.setClickable(false);
			} else {
				btnSave.setBackgroundResource(R.drawable.state_button_blue);
				btnSave.setClickable(true);
			}
			btnEdit.setVisibility(View.GONE);
			btnDelete.setVisibility(View.GONE);
			// Update checkbox status
			chkMon.setEnabled(true);
			chkTue.setEnabled(true);
			chkWed.setEnabled(true);
			chkThu.setEnabled(true);
			chkFri.setEnabled(true);
			chkSat.setEnabled(true);
			chkSun.setEnabled(true);
		} else {
			// Update button status
			btnCancel.setVisibility(View.GONE);
			btnSave.setVisibility(View.GONE);
			if (currentSafeZone != null) {
				btnEdit.setVisibility(View.VISIBLE);
				btnDelete.setVisibility(View.VISIBLE);
			} else {
				btnEdit.setVisibility(View.GONE);
				btnDelete.setVisibility(View.GONE);
			}
			// Update checkbox status
			chkMon.setEnabled(false);
			chkTue.setEnabled(false);
			chkWed.setEnabled(false);
			chkThu.setEnabled(false);
			chkFri.setEnabled(false);
			chkSat.setEnabled(false);
			chkSun.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Retries the map setup in case the fragment had no map when the screen was created.
		setUpMapIfNeeded();
	}

	public void onMapTypeStandardClick(View view) {
		if (mMap != null) {
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	public void onMapTypeSatelliteClick(View view) {
		if (mMap != null) {
			mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		setUpMapIfNeeded();
	}

	/**
	 * Runs its body only until mMap is set, so the listeners and the first drawing from cached
	 * data happen once. While the fragment has no map yet, getMap() gives null, nothing is set up,
	 * and the next call from onResume or onMapReady tries again.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mMap = supportMapFragment.getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				UiSettings uiSettings = mMap.getUiSettings();
				uiSettings.setMyLocationButtonEnabled(false);
				uiSettings.setMapToolbarEnabled(false);
				// Turning on the my-location layer throws SecurityException when no location
				// permission is granted; the catch lets setup go on so the listeners below are
				// still installed.
				try {
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					}
					mMap.setMyLocationEnabled(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A long press in edit mode moves the zone center to the pressed point; the marker
				// is found under the zone id it was stored with in refreshMapView, which is "New"
				// for a zone being added.
				mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
					@Override
					public void onMapLongClick(LatLng latLng) {
						if (isEditSafeZone && currentSafeZone != null) {
							currentSafeZone.setLat(latLng.latitude);
							currentSafeZone.setLng(latLng.longitude);
							Marker marker = mapMarkerSafeZone.get(currentSafeZone.getId());
							updateSafeZoneMarker(false, marker, latLng.latitude, latLng.longitude);
						}
					}
				});
				// Drags are told apart by title prefix: the center marker moves the whole zone,
				// and the resize marker changes only the radius.
				mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
					@Override
					public void onMarkerDragStart(Marker marker) {
						LatLng dragPosition = marker.getPosition();
						double dragLat = dragPosition.latitude;
						double dragLong = dragPosition.longitude;
						String title = marker.getTitle();
						if (title.startsWith(PREFIX_SAFE_ZONE)) {
							if (currentSafeZone != null) {
								// Example: with the zone center at latitude 10.0000 and the
								// dragged marker reported at 10.0004, latDelta is 0.0004, and
								// every drag position is drawn 0.0004 lower, which keeps the
								// marker on the center.
								latDelta = dragLat - currentSafeZone.getLat();
								lngDelta = dragLong - currentSafeZone.getLng();
								updateSafeZoneMarker(true, marker, dragLat - latDelta, dragLong - lngDelta);
							}
						} else if (title.startsWith(PREFIX_DRAG_RESIZE)) {
							if (currentSafeZone != null) {
								// The resize handle's own point is one radius (kilometres times
								// 1000, in metres) from the center at bearing 90 degrees, where
								// refreshMapView placed it.
								LatLng tempPosition = SphericalUtil.computeOffset(new LatLng(currentSafeZone.getLat(), currentSafeZone.getLng()), 1000 * currentSafeZone.getRadius(), 90);
								latDelta = dragLat - tempPosition.latitude;
								lngDelta = dragLong - tempPosition.longitude;
								updateDragResizeMarker(true, marker, dragLat - latDelta, dragLong - lngDelta);
							}
						}
					}

					@Override
					public void onMarkerDrag(Marker marker) {
						LatLng dragPosition = marker.getPosition();
						double dragLat = dragPosition.latitude;
						double dragLong = dragPosition.longitude;
						String title = marker.getTitle();
						if (title.startsWith(PREFIX_SAFE_ZONE)) {
							// During a drag the circle is tinted with the edit colours; the zone
							// model changes only when the drag ends.
							updateSafeZoneMarker(true, marker, dragLat - latDelta, dragLong - lngDelta);
						} else if (title.startsWith(PREFIX_DRAG_RESIZE)) {
							updateDragResizeMarker(true, marker, dragLat - latDelta, dragLong - lngDelta);
						}
					}

					@Override
					public void onMarkerDragEnd(Marker marker) {
						LatLng dragPosition = marker.getPosition();
						double dragLat = dragPosition.latitude;
						double dragLong = dragPosition.longitude;
						String title = marker.getTitle();
						// The stored center is the corrected position, not the raw position the
						// map reports for the dragged marker.
						if (title.startsWith(PREFIX_SAFE_ZONE)) {
							updateSafeZoneMarker(false, marker, dragLat - latDelta, dragLong - lngDelta);
							if (currentSafeZone != null) {
								currentSafeZone.setLat(dragLat - latDelta);
								currentSafeZone.setLng(dragLong - lngDelta);
							}
						} else if (title.startsWith(PREFIX_DRAG_RESIZE)) {
							// updateDragResizeMarker clamps the radius and moves this same marker
							// to the clamped edge, so the distance read back here is already
							// within 500 to 5000 m; a release at 300 m moves the handle to 500 m
							// and stores 0.5 km.
							updateDragResizeMarker(false, marker, dragLat - latDelta, dragLong - lngDelta);
							if (currentSafeZone != null) {
								double distance = SphericalUtil.computeDistanceBetween(new LatLng(currentSafeZone.getLat(), currentSafeZone.getLng()), marker.getPosition());
								currentSafeZone.setRadius(distance / 1000);
							}
						}
					}
				});
				// Builds a custom window for each marker type from its title. A null view for
				// other titles and for "me" makes the map fall back to getInfoContents, which also
				// returns null, so the default window is used.
				mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker marker) {
						View view = null;
						if (!StringUtils.isEmptyString(marker.getTitle()) && !marker.getTitle().equalsIgnoreCase("me")) {
							if (marker.getTitle().startsWith(PREFIX_DEVICE)) {
								String imei = marker.getTitle().replace(PREFIX_DEVICE, "");
								DeviceGps deviceGps = mkidApplication.findDeviceGpsFromImei(SafeZoneActivity.this, imei);
								if (deviceGps != null) {
									view = getLayoutInflater().inflate(R.layout.popup_device_marker, null);
									TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
									TextView txtTime = (TextView) view.findViewById(R.id.txtTime);
									TextView txtGps = (TextView) view.findViewById(R.id.txtGps);
									TextView txtPos = (TextView) view.findViewById(R.id.txtPos);
									TextView txtPin = (TextView) view.findViewById(R.id.txtPin);
									TextView txtBat = (TextView) view.findViewById(R.id.txtBat);
									TextView txtAddress = (TextView) view.findViewById(R.id.txtAddress);
									TextView txtLbsTracking = (TextView) view.findViewById(R.id.txtLbsTracking);
									txtTitle.setText(deviceGps.getDeviceName());
									txtTime.setText(deviceGps.getCurrentTime());

									String onlineStatus;
									// Devices past their update time are labelled offline, others
									// online.
									if (deviceGps.isOverUpdate()) {
										onlineStatus = getResources().getString(R.string.status_offline);
									} else {
										onlineStatus = getResources().getString(R.string.status_online);
									}
									txtGps.setText(onlineStatus);
									// Coordinates are printed with six decimals and labelled GPS
									// or LBS according to the device's position type.
									if (deviceGps.isGps()) {
										txtPos.setText("GPS: " + String.format("%.6f", deviceGps.getCurrentLat()) + ", " + String.format("%.6f", deviceGps.getCurrentLon()));
										txtLbsTracking.setText(getResources().getString(R.string.POS_TYPE_GPS));
										txtLbsTracking.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_gps_vt), null, null);
									} else {
										txtPos.setText("LBS: " + String.format("%.6f", deviceGps.getCurrentLat()) + ", " + String.format("%.6f", deviceGps.getCurrentLon()));
										txtLbsTracking.setText(getResources().getString(R.string.POS_TYPE_LBS));
										txtLbsTracking.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_lbs_vt), null, null);
									}
									txtBat.setText(deviceGps.getBat() + "%");
									// Battery below 30% is red, below 75% orange and otherwise
									// green; 50% gives orange.
									if (deviceGps.getBat() < 30) {
										txtBat.setTextColor(Color.RED);
										txtBat.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_bat_50), null, null);
									} else if (deviceGps.getBat() < 75) {
										txtBat.setTextColor(getResources().getColor(R.color.bat_orange));
										txtBat.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_bat_75), null, null);
									} else {
										txtBat.setTextColor(Color.GREEN);
										txtBat.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_bat_100), null, null);
									}
									// Tracking types other than 0 and 1 all show the third label.
									if (deviceGps.getTrackingType() == 0) {
										txtPin.setText(getResources().getString(R.string.trackingType_0));
									} else if (deviceGps.getTrackingType() == 1) {
										txtPin.setText(getResources().getString(R.string.trackingType_1));
									} else {
										txtPin.setText(getResources().getString(R.string.trackingType_2));
									}
									detectAddressAndDisplay(txtAddress, deviceGps);
								}
							} else if (marker.getTitle().startsWith(PREFIX_SAFE_ZONE)) {
								// In edit mode the center marker shows a drag hint instead of the
								// zone details.
								if (isEditSafeZone) {
									view = getLayoutInflater().inflate(R.layout.popup_hint_marker, null);
									TextView txtGuide = (TextView) view.findViewById(R.id.txtGuide);
									txtGuide.setText(getResources().getString(R.string.DRAG_TO_MOVE_CENTER));
								} else {
									String imei_safeZoneId = marker.getTitle().replace(PREFIX_SAFE_ZONE, "");
									// The title after the prefix is "<imei>_<zoneId>", so split[0]
									// is the IMEI and split[1] the zone id; a title without "_"
									// gives no custom window.
									String[] split = imei_safeZoneId.split("_");
									if (split.length > 1) {
										String imei = split[0];
										String zoneId = split[1];
										SafeZone safeZone = mkidApplication.findSafeZoneFromImeiAndZoneId(SafeZoneActivity.this, imei, zoneId);
										if (safeZone != null) {
											view = getLayoutInflater().inflate(R.layout.popup_safezone_marker, null);
											TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
											TextView txtTime = (TextView) view.findViewById(R.id.txtTime);
											TextView txtPos = (TextView) view.findViewById(R.id.txtPos);
											TextView txtDay = (TextView) view.findViewById(R.id.txtDay);
											txtTitle.setText(safeZone.getZoneName());
											txtDay.setText(safeZone.getDayString());
											// The radius is stored in kilometres, so 0.75 prints
											// as 750m.
											txtPos.setText(getResources().getString(R.string.radius) + ": " + String.format("%.0fm", safeZone.getRadius() * 1000));
											int hh1 = safeZone.getStartTime() / 60;
											int mm1 = safeZone.getStartTime() % 60;
											int hh2 = safeZone.getEndTime() / 60;
											int mm2 = safeZone.getEndTime() % 60;
											txtTime.setText((hh1 < 10 ? "0" + hh1 : hh1) + ":" + (mm1 < 10 ? "0" + mm1 : mm1) + " - " + (hh2 < 10 ? "0" + hh2 : hh2) + ":" + (mm2 < 10 ? "0"
													+ mm2 : mm2));
										}
									}
								}
							} else if (marker.getTitle().startsWith(PREFIX_DRAG_RESIZE)) {
								view = getLayoutInflater().inflate(R.layout.popup_hint_marker, null);
								TextView txtGuide = (TextView) view.findViewById(R.id.txtGuide);
								txtGuide.setText(getResources().getString(R.string.DRAG_TO_RESIZE));
							}
						}
						return view;
					}

					@Override
					public View getInfoContents(Marker marker) {
						return null;
					}
				});
				setUpMap();
			}
		}
	}

	/**
	 * Moves the center marker, re-centres the current zone's circle on it, tints the circle with
	 * edit colours while dragging and normal ones otherwise, and keeps the resize handle one
	 * radius east of the new center. No model field is changed here; callers store the center
	 * themselves.
	 */
	private void updateSafeZoneMarker(boolean isDrag, final Marker marker, double lat, double lng) {
		// Update marker position
		marker.setPosition(new LatLng(lat, lng));
		// Change circle color
		if (currentSafeZone != null) {
			Circle circle = mapCircleSafeZone.get(currentSafeZone.getId());
			if (circle != null) {
				circle.setCenter(marker.getPosition());
				if (isDrag) {
					circle.setFillColor(getResources().getColor(R.color.circleEditSafeZoneFill));
					circle.setStrokeColor(getResources().getColor(R.color.circleEditSafeZoneStroke));
				} else {
					circle.setFillColor(getResources().getColor(R.color.circleSafeZoneFill));
					circle.setStrokeColor(getResources().getColor(R.color.circleSafeZoneStroke));
				}
			}
			// Update drag marker position
			if (dragMarker != null) {
				LatLng dragPosition = SphericalUtil.computeOffset(marker.getPosition(), 1000 * currentSafeZone.getRadius(), 90);
				dragMarker.setPosition(dragPosition);
			}
		}
	}

	/**
	 * Sets the circle radius to the distance in metres from the stored zone center to the handle.
	 * While dragging, any distance is drawn and shown. On release it is clamped to
	 * ZONE_MIN..ZONE_MAX and the handle is moved to the clamped edge: a release at 6200 m gives a
	 * 5000 m circle with the handle 5000 m east of the center. Without a circle for the zone only
	 * the marker moves.
	 */
	private void updateDragResizeMarker(boolean isDrag, final Marker marker, double lat, double lng) {
		// Update marker position
		marker.setPosition(new LatLng(lat, lng));
		// Change circle radius
		if (currentSafeZone != null) {
			boolean isReduceCircle = false;
			Circle circle = mapCircleSafeZone.get(currentSafeZone.getId());
			// Caculate radius according to center
			double distance = SphericalUtil.computeDistanceBetween(new LatLng(currentSafeZone.getLat(), currentSafeZone.getLng()), marker.getPosition());
			if (circle != null) {
				if (!isDrag) {
					// Drag complete -> Check radius allow
					if (distance < ZONE_MIN) {
						distance = ZONE_MIN;
						isReduceCircle = true;
					} else if (distance > ZONE_MAX) {
						distance = ZONE_MAX;
						isReduceCircle = true;
					}
					if (isReduceCircle && dragMarker != null) {
						// Update drag marker position
						LatLng dragPosition = SphericalUtil.computeOffset(circle.getCenter(), distance, 90);
						dragMarker.setPosition(dragPosition);
					}
				}
				circle.setRadius(distance);
				updateRadiusNotify(distance);
				if (isDrag) {
					circle.setFillColor(getResources().getColor(R.color.circleEditSafeZoneFill));
					circle.setStrokeColor(getResources().getColor(R.color.circleEditSafeZoneStroke));
				} else {
					circle.setFillColor(getResources().getColor(R.color.circleSafeZoneFill));
					circle.setStrokeColor(getResources().getColor(R.color.circleSafeZoneStroke));
				}
			}
		}
	}

	/**
	 * Shows a radius given in metres, as whole metres below 1000 and as kilometres with one
	 * decimal from 1000 up, in red when outside the allowed range: 750 gives "R: 750M" in white,
	 * 300 gives "R: 300M" in red and 6200 gives "R: 6.2KM" in red.
	 */
	private void updateRadiusNotify(double radius) {
		if (radius < 1000) {
			if (radius < ZONE_MIN) {
				txtNotify.setTextColor(Color.RED);
				txtNotify.setText("R: " + String.format("%.0f", radius) + "M");
			} else {
				txtNotify.setTextColor(Color.WHITE);
				txtNotify.setText("R: " + String.format("%.0f", radius) + "M");
			}
		} else {
			if (radius > ZONE_MAX) {
				txtNotify.setTextColor(Color.RED);
				txtNotify.setText("R: " + String.format("%.1f", radius / 1000) + "KM");
			} else {
				txtNotify.setTextColor(Color.WHITE);
				txtNotify.setText("R: " + String.format("%.1f", radius / 1000) + "KM");
			}
		}
	}

	/**
	 * Draws from the device list cached in preferences, so the map is filled before the server
	 * answers; nothing is drawn while the cache is empty.
	 */
	private void setUpMap() {
		JSONArray arr = mkidPreference.getAllDeviceGps();
		if (arr != null && arr.length() > 0) {
			buildMapData(arr);
		}
	}

	/**
	 * Circles and center markers drawn for zones, keyed by zone id; cleared with the map on every
	 * redraw and read by the drag and long-press handlers to reach the current zone's shapes.
	 */
	private Map<String, Marker> mapMarkerSafeZone = new HashMap<String, Marker>();
	private Map<String, Circle> mapCircleSafeZone = new HashMap<String, Circle>();

	/**
	 * Redraws everything from scratch, doing nothing while the map is missing or the application's
	 * device list is empty. In edit mode it draws the current zone with draggable center and
	 * resize markers; otherwise it draws the device marker and either the current zone or, when
	 * none is current, every zone of the device. Each drawn point goes into a bounds builder, and
	 * count tells whether there is anything to fit the camera to.
	 */
	private void refreshMapView(boolean animation) {
		if (mMap != null) {
			mMap.clear();
			mapCircleSafeZone.clear();
			mapMarkerSafeZone.clear();
			dragMarker = null;
			if (mkidApplication.listDeviceGps.size() != 0) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				int count = 0;
				if (isEditSafeZone) {
					if (currentSafeZone != null) {
						txtNotify.setVisibility(View.VISIBLE);
						updateRadiusNotify(1000 * currentSafeZone.getRadius());
						Circle circle = mMap.addCircle(new CircleOptions().center(new LatLng(currentSafeZone.getLat(), currentSafeZone.getLng()))
								.radius(1000 * currentSafeZone.getRadius()).strokeColor(getResources().getColor(R.color.circleSafeZoneStroke))
								.fillColor(getResources().getColor(R.color.circleSafeZoneFill)).strokeWidth(1));
						Marker zoneMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(currentSafeZone.getLat(), currentSafeZone.getLng()))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_safe)).anchor(0.5f, 0.5f).draggable(true));
						// The title carries the IMEI and zone id so the info window adapter can
						// look the zone up again.
						zoneMarker.setTitle(PREFIX_SAFE_ZONE + deviceLocationGps.getImei() + "_" + currentSafeZone.getId());
						mapCircleSafeZone.put(currentSafeZone.getId(), circle);
						mapMarkerSafeZone.put(currentSafeZone.getId(), zoneMarker);
						builder.include(zoneMarker.getPosition());
						count++;
						LatLng dragPosition = SphericalUtil.computeOffset(zoneMarker.getPosition(), 1000 * currentSafeZone.getRadius(), 90);
						dragMarker = mMap.addMarker(new MarkerOptions().position(dragPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.clickresize)).anchor(0.5f, 0.5f)
								.draggable(true));
						dragMarker.setTitle(PREFIX_DRAG_RESIZE + deviceLocationGps.getImei() + "_" + currentSafeZone.getId());
						builder.include(dragMarker.getPosition());
						count++;
						// Append the opposite (left) edge position
						LatLng leftPosition = SphericalUtil.computeOffset(zoneMarker.getPosition(), 1000 * currentSafeZone.getRadius(), -90);
						// With the east handle and this west edge both included, the full width of
						// the circle fits on screen.
						builder.include(leftPosition);
						count++;
					}
				} else {
					txtNotify.setVisibility(View.INVISIBLE);
					// Devices past their update time get the off icon. The info window opens from
					// a runnable posted to the main thread, so it runs after the current work
					// there has finished.
					if (deviceLocationGps.isOverUpdate()) {
						// Add device position marker
						final Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(deviceLocationGps.getCurrentLat(), deviceLocationGps.getCurrentLon()))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_mkid_off)).anchor(0.5f, 0.5f));
						marker.setTitle(PREFIX_DEVICE + deviceLocationGps.getImei());
						builder.include(marker.getPosition());
						count++;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								marker.showInfoWindow();
							}
						}, 0);
					} else {
						// Add device position marker
						final Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(deviceLocationGps.getCurrentLat(), deviceLocationGps.getCurrentLon()))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_mkid_on)).anchor(0.5f, 0.5f));
						marker.setTitle(PREFIX_DEVICE + deviceLocationGps.getImei());
						builder.include(marker.getPosition());
						count++;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								marker.showInfoWindow();
							}
						}, 0);
					}
					if (currentSafeZone != null) {
						Circle circle = mMap.addCircle(new CircleOptions().center(new LatLng(currentSafeZone.getLat(), currentSafeZone.getLng()))
								.radius(1000 * currentSafeZone.getRadius()).strokeColor(getResources().getColor(R.color.circleSafeZoneStroke))
								.fillColor(getResources().getColor(R.color.circleSafeZoneFill)).strokeWidth(1));
						Marker zoneMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(currentSafeZone.getLat(), currentSafeZone.getLng()))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_safe)).anchor(0.5f, 0.5f));
						zoneMarker.setTitle(PREFIX_SAFE_ZONE + deviceLocationGps.getImei() + "_" + currentSafeZone.getId());
						mapCircleSafeZone.put(currentSafeZone.getId(), circle);
						mapMarkerSafeZone.put(currentSafeZone.getId(), zoneMarker);
						builder.include(zoneMarker.getPosition());
						count++;
					} else {
						DeviceSafeZone deviceSafeZone = deviceLocationGps.getDeviceSafeZone();
						// Add zone position marker
						if (deviceSafeZone != null && deviceSafeZone.getListSafeZone() != null && !deviceSafeZone.getListSafeZone().isEmpty()) {
							for (SafeZone safeZone : deviceSafeZone.getListSafeZone()) {
								Circle circle = mMap.addCircle(new CircleOptions().center(new LatLng(safeZone.getLat(), safeZone.getLng())).radius(1000 * safeZone.getRadius())
										.strokeColor(getResources().getColor(R.color.circleSafeZoneStroke)).fillColor(getResources().getColor(R.color.circleSafeZoneFill)).strokeWidth(1));
								Marker zoneMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(safeZone.getLat(), safeZone.getLng()))
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_safe)).anchor(0.5f, 0.5f));
								zoneMarker.setTitle(PREFIX_SAFE_ZONE + deviceSafeZone.getImei() + "_" + safeZone.getId());
								mapCircleSafeZone.put(safeZone.getId(), circle);
								mapMarkerSafeZone.put(safeZone.getId(), zoneMarker);
								builder.include(zoneMarker.getPosition());
								count++;
							}
						}
					}
				}
				// The bounds are widened to 1.5 times their span around the same center and kept
				// between 0.01 degrees and 180 (latitude) or 360 (longitude). A single point has a
				// span of 0, raised to 0.01, so the camera shows about 0.01 degrees around it; a
				// 0.02 span becomes 0.03.
				if (count != 0) {
					LatLngBounds bounds = builder.build();
					LatLng center = bounds.getCenter();
					double deltaLat = Math.abs((bounds.southwest.latitude - bounds.northeast.latitude) * 3.0 / 2);
					double deltaLng = Math.abs((bounds.southwest.longitude - bounds.northeast.longitude) * 3.0 / 2);
					if (deltaLat < 0.01) {
						deltaLat = 0.01;
					} else {
						if (deltaLat > 180) {
							deltaLat = 180;
						}
					}
					if (deltaLng < 0.01) {
						deltaLng = 0.01;
					} else {
						if (deltaLng > 360) {
							deltaLng = 360;
						}
					}
					bounds = new LatLngBounds(new LatLng(center.latitude - deltaLat / 2, center.longitude - deltaLng / 2), new LatLng(center.latitude + deltaLat / 2, center.longitude
							+ deltaLng / 2));
					// newLatLngBounds without a size throws IllegalStateException before the map
					// view has been laid out; the fallback gives an explicit 400 by 400 size and
					// moves without animation.
					try {
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
						if (animation) {
							mMap.animateCamera(cu);
						} else {
							mMap.moveCamera(cu);
						}
					} catch (IllegalStateException e1) {
						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 400, 400, 0);
						mMap.moveCamera(cu);
					}
				}
			}
		}
	}

	/**
	 * Returns to view mode. An existing zone that was current stays current, so leaving an edit
	 * keeps its object, changes included, until reloaded data replaces it. With no zone or a new
	 * one, the zone is taken from selectSafeZoneIndex, and an index at or past the list size gives
	 * null, the all-zones view. The name field is made unfocusable so it cannot be typed into.
	 */
	public void onSafeZoneTabClick(View view) {
		mkidApplication.hideSoftKeyboard(SafeZoneActivity.this);
		// Set tab status
		tabDeviceLocation.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_safezone_view_h), null, null);
		tabDeviceLocation.setTextColor(getResources().getColor(R.color.mk_tab_active));
		tabLocationHistory.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_safezone_add), null, null);
		tabLocationHistory.setTextColor(getResources().getColor(R.color.mk_tab_inactive));
		// Set edittext status
		txtSafeZone.setFocusable(false);
		txtSafeZone.setFocusableInTouchMode(false);
		txtSafeZone.setClickable(true);
		// Update current safe zone
		if (currentSafeZone == null || currentSafeZone.isFlagAdd()) {
			if (deviceLocationGps != null && deviceLocationGps.getDeviceSafeZone() != null && deviceLocationGps.getDeviceSafeZone().getListSafeZone() != null
					&& !deviceLocationGps.getDeviceSafeZone().getListSafeZone().isEmpty() && deviceLocationGps.getDeviceSafeZone().getListSafeZone().size() > selectSafeZoneIndex) {
				currentSafeZone = deviceLocationGps.getDeviceSafeZone().getListSafeZone().get(selectSafeZoneIndex);
			} else {
				currentSafeZone = null;
			}
		}
		// Change view status
		isEditSafeZone = false;
		refreshMapView(true);
		displaySafeZone();
	}

	/**
	 * Enters edit mode with a fresh zone marked as added. It is centered on the device's last
	 * position or, without device data, on the camera target, with radius 0.5 km (ZONE_MIN), all
	 * days ticked and times 00:00 to 23:55 (1435 minutes). Its id "New" is the key of its circle
	 * and marker until reloaded data replaces the zone.
	 */
	public void onAddNewTabClick(View view) {
		// Set tab status
		tabDeviceLocation.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_safezone_view), null, null);
		tabDeviceLocation.setTextColor(getResources().getColor(R.color.mk_tab_inactive));
		tabLocationHistory.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_safezone_add_h), null, null);
		tabLocationHistory.setTextColor(getResources().getColor(R.color.mk_tab_active));
		// Set edittext status
		txtSafeZone.setFocusable(true);
		txtSafeZone.setFocusableInTouchMode(true);
		txtSafeZone.setClickable(false);
		isEditSafeZone = true;
		// Intialize new data
		currentSafeZone = new SafeZone();
		currentSafeZone.setFlagAdd(true);
		if (deviceLocationGps != null) {
			currentSafeZone.setLat(deviceLocationGps.getCurrentLat());
			currentSafeZone.setLng(deviceLocationGps.getCurrentLon());
		} else {
			currentSafeZone.setLat(mMap.getCameraPosition().target.latitude);
			currentSafeZone.setLng(mMap.getCameraPosition().target.longitude);
		}
		currentSafeZone.setRadius(0.5);
		currentSafeZone.setZoneName("");
		currentSafeZone.setMon(true);
		currentSafeZone.setTue(true);
		currentSafeZone.setWed(true);
		currentSafeZone.setThu(true);
		currentSafeZone.setFri(true);
		currentSafeZone.setSat(true);
		currentSafeZone.setSun(true);
		currentSafeZone.setStartTime(0);
		currentSafeZone.setEndTime(23 * 60 + 55);
		currentSafeZone.setId("New");
		// Change view status
		refreshMapView(true);
		displaySafeZone();
		closeAllDrawer();
	}

	/**
	 * Going back to view mode keeps any moved center or radius in the local object; the reload
	 * then replaces deviceLocationGps and currentSafeZone with the server's data, which discards
	 * those changes.
	 */
	public void onSafeZoneCancelClick(View view) {
		onSafeZoneTabClick(view);
		// Recovery current base layer data
		apiLoadMapDeviceGps();
	}

	/**
	 * Switches the current zone to edit mode without copying it, so drags and long presses change
	 * the same object the device's zone list holds.
	 */
	public void onSafeZoneEditClick(View view) {
		// Set tab status
		tabDeviceLocation.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_safezone_view), null, null);
		tabDeviceLocation.setTextColor(getResources().getColor(R.color.mk_tab_inactive));
		tabLocationHistory.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.btn_safezone_add_h), null, null);
		tabLocationHistory.setTextColor(getResources().getColor(R.color.mk_tab_active));
		// Set edittext status
		txtSafeZone.setFocusable(true);
		txtSafeZone.setFocusableInTouchMode(true);
		txtSafeZone.setClickable(false);
		isEditSafeZone = true;
		refreshMapView(true);
		displaySafeZone();
	}

	/**
	 * Checks in order a non-blank name, an end time later than the start time within the day, and
	 * at least one ticked day, showing the first failure as an error: 08:30 to 08:30 fails at the
	 * minute check and 09:00 to 08:45 at the hour check. A zone flagged as added is created and
	 * any other is updated. The times checked are the form fields, not the zone's stored minutes.
	 */
	public void onSafeZoneSaveClick(View view) {
		if (isEditSafeZone) {
			boolean isValid;
			if (chkMon.isChecked() || chkTue.isChecked() || chkWed.isChecked() || chkThu.isChecked() || chkFri.isChecked() || chkSat.isChecked() || chkSun.isChecked()) {
				isValid = true;
			} else {
				isValid = false;
			}
			if (StringUtils.isEmptyString(txtSafeZone.getText().toString().trim())) {
				mkidApplication.showErrorAlert(SafeZoneActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.ERROR_40001));
			} else if (hourTo < hourFrom) {
				mkidApplication.showErrorAlert(SafeZoneActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.safezone_time_invalid));
			} else if ((hourTo == hourFrom) && (minuteTo <= minuteFrom)) {
				mkidApplication.showErrorAlert(SafeZoneActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.safezone_time_invalid));
			} else if (isValid) {
				if (currentSafeZone.isFlagAdd()) {
					apiAddSafeZone();
				} else {
					apiUpdateSafeZone();
				}
			} else {
				mkidApplication.showErrorAlert(SafeZoneActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.ERROR_40007));
			}
		}
	}

	/**
	 * Asks for confirmation; only Yes sends the delete request for currentSafeZone, and No just
	 * closes the dialog.
	 */
	public void onSafeZoneDeleteClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_title_confirm)).setMessage(getResources().getString(R.string.ARE_YOU_SURE_WANT_TO_DELETE_THIS_ZONE))
				.setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						apiDeleteSafeZone();
					}
				}).setNegativeButton(getResources().getString(R.string.NO), null);
		Dialog dialogConfirm = builder.create();
		dialogConfirm.show();
	}

	/**
	 * Works only in view mode. The picker lists every zone name plus an all-zones entry at the
	 * index equal to the list size: with three zones, values 0 to 2 are zones and 3 is all zones.
	 * It opens at selectSafeZoneIndex, and OK stores the choice and redraws. With no zones an
	 * error is shown instead.
	 */
	public void onSelectSafeZoneClick(View view) {
		if (!isEditSafeZone) {
			if (deviceLocationGps != null && deviceLocationGps.getDeviceSafeZone() != null && deviceLocationGps.getDeviceSafeZone().getListSafeZone() != null
					&& !deviceLocationGps.getDeviceSafeZone().getListSafeZone().isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View dialogView = getLayoutInflater().inflate(R.layout.dialog_number_picker, null);
				final NumberPicker numberPicker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
				numberPicker.setFocusable(false);
				numberPicker.setMinValue(0);
				numberPicker.setMaxValue(deviceLocationGps.getDeviceSafeZone().getListSafeZone().size());
				String[] displayValue = (new String[deviceLocationGps.getDeviceSafeZone().getListSafeZone().size() + 1]);
				for (int i = 0; i < deviceLocationGps.getDeviceSafeZone().getListSafeZone().size(); i++) {
					SafeZone safeZone = deviceLocationGps.getDeviceSafeZone().getListSafeZone().get(i);
					displayValue[i] = safeZone.getZoneName();
				}
				displayValue[deviceLocationGps.getDeviceSafeZone().getListSafeZone().size()] = getResources().getString(R.string.ALL_SAFE_ZONE);
				numberPicker.setDisplayedValues(displayValue);
				// Gives the same labels by index as the displayed values, the last index being the
				// all-zones entry.
				numberPicker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(int index) {
						return index < deviceLocationGps.getDeviceSafeZone().getListSafeZone().size() ? deviceLocationGps.getDeviceSafeZone().getListSafeZone().get(index).getZoneName()
								: getResources().getString(R.string.ALL_SAFE_ZONE);
					}
				});
				numberPicker.setValue(selectSafeZoneIndex);
				builder.setTitle(R.string.SAFE_ZONE).setView(dialogView).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int position = numberPicker.getValue();
						if (position < deviceLocationGps.getDeviceSafeZone().getListSafeZone().size()) {
							currentSafeZone = deviceLocationGps.getDeviceSafeZone().getListSafeZone().get(position);
						} else {
							currentSafeZone = null;
						}
						selectSafeZoneIndex = position;
						refreshMapView(true);
						displaySafeZone();
						closeAllDrawer();
					}
				});
				Dialog d = builder.create();
				d.show();
			} else {
				mkidApplication.showErrorAlert(SafeZoneActivity.this, getResources().getString(R.string.dialog_title_error), getResources().getString(R.string.NOT_FOUND_ZONE_NAME));
			}
		}
	}

	/**
	 * The picker opens at the current start time in 24-hour mode and only updates the fields and
	 * label; nothing is sent until Save.
	 */
	public void onSelectFromFromClick(View view) {
		if (isEditSafeZone) {
			TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					hourFrom = hourOfDay;
					minuteFrom = minute;
					txtTimeFrom.setText((hourFrom < 10 ? "0" + hourFrom : hourFrom) + ":" + (minuteFrom < 10 ? "0" + minuteFrom : minuteFrom));
				}
			}, hourFrom, minuteFrom, true);
			timePickerDialog.show();
		}
	}

	/**
	 * Same as the start-time picker, for the end time.
	 */
	public void onSelectFromToClick(View view) {
		if (isEditSafeZone) {
			TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					hourTo = hourOfDay;
					minuteTo = minute;
					txtTimeTo.setText((hourTo < 10 ? "0" + hourTo : hourTo) + ":" + (minuteTo < 10 ? "0" + minuteTo : minuteTo));
				}
			}, hourTo, minuteTo, true);
			timePickerDialog.show();
		}
	}

	/**
	 * Skips one call when isUpdateNotification is set, so changes made by code pass through. A
	 * user turning alerts on gets a dialog for channels and message count; turning them off sends
	 * all channels off at once while keeping the stored count.
	 */
	public void onNotificationSwitchClick(View view) {
		if (isUpdateNotification) {
			isUpdateNotification = false;
		} else {
			boolean isCheck = switchSafeZone.isChecked();
			if (isCheck) {
				// Dialog setting
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.dialog_sms_picker, null);
				final SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.seekBar);
				final TextView txtWarning = (TextView) dialogView.findViewById(R.id.txtWarning);
				final Switch chkEmail = (Switch) dialogView.findViewById(R.id.chkEmail);
				final Switch chkSms = (Switch) dialogView.findViewById(R.id.chkSms);
				final Switch chkPush = (Switch) dialogView.findViewById(R.id.chkPush);
				// The seek bar runs 0 to 4 and stands for 1 to 5 messages, hence the -1 here and
				// the +1 when shown and saved; a stored count of 3 puts it at 2.
				seekBar.setMax(4);
				seekBar.setProgress(deviceLocationGps.getDeviceSafeZone().getCountSendSMS() - 1);
				chkEmail.setChecked(deviceLocationGps.getDeviceSafeZone().isNotifyEmail());
				chkSms.setChecked(deviceLocationGps.getDeviceSafeZone().isNotifySMS());
				chkPush.setChecked(deviceLocationGps.getDeviceSafeZone().isNotifyApp());
				txtWarning.setText(getResources().getString(R.string.SMS_WARNING_NUMBER) + ": " + deviceLocationGps.getDeviceSafeZone().getCountSendSMS());
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						txtWarning.setText(getResources().getString(R.string.SMS_WARNING_NUMBER) + ": " + (progress + 1));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				builder.setTitle(R.string.SMS_WARNING_CONFIGURATION).setView(dialogView).setPositiveButton(getResources().getString(R.string.SAVE), new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The switch stays on while the request runs; apiUpdateSmsSetting turns it
						// back off only if the request fails.
						int smsNumber = seekBar.getProgress();
						apiUpdateSmsSetting(true, chkSms.isChecked(), chkEmail.isChecked(), chkPush.isChecked(), smsNumber + 1);
					}
				}).setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel update
						isUpdateNotification = true;
						// Cancel switch checked
						switchSafeZone.setChecked(false);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back or a tap outside the dialog cancels as the Cancel button does.
						isUpdateNotification = true;
						switchSafeZone.setChecked(false);
					}
				});
				Dialog d = builder.create();
				d.show();
			} else {
				// Turning alerts off sends every channel disabled but keeps the stored message
				// count.
				apiUpdateSmsSetting(false, false, false, false, deviceLocationGps.getDeviceSafeZone().getCountSendSMS());
			}
		}
	}

	/**
	 * Posts the notification settings as 1/0 flags with the message count. A non-success status or
	 * a network error puts the switch back to the opposite of isSwitchCheck, setting
	 * isUpdateNotification first so that change does not reach the dialog again. On success
	 * nothing local changes.
	 */
	private void apiUpdateSmsSetting(final boolean isSwitchCheck, boolean enableSms, boolean enableEmail, boolean enablePush, int smsNumber) {
		// Http client
		AsyncHttpClient client = new AsyncHttpClient();
		// The timeout is in milliseconds, 36 seconds. The Cookie header carries the language as uk
		// for English and vi otherwise, plus the stored login cookie; every request of this class
		// repeats this setup.
		client.setTimeout(36000);
		// Header Cookie
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
		String url = ApiDefine.API_UPDATE_NOTIFY_SAFEZONE;
		// Params
		RequestParams params = new RequestParams();
		params.put("imei", deviceImei);
		params.put("notifySMS", enableSms ? 1 : 0);
		params.put("notifyEmail", enableEmail ? 1 : 0);
		params.put("notifyApp", enablePush ? 1 : 0);
		params.put("numberNotify", smsNumber);
		// Call http request
		mkidApplication.showLoading(SafeZoneActivity.this);
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i("Response", response.toString());
				mkidApplication.hideLoading();
				try {
					int status = response.getInt("status");
					if (status != ApiDefine.SUCCESS) {
						// Update notification done !
						isUpdateNotification = true;
						switchSafeZone.setChecked(isSwitchCheck ? false : true);
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(SafeZoneActivity.this, errorCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Update notification done !
				isUpdateNotification = true;
				switchSafeZone.setChecked(isSwitchCheck ? false : true);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(SafeZoneActivity.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Update notification done !
				isUpdateNotification = true;
				switchSafeZone.setChecked(isSwitchCheck ? false : true);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(SafeZoneActivity.this);
			}
		});
	}

	/**
	 * Deletes currentSafeZone by id on the server. On success it is also removed from the local
	 * list, the view shows the zone now at the same index or all zones, and the data is reloaded.
	 */
	private void apiDeleteSafeZone() {
		// Http client
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);
		// Header Cookie
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
		String url = ApiDefine.API_DELETE_SAFEZONE;
		// Params
		RequestParams params = new RequestParams();
		params.put("imei", deviceImei);
		params.put("safezoneId", currentSafeZone.getId());
		// Call http request
		mkidApplication.showLoading(SafeZoneActivity.this);
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i("Response", response.toString());
				mkidApplication.hideLoading();
				try {
					int status = response.getInt("status");
					if (status == ApiDefine.SUCCESS) {
						deviceLocationGps.getDeviceSafeZone().getListSafeZone().remove(currentSafeZone);
						// The deleted zone is dropped, so onSafeZoneTabClick picks again at
						// selectSafeZoneIndex. After the removal it may equal the new size, which
						// onSafeZoneTabClick shows as "all zones".
						currentSafeZone = null;
						onSafeZoneTabClick(null);
						apiLoadMapDeviceGps();
					} else {
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(SafeZoneActivity.this, errorCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(SafeZoneActivity.this);
			}
		});
	}

	/**
	 * Sends the edited zone: name and times from the form text, center and radius from
	 * currentSafeZone with the radius turned from kilometres into metres (0.75 is sent as 750.0),
	 * and each day as Y or N. On success view mode is restored and the map reloaded.
	 */
	private void apiUpdateSafeZone() {
		String safeZoneName = txtSafeZone.getText().toString();
		String timeFrom = txtTimeFrom.getText().toString();
		String timeTo = txtTimeTo.getText().toString();
		// Http client
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);
		// Header Cookie
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
		String url = ApiDefine.API_UPDATE_SAFEZONE;
		// Params
		RequestParams params = new RequestParams();
		params.put("imei", deviceImei);
		params.put("safezoneId", currentSafeZone.getId());
		params.put("safeZoneName", safeZoneName);
		params.put("centerLat", currentSafeZone.getLat());
		params.put("centerLon", currentSafeZone.getLng());
		params.put("radius", currentSafeZone.getRadius() * 1000);
		params.put("TimeFrom", timeFrom);
		params.put("TimeTo", timeTo);
		params.put("CheckMon", chkMon.isChecked() ? "Y" : "N");
		params.put("CheckTue", chkTue.isChecked() ? "Y" : "N");
		params.put("CheckWed", chkWed.isChecked() ? "Y" : "N");
		params.put("CheckThu", chkThu.isChecked() ? "Y" : "N");
		params.put("CheckFri", chkFri.isChecked() ? "Y" : "N");
		params.put("CheckSat", chkSat.isChecked() ? "Y" : "N");
		params.put("CheckSun", chkSun.isChecked() ? "Y" : "N");
		// Call http request
		mkidApplication.showLoading(SafeZoneActivity.this);
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i("Response", response.toString());
				mkidApplication.hideLoading();
				try {
					int status = response.getInt("status");
					if (status == ApiDefine.SUCCESS) {
						// The reload is asynchronous, so onSafeZoneTabClick first redraws with the
						// local object, and buildMapData replaces it when the server answers.
						apiLoadMapDeviceGps();
						onSafeZoneTabClick(null);
						closeAllDrawer();
					} else {
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(SafeZoneActivity.this, errorCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(SafeZoneActivity.this);
			}
		});
	}

	/**
	 * Creates a zone from the same fields as an update, but without a zone id.
	 */
	private void apiAddSafeZone() {
		String safeZoneName = txtSafeZone.getText().toString();
		String timeFrom = txtTimeFrom.getText().toString();
		String timeTo = txtTimeTo.getText().toString();
		// Http client
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);
		// Header Cookie
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
		String url = ApiDefine.API_ADD_SAFEZONE;
		// Params
		RequestParams params = new RequestParams();
		params.put("imei", deviceImei);
		params.put("safeZoneName", safeZoneName);
		params.put("centerLat", currentSafeZone.getLat());
		params.put("centerLon", currentSafeZone.getLng());
		params.put("radius", currentSafeZone.getRadius() * 1000);
		params.put("TimeFrom", timeFrom);
		params.put("TimeTo", timeTo);
		params.put("CheckMon", chkMon.isChecked() ? "Y" : "N");
		params.put("CheckTue", chkTue.isChecked() ? "Y" : "N");
		params.put("CheckWed", chkWed.isChecked() ? "Y" : "N");
		params.put("CheckThu", chkThu.isChecked() ? "Y" : "N");
		params.put("CheckFri", chkFri.isChecked() ? "Y" : "N");
		params.put("CheckSat", chkSat.isChecked() ? "Y" : "N");
		params.put("CheckSun", chkSun.isChecked() ? "Y" : "N");
		// Call http request
		mkidApplication.showLoading(SafeZoneActivity.this);
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i("Response", response.toString());
				mkidApplication.hideLoading();
				try {
					int status = response.getInt("status");
					if (status == ApiDefine.SUCCESS) {
						// The new zone is appended locally and selected by pointing
						// selectSafeZoneIndex at the last entry, so after the reload buildMapData
						// shows the zone at that index of the server's list.
						currentSafeZone.setFlagAdd(false);
						deviceLocationGps.getDeviceSafeZone().getListSafeZone().add(currentSafeZone);
						selectSafeZoneIndex = deviceLocationGps.getDeviceSafeZone().getListSafeZone().size() - 1;
						apiLoadMapDeviceGps();
						onSafeZoneTabClick(null);
						closeAllDrawer();
					} else {
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(SafeZoneActivity.this, errorCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(SafeZoneActivity.this);
			}
		});
	}

	/**
	 * Fetches positions and zones for all devices without showing a loading dialog. On success
	 * with found data the array is cached in preferences, which setUpMap reads on a later start,
	 * and drawn through buildMapData; when nothing is found the screen is left as it is.
	 */
	protected void apiLoadMapDeviceGps() {
		// Http client
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);
		// Header Cookie
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";" + mkidPreference.getLoginCookie());
		String url = ApiDefine.API_MAP_ALL_DEVICE;
		// Params
		RequestParams params = new RequestParams();
		// The LBS value restored in onCreate is passed through unchanged.
		params.put("LBS", lastTrackingLbs);
		// Call http request
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i("Response", response.toString());
				try {
					int status = response.getInt("status");
					if (status == ApiDefine.SUCCESS) {
						try {
							JSONObject data = response.getJSONObject("data");
							boolean foundData = JsonUtil.getBoolean(data, "foundData");
							if (foundData) {
								JSONArray arr = JsonUtil.getJSONArray(data, "positionDataList");
								// Save map data into preference
								mkidPreference.saveAllDeviceGps(arr);
								// Show map data
								buildMapData(arr);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(SafeZoneActivity.this, errorCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mkidApplication.showErrorNetworkAlert(SafeZoneActivity.this);
			}
		});
	}

	/**
	 * Turns each JSON entry into a DeviceGps and stores the whole list in the application, where
	 * refreshMapView checks that it is not empty. For the entry with this screen's IMEI,
	 * deviceLocationGps and currentSafeZone are replaced, including a zone being edited, and the
	 * zone is chosen again from selectSafeZoneIndex. A parse error stops the loop and skips both
	 * the list update and the redraw.
	 */
	private void buildMapData(JSONArray arr) {
		try {
			List<DeviceGps> listDeviceGps = new ArrayList<DeviceGps>();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				DeviceGps deviceGps = new DeviceGps();
				deviceGps.parseResponse(obj);
				listDeviceGps.add(deviceGps);
				if (deviceGps.getImei().equals(deviceImei)) {
					this.deviceLocationGps = deviceGps;
					currentSafeZone = null;
					if (deviceLocationGps.getDeviceSafeZone() != null && deviceLocationGps.getDeviceSafeZone().getListSafeZone() != null
							&& !deviceLocationGps.getDeviceSafeZone().getListSafeZone().isEmpty()) {
						// An index past the end becomes the list size, the all-zones view: index 4
						// with two zones becomes 2. With no zones the index is left as it was and
						// no zone is current.
						if (selectSafeZoneIndex < deviceLocationGps.getDeviceSafeZone().getListSafeZone().size()) {
							currentSafeZone = deviceLocationGps.getDeviceSafeZone().getListSafeZone().get(selectSafeZoneIndex);
						} else {
							selectSafeZoneIndex = deviceLocationGps.getDeviceSafeZone().getListSafeZone().size();
							currentSafeZone = null;
						}
					}
				}
			}
			mkidApplication.listDeviceGps = listDeviceGps;
			refreshMapView(false);
			displaySafeZone();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Centers the map on the last known position from the best enabled location provider, or on
	 * the map's own location when that gives none, keeping the current zoom. Without any location
	 * an information alert is shown; any exception, such as a missing location permission, is
	 * caught and printed.
	 */
	public void onShowMyLocationClick(View view) {
		try {
			if (mMap != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					}
				}

				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				String provider = locationManager.getBestProvider(criteria, true);
				// With every provider off there is none, and the map's own location is tried next.
				Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);
				if (location == null) {
					location = mMap.getMyLocation();
				}
				if (location != null) {
					LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
					CameraPosition.Builder builder = new CameraPosition.Builder();
					builder.zoom(mMap.getCameraPosition().zoom);
					builder.target(target);
					mMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
				} else {
					mkidApplication.showErrorAlert(SafeZoneActivity.this, getResources().getString(R.string.INFORMATION), getResources().getString(R.string.not_detect_current_location));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
