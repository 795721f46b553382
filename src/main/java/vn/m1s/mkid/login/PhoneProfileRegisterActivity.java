/*
 * Lets a user who came through phone registration confirm their name, phone and email, optionally
 * choose a new avatar from the camera or the gallery, and send everything to the phone-register
 * endpoint as a multipart POST. The chosen image's path is kept in imagePath, which is saved in
 * the instance bundle so it survives the activity being recreated. resizeBitmap decodes that image
 * at a reduced sample size, corrects its EXIF rotation, shows it, and writes it as a JPEG named
 * after the user id under the app folder on external storage. UploadThread builds and sends the
 * request in the background. When it succeeds, it updates and saves the stored user info and then
 * opens the map screen.
 */
package vn.m1s.mkid.login;

import android.app.Activity;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.devsmart.StringUtils;
import com.loopj.android.http.AsyncHttpClient;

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
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

import vn.m1s.mkid.BaseActivity;
import vn.m1s.mkid.R;
import vn.m1s.mkid.api.ApiDefine;

public class PhoneProfileRegisterActivity extends BaseActivity {

    /**
     * These request codes tell camera results apart from gallery results in onActivityResult.
     */
    private static final int CAMERA_REQUEST_CODE = 101, RESULT_LOAD_IMAGE = 102;
    /**
     * These give the folder under the external storage root and its subfolder. Camera captures go
     * to <root>/mkid/profiles/Camera_<millis>.jpg, and the resized avatar goes to
     * <root>/mkid/<userId>.jpg.
     */
    private static final String IMAGE_DIRECTORY_NAME = "mkid", PROFILE_PICTURE = "profiles";
    private AQuery aQuery;
    private EditText txtFullName, txtPhoneNumber, txtEmail;
    private CircleImageView imgAvatar;
    private TextView lblVerifyInfo;
    private ImageView btnVerify;
    private Uri imageUri;
    /**
     * imagePath is the source of the new avatar; when it is null or empty, the upload sends no
     * avatar part. registerId and authenCode come from the launching intent and are posted as the
     * "id" and "authenCode" fields.
     */
    private String imagePath, registerId, authenCode;
    private File imageFile;
    /**
     * This holds the most recent decoded, scaled and rotated image, which is what the avatar view
     * shows.
     */
    private Bitmap photoBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_profile_register);
        registerId = getIntent().getStringExtra("EXTRA_REGISTER_ID");
        authenCode = getIntent().getStringExtra("EXTRA_AUTHEN_CODE");
        // The activity may be recreated while the camera app is in front. Without this restore,
        // onActivityResult would have no path from which to read the captured photo.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
        // displayUserInfo below reads userInfo, a field of the base class, so it runs only after
        // this setup call.
        initBaseActivity();

        aQuery = new AQuery(this);
        txtFullName = (EditText) findViewById(R.id.txtFullName);
        txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNumber);
        txtEmail = (EditText) findViewById(R.id.txtEmail);

        imgAvatar = (CircleImageView) findViewById(R.id.imgAvatar);
        btnVerify = (ImageView) findViewById(R.id.btnVerify);
        lblVerifyInfo = (TextView) findViewById(R.id.lblVerifyInfo);

        displayUserInfo();
        // This keeps the soft keyboard open whenever the screen is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    /**
     * Pre-fills the form from the stored user info and loads the current avatar URL through
     * AQuery, with rotation requested. The phone field is shown but disabled, so the number sent
     * is the stored one; email stays editable.
     */
    private void displayUserInfo() {
        txtFullName.setText(userInfo.getFullName());
        txtPhoneNumber.setText(userInfo.getPhone());
        txtEmail.setText(userInfo.getEmail());
        BitmapAjaxCallback cb=new BitmapAjaxCallback();
        cb.url(userInfo.getAvatar()).rotate(true);
        aQuery.id(imgAvatar).image(cb);
        lblVerifyInfo.setText(getResources().getString(R.string.warning_verify));
        lblVerifyInfo.setTextColor(getResources().getColor(R.color.verify_ok));
        btnVerify.setImageResource(R.drawable.icon_star);
        lblVerifyInfo.setVisibility(View.VISIBLE);
        btnVerify.setVisibility(View.VISIBLE);
        txtEmail.setEnabled(true);
        txtPhoneNumber.setEnabled(false);
    }

    /**
     * On a camera result, the photo was written by the camera app to the file passed as
     * EXTRA_OUTPUT, which is the path already held in imagePath. On a gallery result, the content
     * Uri is first resolved to a file path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((CAMERA_REQUEST_CODE == requestCode) && (resultCode == Activity.RESULT_OK)) {
            resizeBitmap(imagePath);
            // A null bitmap here means the file could not be decoded, so the user gets an error
            // alert instead of a blank avatar.
            if(photoBitmap != null) {
                imgAvatar.setImageBitmap(photoBitmap);
            }
            else {
                mkidApplication.showErrorAlert(PhoneProfileRegisterActivity.this, getResources().getString(R.string.dialog_title_error),
                        getResources().getString(R.string.NOT_FOUND_IMAGE));
            }
        } else if (CAMERA_REQUEST_CODE == requestCode) {
            // Cancelled: the empty file made for the camera holds no photo.
            imagePath = null;
        } else if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK
                && data != null) {
            Uri contentURI = data.getData();
            // When the Uri has no DATA row, this gives null. resizeBitmap then takes its branch
            // that works on the bitmap already held.
            imagePath = getRealPathFromURI(contentURI);
            resizeBitmap(imagePath);
            if(photoBitmap != null) {
                imgAvatar.setImageBitmap(photoBitmap);
            }
            else {
                mkidApplication.showErrorAlert(PhoneProfileRegisterActivity.this, getResources().getString(R.string.dialog_title_error),
                        getResources().getString(R.string.NOT_FOUND_IMAGE));
            }
        }
    }

    /**
     * Queries the MediaStore DATA column for the Uri and returns the first row's file path. It
     * returns null when the resolver gives no cursor or the cursor has no rows, and it closes the
     * cursor in both row cases.
     */
    public String getRealPathFromURI(Uri contentURI) {
        String result = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentURI, proj, null, null, null);
        if (cursor != null) {
            int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                result = cursor.getString(idx);
                cursor.close();
            }
            else {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds a two-item chooser. Position 0 starts the camera with an output file, and position 1
     * opens the gallery picker; the labels are fixed strings rather than resources.
     */
    private Dialog showSelectPictureAlertDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setAdapter(new ArrayAdapter<>(this,
                        android.R.layout.simple_selectable_list_item, new String[]{"Camera", "Gallery"}),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // getTempUri also sets imagePath as a side effect, and
                                    // onActivityResult relies on that to find the capture.
                                    Uri fileUri = getTempUri();
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                    startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                                } else if (which == 1) {
                                    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                                }
                            }
                        });
        return builder.create();
    }

    /**
     * Creates <root>/mkid and <root>/mkid/profiles if needed and picks a file name stamped with
     * the current milliseconds. It removes any file already at that path and creates an empty one,
     * then keeps the path, File and Uri in fields. An IOException is only logged, and the Uri is
     * still returned.
     */
    private Uri getTempUri() {
        imageFile = null;
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_DIRECTORY_NAME);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        File mediaPictureDir = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_DIRECTORY_NAME
                + "/" + PROFILE_PICTURE);

        if (!mediaPictureDir.exists()) {
            mediaPictureDir.mkdir();
        }
        imagePath = Environment.getExternalStorageDirectory() + "/" + IMAGE_DIRECTORY_NAME + "/"
                + PROFILE_PICTURE + "/" + "Camera_" + System.currentTimeMillis() + ".jpg";
        imageFile = new File(imagePath);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        if (!imageFile.exists()) {
            try {
                // mkdirs creates every missing parent, which covers a parent chain the
                // single-level mkdir calls above did not create.
                new File(imageFile.getParent()).mkdirs();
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
     * Works from one of two sources. With a path, it reads the bounds and then decodes the file
     * with inSampleSize. With a null path, it shrinks the bitmap already held by dividing its
     * width and height. Either way it then rotates the result, compresses it to JPEG and
     * overwrites <root>/mkid/<userId>.jpg. Every exception is caught and logged, so callers see
     * failure only through photoBitmap.
     */
    private void resizeBitmap(String strImagePath) {
        try {
            BitmapFactory.Options bmpOpt = null;
            int w = 0;
            int h = 0;

            // With no path, the bitmap already held is the source, and there is nothing to do when
            // none exists yet.
            if (strImagePath == null) {
                bmpOpt = new BitmapFactory.Options();
                bmpOpt.inJustDecodeBounds = true;
                if (photoBitmap == null) {
                    return;
                }
                w = photoBitmap.getWidth();
                h = photoBitmap.getHeight();
            } else {
                bmpOpt = new BitmapFactory.Options();
                bmpOpt.inJustDecodeBounds = true;

                // With inJustDecodeBounds set, decodeFile returns no pixels and only fills
                // outWidth and outHeight. In this branch w and h are used for the log alone.
                BitmapFactory.decodeFile(strImagePath, bmpOpt);

                w = bmpOpt.outWidth;
                h = bmpOpt.outHeight;
                Log.i("Size", "" + w + "-" + h);
            }

            // The size that picks the ratio is measured on the file in the imagePath field, not on
            // the parameter.
            File file = new File(imagePath);

            long length = getFileSize(file);
            // This divides by 1000, not 1024. For example, 2,400,000 bytes gives 2400, which falls
            // in the 1500–3000 band and picks ratio 8.
            long size_file = length / 1000;

            // Sample ratio chosen from the file size in KB
            float ratio;
            // Bands in KB: up to 250 gives 2, 251–1499 gives 4, 1500–2999 gives 8, 3000–4500 gives
            // 12, and anything larger gives 16. A missing file measures 0 and gets 2.
            if (size_file <= 250) {
                ratio = 2;
            } else if (size_file > 250 && size_file < 1500) {
                ratio = 4;
            } else if (size_file >= 1500 && size_file < 3000) {
                ratio = 8;
            } else if (size_file >= 3000 && size_file <= 4500) {
                ratio = 12;
            } else {
                ratio = 16;
            }
            if (ratio == 0) {
                ratio = 1;
            }
            if (strImagePath != null) {
                bmpOpt.inJustDecodeBounds = false;
                // The decoder keeps roughly one pixel in every ratio pixels on each axis and
                // rounds a non-power-of-two value down, so 12 acts as 8. A 4000×3000 photo at
                // ratio 8 decodes to about 500×375.
                bmpOpt.inSampleSize = (int) ratio;
                photoBitmap = BitmapFactory.decodeFile(strImagePath, bmpOpt);
            } else {
                // Integer division applies here; for example, a 1080×1920 bitmap at ratio 4
                // becomes 270×480.
                w = w / (int) ratio;
                h = h / (int) ratio;
                photoBitmap = Bitmap
                        .createScaledBitmap(photoBitmap, w, h, true);
            }

            // Rotate bitmap
            photoBitmap = rotateImage(photoBitmap , strImagePath);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 keeps the JPEG at the decoded resolution with the least compression
            // loss; the size reduction comes only from the sampling above.
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            // This fixed per-user path is overwritten on each call, and apiUpdateProfile attaches
            // the file from the same path.
            File f = new File(Environment.getExternalStorageDirectory()
                    + File.separator + IMAGE_DIRECTORY_NAME + File.separator
                    + userInfo.getUserId() + ".jpg");
            // The output file sits directly in <root>/mkid, so that folder must exist before
            // createNewFile.
            createIfNotDirectory();
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the EXIF orientation of the file and rotates by 90, 180 or 270 degrees to match; any
     * other value leaves an identity matrix, and the bitmap is still copied. A 4000×3000 bitmap
     * tagged ROTATE_90 comes back 3000×4000. Any exception, such as an unreadable file, returns
     * the input unchanged.
     */
    private Bitmap rotateImage(Bitmap bitmap, String imagePath) {
        ExifInterface ei;
        try {
            ei = new ExifInterface(imagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Log.i("Rotate", "" + orientation);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;

                default:
                    break;
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Creates only the top app folder, with a single-level mkdir.
     */
    private void createIfNotDirectory() {
        File f = new File(Environment.getExternalStorageDirectory()
                + File.separator + IMAGE_DIRECTORY_NAME);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * For a regular file, returns its length. For a directory, walks all nested levels
     * breadth-first and adds each child's length, including entries that are themselves
     * directories. A null or missing file gives 0.
     */
    public long getFileSize(File file) {
        long size = 0;
        if (file != null && file.exists()) {
            if (!file.isDirectory()) {
                return file.length();
            }
            final List<File> dirs = new LinkedList<>();
            dirs.add(file);
            while (!dirs.isEmpty()) {
                final File dir = dirs.remove(0);
                if (dir.exists()) {
                    final File[] listFiles = dir.listFiles();
                    if (listFiles != null && listFiles.length != 0) {
                        for (final File child : listFiles) {
                            size += child.length();
                            if (child.isDirectory())
                                dirs.add(child);
                        }
                    }
                }
            }
        }
        return size;
    }

    public void onChangePictureClick(View view) {
        // Opens the camera-or-gallery chooser built above.
        showSelectPictureAlertDialog().show();
    }

    /**
     * Validation runs in order: full name present, phone present, then phone format. Email is not
     * checked, and each failure shows its own alert without sending anything.
     */
    public void onUpdateProfileClick(View view) {
        String fullName = txtFullName.getText().toString();
        String phoneNumber = txtPhoneNumber.getText().toString();
        String email = txtEmail.getText().toString();
        if (StringUtils.isEmptyString(fullName)) {
            mkidApplication.showErrorAlert(PhoneProfileRegisterActivity.this, getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.missing_fullname));
        } else if (StringUtils.isEmptyString(phoneNumber)) {
            mkidApplication.showErrorAlert(PhoneProfileRegisterActivity.this, getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.missing_phone));
        }
        else {
            // The pattern allows one optional leading "+" followed by 7 to 20 digits and nothing
            // else. "+84912345678" passes, "091 234 5678" fails on the spaces, and "123456" fails
            // with only six digits.
            boolean phoneOk = phoneNumber.matches("^\\+{0,1}\\d{7,20}$");
            if(!phoneOk) {
                mkidApplication.showErrorAlert(PhoneProfileRegisterActivity.this, getResources().getString(R.string.dialog_title_error),
                        getResources().getString(R.string.profile_invalid_phone));
            }
            else {
                // The task captures the values typed now, and those same values are written to the
                // stored user info on success.
                UploadThread uploadThread = new UploadThread(email, fullName, phoneNumber);
                uploadThread.execute();
            }
        }
    }

    /**
     * Called from UploadThread's background step. It builds the multipart POST and runs it
     * synchronously on the client's underlying HttpClient, returning the parsed JSON reply or null
     * after any exception, whether from the network or a body that is not JSON.
     */
    private JSONObject apiUpdateProfile(String email, String fullName, String phoneNumber) {
        JSONObject response = null;

        try {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            // The timeout is 36000 ms, or 36 seconds.
            asyncHttpClient.setTimeout(36000);
            HttpPost httpPost = new HttpPost(ApiDefine.API_PHONE_REGISTER);
            // The Cookie header sets PLAY_LANG to "uk" when the device language is "en" and to
            // "vi" otherwise, followed by the stored login cookie.
            httpPost.addHeader("Cookie", "PLAY_LANG=" + (getResources().getConfiguration().locale.getLanguage().equals( "en" ) ? "uk": "vi") + ";" + mkidPreference.getLoginCookie());
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // The full name goes in the "username" part as UTF-8 text/plain, so non-ASCII letters
            // survive; the other text parts use the builder defaults.
            builder.addTextBody("username", fullName, ContentType.create(
                    "text/plain", Charset.forName("UTF-8")));

            builder.addTextBody("phone", phoneNumber);

            builder.addTextBody("email", email);

            builder.addTextBody("id", registerId);
            builder.addTextBody("authenCode", authenCode);
            builder.setCharset(Charset.forName("UTF-8"));
            if (!StringUtils.isEmptyString(imagePath)) {
                try {
                    // This regenerates <root>/mkid/<userId>.jpg from imagePath just before the
                    // file is attached. On this background thread it also replaces photoBitmap.
                    resizeBitmap(imagePath);
                    File f = new File(Environment.getExternalStorageDirectory()
                            + File.separator + IMAGE_DIRECTORY_NAME + File.separator
                            + userInfo.getUserId() + ".jpg");
                    builder.addBinaryBody("avatar", f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            HttpEntity entity = builder.build();
            httpPost.setEntity(entity);
            // This call blocks until the reply arrives, which is why it must run off the main
            // thread, and UploadThread provides that.
            HttpResponse httpResponse = asyncHttpClient.getHttpClient().execute(httpPost);
            entity = httpResponse.getEntity();
            String result = EntityUtils.toString(entity);
            Log.i("result", result);
            // Only the first Set-Cookie header is kept. If there is none, the empty string is
            // saved and replaces the stored cookie.
            String cookie = "";
            Header[] headers = httpResponse.getAllHeaders();
            for (Header header : headers) {
                Log.i("Header", header.getName());
                if (header.getName().equals("Set-Cookie")) {
                    cookie = header.getValue();
                    break;
                }
            }
            mkidPreference.saveLoginCookie(cookie);
            // A body that is not JSON throws here and ends in the catch, so the caller receives
            // null and shows the network alert.
            response = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    /**
     * Runs the upload in three steps: onPreExecute shows the loading indicator on the main thread,
     * doInBackground calls apiUpdateProfile, and onPostExecute hides the indicator and acts on the
     * "status" field.
     */
    private class UploadThread extends AsyncTask<Void, Void, JSONObject> {

        private String fullName, phoneNumber, email;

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
            mkidApplication.showLoading(PhoneProfileRegisterActivity.this);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            mkidApplication.hideLoading();
            if (response == null) {
                mkidApplication.showErrorNetworkAlert(PhoneProfileRegisterActivity.this);
            } else {
                try {
                    int status = response.getInt("status");
                    if (status == ApiDefine.SUCCESS) {
                        // The user info is reloaded from preferences and then overwritten with the
                        // submitted values, and the phone is marked as validated. The avatar
                        // becomes the local JPEG path only when a new image was chosen.
                        userInfo = mkidPreference.getUserInfo();
                        userInfo.setPhone(phoneNumber);
                        userInfo.setFullName(fullName);
                        userInfo.setEmail(email);
                        userInfo.setMobileValidate(true);

                        if (!StringUtils.isEmptyString(imagePath)) {
                            userInfo.setAvatar(Environment.getExternalStorageDirectory()
                                    + File.separator + IMAGE_DIRECTORY_NAME + File.separator
                                    + userInfo.getUserId() + ".jpg");
                        }
                        mkidPreference.saveUserInfo(userInfo);
                        mkidApplication.gotoMapScreen(PhoneProfileRegisterActivity.this);
                    } else {
                        // If "status" or "errorCode" is missing, the JSONException is only logged;
                        // the loading indicator is already hidden and no alert appears.
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(PhoneProfileRegisterActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
