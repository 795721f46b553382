/*
 * Lets the signed-in user edit their name, phone and email, change their avatar, and verify the
 * phone with an SMS code. The form is filled from the inherited userInfo. Saving sends a multipart
 * POST from an AsyncTask, then writes the edited values back into the stored user info. A new
 * picture comes from the camera (written to a temp file) or from the gallery (a content URI turned
 * into a path). onActivityResult records it as imagePath, and resizeBitmap downsamples it, fixes
 * its orientation and writes it to <userId>.jpg, the file the upload attaches. Phone verification
 * goes from a confirm dialog to a code dialog that sends the SMS, with a one-second timer that
 * keeps the resend link disabled for 120 seconds.
 */
package vn.m1s.mkid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.devsmart.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.m1s.mkid.BaseFragmentActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;

public class ProfileActivity extends BaseFragmentActivity {

	private EditText txtFullName;
	private EditText txtEmail;
	private EditText txtPhoneNumber;
	private TextView lblVerifyInfo;
	private ImageView btnVerify;
	private CircleImageView imgAvatar;

	/**
	 * Folder under external storage that holds the resized avatar <userId>.jpg and the
	 * PROFILE_PICTURE subfolder used for camera shots.
	 */
	private final static String IMAGE_DIRECTORY_NAME = "mkid";
	private final static String PROFILE_PICTURE = "profiles";
	private final static int CAMERA_REQUEST_CODE = 101;
	private static final int RESULT_LOAD_IMAGE = 102;
	/**
	 * Last decoded picture; resizeBitmap overwrites it and onActivityResult shows it in imgAvatar.
	 */
	private Bitmap photoBitmap;
	private Uri imageUri;
	/**
	 * Path of the chosen picture; when non-empty, a save attaches the resized avatar and points
	 * the stored avatar at the local file.
	 */
	private String imagePath;
	/**
	 * Temp file the camera writes into, set by getTempUri before the camera starts and read back
	 * in onActivityResult.
	 */
	private File imageFile;
	private AQuery aQuery;
	private Dialog dialogPhoneVerify;
	private TextView dlgTxtResendCode;
	/**
	 * One-second ticker for the resend countdown; null whenever no countdown is running, so
	 * startSendVerifyCodeTimer can tell whether to create one.
	 */
	private Timer timerVerify;
	private EditText dlgTxtVerifyCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initBaseActivity and aQuery must be ready before displayUserInfo, which reads userInfo
		// and loads the avatar through aQuery.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		initBaseActivity();

		aQuery = new AQuery(this);
		
