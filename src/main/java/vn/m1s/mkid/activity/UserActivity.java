/*
 * Shows the users linked to one device, identified by the IMEI passed in the launching intent, and
 * lets a user be removed from that device. onCreate wires a ListView to an inner adapter that
 * reads the shared listUserInfo field, then requests the user list from the server; the response
 * replaces that list and redraws the rows. Tapping a row or its delete icon opens a dialog asking
 * for an activation code, and confirming posts the IMEI, user id and code; on a success status the
 * user is dropped from the local list. Both requests send the login cookie with a language tag and
 * show a loading indicator that each overridden callback hides.
 */
package vn.m1s.mkid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;
import vn.m1s.mkid.common.JsonUtil;
import vn.m1s.mkid.model.UserInfo;

public class UserActivity extends BaseFragmentActivity {

	private ListView listView;
	private String deviceImei;
	/**
	 * Shared by the adapter, the click handlers and both response handlers; the load replaces it
	 * with a new list, so readers must go through the field rather than keep a reference.
	 */
	private List<UserInfo> listUserInfo = new ArrayList<>();
	private UserListAdapter userListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		// Sent as the "imei" parameter in both the list and the delete requests.
		deviceImei = getIntent().getStringExtra("EXTRA_IMEI");

		initBaseActivity();

		// Find view
		listView = (ListView) findViewById(R.id.listView);
		// Created before the request starts, so the response handler always finds an adapter to
		// notify.
		userListAdapter = new UserListAdapter();

		// Set adapter
		listView.setAdapter(userListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The position indexes listUserInfo directly, matching the adapter, which has no
				// header rows.
				final UserInfo entry = listUserInfo.get(i);
				showPopupInputCode(entry);
			}
		});

		// Call api load user list
		apiLoadUserList();
	}

	/**
	 * Api load user list
	 */
	private void apiLoadUserList() {

		// Config header
		AsyncHttpClient client = new AsyncHttpClient();
		// AsyncHttpClient takes milliseconds, so this is 36 seconds.
		client.setTimeout(36000);
		// Only an English locale maps to "uk"; any other language, for example "fr", is sent as
		// "vi".
		String _lang = getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi";
		// The language cookie is joined to the stored login cookie with a semicolon, so both
		// travel in one Cookie header.
		client.addHeader("Cookie", "PLAY_LANG=" + _lang + ";" + mkidPreference.getLoginCookie());

		// Config api url
		String url = ApiDefine.API_DEVICE_USER_LIST;

		// Config parameter
		RequestParams params = new RequestParams();
		params.put("imei", deviceImei);
		mkidApplication.showLoading(this);

		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i("Response", response.toString());
				// Hidden before parsing, so the indicator clears even when the body cannot be
				// read.
				mkidApplication.hideLoading();

				try {

					// SUCCESS
					if (response.getInt("status") == ApiDefine.SUCCESS) {

						// A malformed data array is only logged here; no alert is shown to the
						// user.
						try {

							// Get json array
							JSONArray arr = JsonUtil.getJSONArray(response, "data");

							// Get list user info
							listUserInfo = new ArrayList<>();
							for (int i = 0; i < arr.length(); i++) {

								// Get json object
								JSONObject obj = arr.getJSONObject(i);

								// Get user info
								UserInfo user = new UserInfo();
								user.parseResponse(obj);

								// Add to list user
								listUserInfo.add(user);
							}

							// Notify data changed
							userListAdapter.notifyDataSetChanged();

						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {

						// Show error alert
						int errorCode = response.getInt("errorCode");
						// If the body lacks errorCode, getInt throws and the outer catch only
						// logs, so no alert appears.
						mkidApplication.showErrorCodeAlert(UserActivity.this, errorCode);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Covers failures with a JSON error body; the overload below covers a non-JSON body,
			// and both show the same network alert.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mkidApplication.hideLoading();

				// Show error alert
				mkidApplication.showErrorNetworkAlert(UserActivity.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				mkidApplication.hideLoading();

				// Show error alert
				mkidApplication.showErrorNetworkAlert(UserActivity.this);
			}
		});
	}

	/**
	 * Show popup input code
	 */
	private void showPopupInputCode(final UserInfo info) {

		// Define view
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_delete_user, null);
		final EditText txtActivationCode = (EditText) dialogView.findViewById(R.id.txtActivationCode);
		// The dialog's only input is the activation code field, read when the positive button is
		// pressed.
		builder.setTitle(R.string.DEVICE_USER_CONFIRM_DELETE).setView(dialogView)

				.setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Read at click time and sent unchanged, even when empty, as the "token"
						// parameter.
						String activationCode = txtActivationCode.getText().toString();
						apiDeleteUserDevice(info, activationCode);
					}
				})

				.setNegativeButton(R.string.NO, null);

		// Show dialog
		final Dialog d = builder.create();
		// Opens the keyboard with the dialog so the code can be typed at once.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		d.show();
	}

	/**
	 * Api delete user device
	 */
	private void apiDeleteUserDevice(final UserInfo info, String activationCode) {

		// Closes the keyboard left open by the dialog before the loading indicator appears.
		mkidApplication.hideSoftKeyboard(this);

		// Config header
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);
		String _lang = getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi";
		client.addHeader("Cookie", "PLAY_LANG=" + _lang + ";" + mkidPreference.getLoginCookie());

		// Config api url
		String url = ApiDefine.API_DELETE_USER_DEVICE;

		// Config parameter
		RequestParams params = new RequestParams();
		params.put("imei", deviceImei);
		// The user id comes from the entry chosen in the list, while the IMEI is the activity's
		// own.
		params.put("usrID", info.getUserId());
		params.put("token", activationCode);

		mkidApplication.showLoading(this);
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.i("Response", response.toString());
				mkidApplication.hideLoading();

				try {

					// SUCCESS
					if (response.getInt("status") == ApiDefine.SUCCESS) {

						// Remove user
						listUserInfo.remove(info);

						// Notify data changed
						userListAdapter.notifyDataSetChanged();

					} else {

						// Show error alert
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(UserActivity.this, errorCode);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				mkidApplication.hideLoading();

				// Show error alert
				mkidApplication.showErrorNetworkAlert(UserActivity.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				mkidApplication.hideLoading();

				// Show error alert
				mkidApplication.showErrorNetworkAlert(UserActivity.this);
			}
		});
	}

	/**
	 * List Adapter Class
	 */
	private class UserListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listUserInfo.size();
		}

		@Override
		public Object getItem(int i) {
			return listUserInfo.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Ids are plain positions, so they change when a user is removed.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Create view
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and the recycled view is ignored, so each row is
			// built from scratch.
			view = inflater.inflate(R.layout.list_user_item, null);

			// Get item element
			final UserInfo entry = listUserInfo.get(i);

			// Set UI for user in list
			ImageView imgDelete = (ImageView) view.findViewById(R.id.imgDelete);
			TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
			TextView txtFullName = (TextView) view.findViewById(R.id.txtFullName);
			TextView txtEmail = (TextView) view.findViewById(R.id.txtEmail);
			// Numbering is 1-based: position 0 shows "1".
			txtNo.setText("" + (i + 1));
			txtFullName.setText(entry.getFullName());
			txtEmail.setText(entry.getEmail());

			// On delete item
			imgDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the same delete dialog as tapping the row itself.
					showPopupInputCode(entry);
				}
			});

			return view;
		}

	}
}