		txtFullName = (EditText) findViewById(R.id.txtFullName);
		txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNumber);
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		
		// Pressing Done on the keyboard in the email field, the last field, submits the form just
		// as the update button does.
		txtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ProfileActivity.this.onUpdateProfileClick(v);
					handled = true;
				}
				return handled;
			}
		});
		
		
		imgAvatar = (CircleImageView) findViewById(R.id.imgAvatar);
		
		btnVerify = (ImageView) findViewById(R.id.btnVerify);

		lblVerifyInfo = (TextView) findViewById(R.id.lblVerifyInfo);

		displayUserInfo();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	protected void onDestroy() {
		// Cancelling the timer stops its thread from posting countdown updates after the activity
		// is gone.
		super.onDestroy();
		if (timerVerify != null) {
			timerVerify.cancel();
			timerVerify = null;
		}
	};

	/**
	 * Copies the stored values into the form and loads the avatar URL with EXIF rotation on. The
	 * phone counts as verified only when it is non-empty and isMobileValidate is true, so an empty
	 * phone always shows the warning.
	 */
	private void displayUserInfo() {
		txtFullName.setText(userInfo.getFullName());
		txtPhoneNumber.setText(userInfo.getPhone());
		txtEmail.setText(userInfo.getEmail());

		BitmapAjaxCallback cb = new BitmapAjaxCallback();
        cb.url(userInfo.getAvatar()).rotate(true);
        aQuery.id(imgAvatar).image(cb);

		if (userInfo.getPhone() == null || userInfo.getPhone().equals("") || !userInfo.isMobileValidate()) {

			lblVerifyInfo.setText(getResources().getString(R.string.warning_not_verify));
			lblVerifyInfo.setTextColor(getResources().getColor(R.color.verify_warning));

			btnVerify.setImageResource(R.drawable.icon_warning);

			lblVerifyInfo.setVisibility(View.VISIBLE);
			btnVerify.setVisibility(View.VISIBLE);
			
		} else {

			// Once verified, no countdown is needed, and the phone field is locked so the verified
			// number cannot be edited.
			if (timerVerify != null) {
				timerVerify.cancel();
				timerVerify = null;
			}

			lblVerifyInfo.setText(getResources().getString(R.string.warning_verify));
			lblVerifyInfo.setTextColor(getResources().getColor(R.color.verify_ok));

			btnVerify.setImageResource(R.drawable.icon_star);

			lblVerifyInfo.setVisibility(View.VISIBLE);
			btnVerify.setVisibility(View.VISIBLE);
			txtPhoneNumber.setEnabled(false);
		}
		
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera returns no data here; the picture is in imageFile, which getTempUri set
		// before the camera was launched. Only a taken picture becomes imagePath, so a cancelled
		// camera leaves the earlier pick, or none.
		if (CAMERA_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {

			imagePath = imageFile != null ? imageFile.getPath() : null;
			// resizeBitmap fills photoBitmap and also rewrites <userId>.jpg, so the preview and
			// the later upload come from the same decode.
			resizeBitmap(imagePath);
			if (photoBitmap != null) {
				imgAvatar.setImageBitmap(photoBitmap);
			} else {
				mkidApplication.showErrorAlert(ProfileActivity.this, getResources().getString(R.string.dialog_title_error),
						getResources().getString(R.string.NOT_FOUND_IMAGE));
			}

		} else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
			Uri contentURI = data.getData();
			// Null when the provider gives no file for this URI; the pick is then reported as not
			// found rather than shown as the earlier picture, which photoBitmap still holds.
			imagePath = getRealPathFromURI(contentURI);

			resizeBitmap(imagePath);
			if (imagePath != null && photoBitmap != null) {
				imgAvatar.setImageBitmap(photoBitmap);
			} else {
				mkidApplication.showErrorAlert(ProfileActivity.this, getResources().getString(R.string.dialog_title_error),
						getResources().getString(R.string.NOT_FOUND_IMAGE));
			}
		}
	}

	/**
	 * Maps a content URI to a file path through the DATA column; returns null when there is no
	 * cursor, no DATA column or no row, and closes the cursor in both branches.
	 */
	public String getRealPathFromURI(Uri contentURI) {
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentURI, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				path = cursor.getString(column_index);
				cursor.close();

			} else {
				cursor.close();
			}
		}
		return path;
	}

	private Dialog showSelectPictureAlertDialog() {
		// The adapter order decides the index passed to onClick: 0 is Camera and 1 is Gallery.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setAdapter(
				new ArrayAdapter<String>(ProfileActivity.this, android.R.layout.simple_selectable_list_item, new String[] { "Camera",
						"Gallery" }), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// getTempUri also sets imageFile, whose path onActivityResult takes
							// as imagePath once the camera returns a picture.
							cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
							startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);

						} else if (which == 1) {
							// The gallery result returns with a content URI in data, which
							// onActivityResult converts to a path with getRealPathFromURI.
							Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(i, RESULT_LOAD_IMAGE);
						}
					}
				});

		return builder.create();
	}

	/**
	 * Builds <external storage>/mkid/profiles/Camera_<current millis>.jpg, making the two folder
	 * levels one at a time, and creates it as an empty file. It stores the file in imageFile and
	 * its file URI in imageUri. An IOException is only printed, so imageFile is still set even if
	 * the file could not be created.
	 */
	private Uri getTempUri() {
		imageFile = null;
		File file = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_DIRECTORY_NAME);
		if (!file.exists()) {
			file.mkdir();
		}

		File file2 = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_DIRECTORY_NAME + "/" + PROFILE_PICTURE);
		if (!file2.exists()) {
			file2.mkdir();
		}

		String imagePath = Environment.getExternalStorageDirectory() + "/" + IMAGE_DIRECTORY_NAME + "/" + PROFILE_PICTURE + "/Camera_"
				+ System.currentTimeMillis() + ".jpg";
		imageFile = new File(imagePath);

		if (imageFile.exists()) {
			imageFile.delete();
		}
		if (!imageFile.exists()) {
			try {
				File parent = new File(imageFile.getParent());
				parent.mkdirs();
				imageFile.createNewFile();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Log.i("Create File", imagePath);
		imageUri = Uri.fromFile(imageFile);
		return imageUri;
	}

	/**
	 * Reads the image bounds first without decoding pixels, then picks a sample size from the file
	 * size in kilobytes (bytes / 1000). For example, a 1,200,000-byte file gives 1200, which falls
	 * in the range for 4, so a 4000x3000 photo decodes at about 1000x750. The result is then
	 * turned upright from its EXIF data and written as a quality-100 JPEG to
	 * <external>/mkid/<userId>.jpg, replacing any earlier file. Every exception is caught and
	 * printed, so a failure leaves photoBitmap and the file as they were at that point.
	 */
	private void resizeBitmap(String imagePath) {
		try {
			int inWidth = 0;
			int inHeight = 0;

			BitmapFactory.Options optionBound = new BitmapFactory.Options();
			optionBound.inJustDecodeBounds = true;

			if (imagePath != null) {
				BitmapFactory.decodeFile(imagePath, optionBound);
				inWidth = optionBound.outWidth;
				inHeight = optionBound.outHeight;
				Log.i("Size", inWidth + "-" + inHeight);

			} else {
				if (photoBitmap == null) {
					return;
				}

				inWidth = photoBitmap.getWidth();
				inHeight = photoBitmap.getHeight();
			}

			// The same file-size bands apply whatever the pixel dimensions: a small file is always
			// halved (up to 250 KB gives 2), and 4500 KB or more gives 16.
			long size_file = getFileSize(new File(imagePath)) / 1000;
			int sample_size = 1;

			if (size_file <= 250) {
				sample_size = 2;
			} else if (size_file > 251 && size_file < 1500) {
				sample_size = 4;
			} else if (size_file >= 1500 && size_file < 3000) {
				sample_size = 8;
			} else if (size_file >= 3000 && size_file <= 4500) {
				sample_size = 12;
			} else if (size_file >= 4500) {
				sample_size = 16;
			}

			int sample_ratio = sample_size;

			if (sample_ratio == 0)
				sample_ratio = 1;

			if (imagePath != null) {
				optionBound.inJustDecodeBounds = false;
				// inSampleSize makes the decoder skip pixels, so only the reduced bitmap is ever
				// held in memory.
				optionBound.inSampleSize = sample_ratio;
				photoBitmap = BitmapFactory.decodeFile(imagePath, optionBound);

			} else {
				inWidth /= sample_ratio;
				inHeight /= sample_ratio;
				photoBitmap = Bitmap.createScaledBitmap(photoBitmap, inWidth, inHeight, true);
			}

			// Orientation is read from the original file's EXIF, because the decoded bitmap
			// carries no orientation of its own.
			photoBitmap = rotateImage(photoBitmap, imagePath);

			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bStream);
			byte[] byteArray = bStream.toByteArray();
			File f = new File(Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIRECTORY_NAME + File.separator
					+ userInfo.getUserId() + ".jpg");
			// Ensures the mkid folder exists before creating the output file, for a gallery pick
			// where getTempUri never ran.
			createIfNotDirectory();

			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();

			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(byteArray);
			} finally {
				fo.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps the EXIF orientation tag to a rotation of 90, 180 or 270 degrees. Any other value,
	 * including a missing tag that defaults to normal, uses an identity matrix. If the EXIF read
	 * fails, the exception is printed and the input bitmap is returned as it is.
	 */
	private Bitmap rotateImage(Bitmap bitmap, String imagePath) {
		Bitmap resultBitmap = bitmap;
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Log.i("Rotate", orientation + "");

			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);

			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);

			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
			resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultBitmap;
	}

	private void createIfNotDirectory() {
		File file = new File(Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIRECTORY_NAME);

		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * Returns 0 for null or missing input and the length of a plain file. For a directory, it
	 * walks the tree breadth-first with a queue and adds the length of every entry, including
	 * subdirectory entries themselves. Unreadable or empty directories add nothing.
	 */
	public long getFileSize(File aFile) {
		long size = 0;

		if (aFile == null || !aFile.exists()) {
			return size;

		} else if (!aFile.isDirectory()) {
			size = aFile.length();

		} else {
			final List<File> dirs = new LinkedList<File>();
			dirs.add(aFile);

			while (!dirs.isEmpty()) {
				final File dir = dirs.remove(0);

				if (!dir.exists()) {
					continue;
				}

				final File[] listFiles = dir.listFiles();

				if (listFiles == null || listFiles.length == 0) {
					continue;
				}

				for (final File file : listFiles) {
					size += file.length();

					if (file.isDirectory()) {
						dirs.add(file);
					}

				}
			}
		}

		return size;
	}

	public void onChangePictureClick(View v) {
		Dialog dlgPicture = showSelectPictureAlertDialog();
		// Opens the Camera/Gallery chooser; the chosen source reports back through
		// onActivityResult.
		dlgPicture.show();
	}

	public void onChangePasswordClick(View v) {
		Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
		this.startActivity(changePasswordIntent);
	}

	/**
	 * Does nothing once the phone is verified. The field is matched as a whole against 10 or 11
	 * digits, so "0912345678" passes while "+84912345678" fails on the plus sign. The code is sent
	 * only after the user confirms in a second dialog.
	 */
	public void onResendVerifyCode(View v) {
		if (userInfo.getPhone() == null || userInfo.getPhone().equals("") || !userInfo.isMobileValidate()) {
			final String phoneNumber = txtPhoneNumber.getText().toString();
			boolean phoneOk = phoneNumber.matches("\\d{10,11}$");
			if (!phoneOk) {
				mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error),
						getResources().getString(R.string.profile_invalid_phone));

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.dialog_title_confirm))
						.setMessage(getResources().getString(R.string.label_confirm_verify_phone))
						.setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								// Resend verify code
								showDialogPhoneVerify(phoneNumber);

							}
						}).setNegativeButton(getResources().getString(R.string.NO), null);

				Dialog dialogConfirm = builder.create();
				dialogConfirm.show();
			}
		}

	}

	/**
	 * Checks in a fixed order (name empty, phone empty, phone format) and shows only the first
	 * failure. Email is not validated here. The values read now are the ones saved on success,
	 * even if the fields change while the request runs.
	 */
	public void onUpdateProfileClick(View v) {
		String fullName = txtFullName.getText().toString();
		String phoneNumber = txtPhoneNumber.getText().toString();
		String email = txtEmail.getText().toString();

		if (StringUtils.isEmptyString(fullName)) {
			mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error),
					getResources().getString(R.string.missing_fullname));

		} else if (StringUtils.isEmptyString(phoneNumber)) {
			mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error),
					getResources().getString(R.string.missing_phone));

		} else {
			boolean phoneOk = phoneNumber.matches("\\d{10,11}$");
			if (!phoneOk) {
				mkidApplication.showErrorAlert(this, getResources().getString(R.string.dialog_title_error),
						getResources().getString(R.string.profile_invalid_phone));

			} else {
				UploadThread uploadThread = new UploadThread(email, fullName, phoneNumber);
				uploadThread.execute();

			}
		}

	}

	/**
	 * onPreExecute shows the loading view on the UI thread, doInBackground runs the blocking
	 * request off it, and onPostExecute hides the loading view and applies the result back on the
	 * UI thread.
	 */
	private class UploadThread extends AsyncTask<Void, Void, JSONObject> {

		String fullName;
		String phoneNumber;
		String email;

		public UploadThread(String email, String fullName, String phoneNumber) {
			this.fullName = fullName;
			this.phoneNumber = phoneNumber;
			this.email = email;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return apiUpdateProfile(email, fullName, phoneNumber);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mkidApplication.showLoading(ProfileActivity.this);
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			super.onPostExecute(response);
			mkidApplication.hideLoading();
			// A null response means apiUpdateProfile caught an exception (network, timeout or
			// unparsable JSON), so every such case is reported as a network error.
			if (response == null) {
				mkidApplication.showErrorNetworkAlert(ProfileActivity.this);

			} else {
				try {
					int status = response.getInt("status");

					if (status == ApiDefine.SUCCESS) {

						// Reloads the stored user before applying the edits, so fields this screen
						// does not edit keep their saved values.
						userInfo = mkidPreference.getUserInfo();
						userInfo.setPhone(phoneNumber);
						userInfo.setFullName(fullName);
						userInfo.setEmail(email);

						if (!StringUtils.isEmptyString(imagePath)) {
							// The avatar is pointed at the local resized file rather than a server
							// URL, so the new picture shows right away on this screen and in the
							// menu.
							userInfo.setAvatar(Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIRECTORY_NAME
									+ File.separator + userInfo.getUserId() + ".jpg");
						}

						mkidPreference.saveUserInfo(userInfo);

						displayUserInfo();

						if (menuFragment != null) {
							menuFragment.refreshView(userInfo);
						}

						// The success message goes through showErrorAlert, with only the title
						// marking it as a success.
						mkidApplication.showErrorAlert(ProfileActivity.this, getResources().getString(R.string.dialog_title_success),
								getResources().getString(R.string.success_update_profile));

					} else {
						// Any status other than SUCCESS is expected to carry errorCode. If it is
						// missing, getInt throws and the exception is only printed, so no message
						// appears.
						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(ProfileActivity.this, errorCode);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Runs a blocking POST on the client's underlying HttpClient, so it must only be called off
	 * the UI thread, as UploadThread does. The 36000 ms timeout is 36 seconds. Any exception,
	 * including a non-JSON body, returns null.
	 */
	private JSONObject apiUpdateProfile(String email, String fullName, String phoneNumber) {
		try {

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(36000);
			HttpPost post = new HttpPost(ApiDefine.API_UPDATE_PROFILE);

			// The PLAY_LANG cookie carries one of two codes depending on whether the device locale
			// language is English, followed by the stored login cookie for the session.
			post.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";"
					+ mkidPreference.getLoginCookie());
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The full name is sent in the part named "username" and is typed as UTF-8 plain text
			// so that non-ASCII names survive.
			entityBuilder.addTextBody("username", fullName, ContentType.create("text/plain", Charset.forName("UTF-8")));
			entityBuilder.addTextBody("phone", phoneNumber);
			entityBuilder.addTextBody("email", email);
			entityBuilder.setCharset(Charset.forName("UTF-8"));

			if (!StringUtils.isEmptyString(imagePath)) {

				try {
					// Re-runs the resize so <userId>.jpg is freshly written from imagePath just
					// before it is attached. A failure here only drops the avatar part; the text
					// fields are still sent.
					resizeBitmap(imagePath);
					File f = new File(Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIRECTORY_NAME
							+ File.separator + userInfo.getUserId() + ".jpg");
					entityBuilder.addBinaryBody("avatar", f);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			HttpEntity entity = entityBuilder.build();
			post.setEntity(entity);
			HttpResponse response = client.getHttpClient().execute(post);
			HttpEntity httpEntity = response.getEntity();
			String result = EntityUtils.toString(httpEntity);
			Log.i("result", result);

			return new JSONObject(result);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The send time is saved per phone number before the request goes out, and the countdown later
	 * reads it back from there. The request body is empty; the phone number is used only as the
	 * key for that time.
	 */
	private void apiResendVerifyCodeSms(final String phoneNumber) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";"
				+ mkidPreference.getLoginCookie());
		mkidApplication.showLoading(this);
		mkidPreference.saveSendVerifyCodeAtByPhone(phoneNumber, Calendar.getInstance().getTimeInMillis());
		client.post(ApiDefine.API_SEND_VERIFY_CODE_SMS, null, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				mkidApplication.hideLoading();
				try {
					Log.i("Response", response.toString());
					int status = response.getInt("status");

					// The countdown starts on any parsed reply, including an error status, so the
					// resend link stays disabled either way.
					startSendVerifyCodeTimer(phoneNumber);

					if (status != ApiDefine.SUCCESS) {
						int errorCode = response.getInt("errorCode");

						mkidApplication.showErrorCodeAlert(ProfileActivity.this, errorCode);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The three onFailure overloads cover failed requests with a JSON object, plain text
			// or JSON array body; each hides the loading view and shows the network alert.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(ProfileActivity.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(ProfileActivity.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(ProfileActivity.this);
			}

		});
	}

	/**
	 * The dialog and its views are kept in fields so updateTimerUi can find the resend link. The
	 * first code is sent as soon as the dialog is shown; the link sends it again to the same
	 * number.
	 */
	private void showDialogPhoneVerify(final String phoneNumber) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
		// dialog_phone_verify
		View v = this.getLayoutInflater().inflate(R.layout.dialog_phone_verify, null);
		dlgTxtVerifyCode = (EditText) v.findViewById(R.id.txtActivationCode);
		dlgTxtResendCode = (TextView) v.findViewById(R.id.txtResendVerifyCode);

		dlgTxtResendCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apiResendVerifyCodeSms(phoneNumber);
			}
		});

		builder.setTitle(R.string.dialog_title_sms_verify);
		builder.setView(v).setPositiveButton(getResources().getString(R.string.YES_I_SURE), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String activationCode = dlgTxtVerifyCode.getText().toString();
				// Check verify code
				apiCheckVerifyCodeSms(activationCode);

			}
		}).setNegativeButton(R.string.NO, null);

		dialogPhoneVerify = builder.create();
		// Requests the keyboard for the dialog so the code can be typed right away.
		dialogPhoneVerify.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialogPhoneVerify.show();

		apiResendVerifyCodeSms(phoneNumber);

	}

	/**
	 * Only one timer runs at a time. If one is already running, it keeps counting from the send
	 * time it captured when it was created. The first tick runs at once, then once every second.
	 */
	private void startSendVerifyCodeTimer(String phoneNumber) {
		final long sendVerifyCodeAt = mkidPreference.loadSendVerifyCodeAtByPhone(phoneNumber);
		if (timerVerify == null) {
			timerVerify = new Timer();
			timerVerify.schedule(new TimerTask() {
				@Override
				public void run() {
					updateTimerUi(sendVerifyCodeAt);
				}

			}, 0, 1000);
		}
	}

	private void updateTimerUi(final long sendVerifyCodeAt) {
		// TimerTask runs on a background thread, so the view changes are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Update resend verify link text
				if (dialogPhoneVerify != null && dialogPhoneVerify.isShowing() && dlgTxtResendCode != null) {
					long currentTime = Calendar.getInstance().getTimeInMillis();
					// Resend is allowed 120 seconds after the last send
					long delayInSecond = 120L - (currentTime - sendVerifyCodeAt) / 1000;

					if (delayInSecond > 0) {
						dlgTxtResendCode.setClickable(false);
						dlgTxtResendCode.setText(getResources().getString(R.string.dialog_link_resend_timer_hint, delayInSecond));

					} else {
						dlgTxtResendCode.setClickable(true);
						dlgTxtResendCode.setText(getResources().getString(R.string.dialog_link_resend_click_hint));
						// Setting the timer to null lets the next successful send start a new
						// countdown.
						timerVerify.cancel();
						timerVerify = null;
					}
				}
			}
		});
	}

	/**
	 * Posts the typed code as authenCode with the same language and login cookie. On SUCCESS it
	 * marks the stored user as mobile-validated and redisplays, which stops the countdown and
	 * locks the phone field. Other statuses show the server's error code.
	 */
	private void apiCheckVerifyCodeSms(String authenCode) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(36000);
		client.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals("en") ? "uk" : "vi") + ";"
				+ mkidPreference.getLoginCookie());

		RequestParams params = new RequestParams();
		params.put("authenCode", authenCode);

		mkidApplication.showLoading(this);
		client.post(ApiDefine.API_CHECK_PROFILE_VERIFY_CODE_SMS, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				mkidApplication.hideLoading();
				try {
					Log.i("Response", response.toString());
					int status = response.getInt("status");

					if (status == ApiDefine.SUCCESS) {
						userInfo = mkidPreference.getUserInfo();
						userInfo.setMobileValidate(true);
						mkidPreference.saveUserInfo(userInfo);

						displayUserInfo();

					} else {

						int errorCode = response.getInt("errorCode");
						mkidApplication.showErrorCodeAlert(ProfileActivity.this, errorCode);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(ProfileActivity.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(ProfileActivity.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);

				mkidApplication.hideLoading();
				mkidApplication.showErrorNetworkAlert(ProfileActivity.this);
			}

		});
	}
}
