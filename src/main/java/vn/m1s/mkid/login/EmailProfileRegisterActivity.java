/*
 * Lets a newly registered user set a full name, a phone number and an optional avatar taken with
 * the camera or picked from the gallery, then sends them as a multipart POST. The chosen picture's
 * path is kept in imagePath and survives activity recreation through the saved-instance bundle.
 * resizeBitmap decodes that file down-sampled, rotates it by its EXIF orientation, shows it and
 * writes a JPEG copy named after the user id into the external-storage "mkid" folder. On submit,
 * UploadThread runs apiUpdateProfile off the main thread; that method rebuilds the JPEG copy,
 * attaches it, stores the returned cookie and returns the parsed JSON. On success the edited
 * fields are saved to preferences before the map screen opens.
 */
package vn.m1s.mkid.login;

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

public class EmailProfileRegisterActivity extends BaseActivity {

    private AQuery aQuery;
    private CircleImageView imgAvatar;
    private EditText txtFullName;
    private EditText txtPhoneNumber;

    /**
     * Latest decoded, scaled and rotated avatar; resizeBitmap also uses it as the source when
     * given a null path, and callers check it for null to detect a failed decode.
     */
    private Bitmap photoBitmap;
    private Uri imageUri;
    /**
     * Path of the chosen avatar file. getTempUri sets it before the camera opens, and the gallery
     * branch sets it from the media-store row; while it is empty, no avatar part is uploaded and
     * the stored avatar is left unchanged.
     */
    private String imagePath;
    /**
     * Taken from the launching intent and sent as the "id" form field; it is null when the extra
     * is absent.
     */
    private String registerId;
    private File imageFile;

    private static final String IMAGE_DIRECTORY_NAME = "mkid";
    private static final String PROFILE_PICTURE = "profiles";

    /**
     * The two request codes let onActivityResult tell a camera capture from a gallery pick.
     */
    private static final int CAMERA_REQUEST_CODE = 101;
    private static final int RESULT_LOAD_IMAGE = 102;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_profile_register);

        registerId = getIntent().getStringExtra("EXTRA_REGISTER_ID");
        // The activity can be recreated while the camera app is in front; restoring imagePath lets
        // the camera result find the file that getTempUri prepared.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }

        initBaseActivity();

        aQuery = new AQuery(this);

        // Get View
        txtFullName = (EditText) findViewById(R.id.txtFullName);
        txtPhoneNumber = (EditText) findViewById(R.id.txtPhoneNumber);
        imgAvatar = (CircleImageView) findViewById(R.id.imgAvatar);

        // Display avatar
        displayUserInfo();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    /**
     * Prefills the form from the stored user; AQuery loads the avatar URL asynchronously, and
     * rotate(true) turns it upright by its EXIF orientation.
     */
    private void displayUserInfo() {
        txtFullName.setText(userInfo.getFullName());
        txtPhoneNumber.setText(userInfo.getPhone());

        BitmapAjaxCallback cb = new BitmapAjaxCallback();
        cb.url(userInfo.getAvatar()).rotate(true);
        aQuery.id(imgAvatar).image(cb);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera app wrote the photo into the file named by EXTRA_OUTPUT, so it is decoded
        // from imagePath rather than from the intent data.
        if (CAMERA_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {

            resizeBitmap(imagePath);
            if (photoBitmap != null) {
                imgAvatar.setImageBitmap(photoBitmap);
            } else {
                mkidApplication.showErrorAlert(EmailProfileRegisterActivity.this,
                        getResources().getString(R.string.dialog_title_error),
                        getResources().getString(R.string.NOT_FOUND_IMAGE));
            }

        } else if (CAMERA_REQUEST_CODE == requestCode) {
            // Cancelled: the empty file made for the camera holds no photo.
            imagePath = null;
        } else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            // A gallery pick returns a content URI, which is mapped to a file path because
            // resizeBitmap and the upload read plain files.
            Uri contentURI = data.getData();
            imagePath = this.getRealPathFromURI(contentURI);
            resizeBitmap(imagePath);

            if (photoBitmap != null) {
                imgAvatar.setImageBitmap(photoBitmap);
            } else {
                mkidApplication.showErrorAlert(EmailProfileRegisterActivity.this,
                        getResources().getString(R.string.dialog_title_error),
                        getResources().getString(R.string.NOT_FOUND_IMAGE));
            }

        }
    }

    /**
     * Reads the DATA column of the first matching row; it returns null when the resolver gives no
     * cursor or the cursor has no rows, and it closes the cursor on both row branches.
     */
    public String getRealPathFromURI(Uri contentURI) {
        String result = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentURI, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                result = cursor.getString(column_index);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds a two-item chooser; the listener's index follows the array order, so 0 is the camera
     * and 1 is the gallery.
     */
    private Dialog showSelectPictureAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setAdapter(
                        new ArrayAdapter<>(
                                this,
                                android.R.layout.simple_selectable_list_item, new String[]{"Camera", "Gallery"}),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // Besides returning the URI, getTempUri sets imagePath and
                                    // imageFile as side effects, which is how the result handler
                                    // knows where the photo landed.
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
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
     * Prepares an empty file named Camera_<millis>.jpg in the profiles folder and returns a file
     * URI to it; an IOException is only logged, and the URI is returned anyway.
     */
    private Uri getTempUri() {
        imageFile = null;
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY_NAME);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        File mediaPictureDir = new File(Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY_NAME + "/" + PROFILE_PICTURE);
        if (!mediaPictureDir.exists()) {
            mediaPictureDir.mkdir();
        }
        imagePath = Environment.getExternalStorageDirectory() + "/" + IMAGE_DIRECTORY_NAME + "/"
                + PROFILE_PICTURE +"/" + "Camera_" + System.currentTimeMillis() + ".jpg";

        imageFile = new File(imagePath);

        // An existing file with the same name is removed first, so the camera writes into a fresh
        // empty file.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        if (!imageFile.exists()) {
            try {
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
     * Decodes the image at fileName in two passes, first reading only its bounds and then reading
     * pixels with a sample size. The sample size comes from the file size in kB rather than the
     * dimensions: 800,000 bytes gives 800 kB, which selects scale 4, so a 4000x3000 photo decodes
     * to about 1000x750. The result is rotated, stored in photoBitmap and re-encoded to
     * <storage>/mkid/<userId>.jpg. Any exception is only logged.
     */
    private void resizeBitmap(String fileName) {
        try {
            int width_tmp = 0, height_tmp = 0;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills in outWidth and outHeight without
            // allocating pixels.
            o.inJustDecodeBounds = true;
            if (fileName != null) {
                BitmapFactory.decodeFile(fileName, o);
                width_tmp = o.outWidth;
                height_tmp = o.outHeight;
                Log.i("Size", width_tmp + "-" + height_tmp);
            } else if (photoBitmap != null) {
                width_tmp = photoBitmap.getWidth();
                height_tmp = photoBitmap.getHeight();
            } else {
                return;
            }

            // The size is read from imagePath; every caller passes imagePath as fileName, so both
            // name the same file. Dividing by 1000 gives kB.
            long size_file = getFileSize(new File(imagePath)) / 1000;
            int scale = 1;

            // Boundaries: exactly 250 gives 2, exactly 1500 gives 8, exactly 4500 gives 12 because
            // the <=4500 test comes first. BitmapFactory rounds inSampleSize down to a power of
            // two, so 12 behaves like 8.
            if (size_file <= 250) {
                scale = 2;
            } else if (size_file > 250 && size_file < 1500) {
                scale = 4;
            } else if (size_file >= 1500 && size_file < 3000) {
                scale = 8;
            } else if (size_file >= 3000 && size_file <= 4500) {
                scale = 12;
            } else if (size_file >= 4500) {
                scale = 16;
            }

            if (scale == 0) {
                scale = 1;
            }

            if (fileName != null) {
                o.inJustDecodeBounds = false;
                o.inSampleSize = scale;
                // Decode with inSampleSize
                photoBitmap = BitmapFactory.decodeFile(fileName, o);

            } else {
                // Without a file, the existing bitmap is scaled in memory by integer division of
                // its size.
                photoBitmap = Bitmap.createScaledBitmap(photoBitmap,
                        width_tmp / scale, height_tmp / scale, true);

            }

            photoBitmap = rotateImage(photoBitmap, fileName);

            // Bitmap to File
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            File f = new File(Environment.getExternalStorageDirectory()
                    + File.separator + IMAGE_DIRECTORY_NAME
                    + File.separator + userInfo.getUserId() + ".jpg");

            // The mkid folder must exist before createNewFile, which does not create parent
            // directories.
            createIfNotDirectory();
            if (f.exists())
                f.delete();
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);

            // The stream is closed in finally even when the write throws.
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
     * Maps EXIF orientation to a clockwise rotation of 90, 180 or 270 degrees. Any other value
     * leaves the identity matrix, so createBitmap returns a same-orientation copy, and on any
     * failure the input bitmap is returned as is.
     */
    private Bitmap rotateImage(Bitmap bitmap, String fileName) {
        Bitmap resultBitmap = bitmap;
        try {
            ExifInterface exifInterface = new ExifInterface(fileName);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.i("Rotate", orientation+"");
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

    /**
     * mkdir creates only this single level, which is enough because the storage root already
     * exists.
     */
    private void createIfNotDirectory() {
        File f = new File(Environment.getExternalStorageDirectory()
                + File.separator + IMAGE_DIRECTORY_NAME);
        if (!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * A missing file or null gives 0 and a plain file gives its length. A directory is walked
     * breadth-first, using the list as a FIFO queue, and the length of every entry is summed,
     * including the entries for subdirectories.
     */
    public long getFileSize(final File file) {
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        final List<File> dirs = new LinkedList<File>();
        dirs.add(file);
        long result = 0;
        while (!dirs.isEmpty()) {
            final File dir = dirs.remove(0);
            if (!dir.exists())
                continue;
            final File[] listFiles = dir.listFiles();
            if (listFiles == null || listFiles.length == 0)
                continue;
            for (final File child : listFiles) {
                result += child.length();
                if (child.isDirectory())
                    dirs.add(child);
            }
        }
        return result;
    }

    // Event
    public void onChangePictureClick(View view) {
        // A new dialog is built on every click, so no dialog state carries over between uses.
        showSelectPictureAlertDialog().show();
    }

    /**
     * Checks run in order (name, phone presence, phone format), and the first failure shows an
     * alert and stops the submit.
     */
    public void onUpdateProfileClick(View view) {
        String fullName = txtFullName.getText().toString();
        String phoneNumber = txtPhoneNumber.getText().toString();

        if (StringUtils.isEmptyString(fullName)) {
            mkidApplication.showErrorAlert(EmailProfileRegisterActivity.this,
                    getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.missing_fullname));
            return;
        }
        if (StringUtils.isEmptyString(phoneNumber)) {
            mkidApplication.showErrorAlert(EmailProfileRegisterActivity.this,
                    getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.missing_phone));
            return;
        }

        // The phone number must be an optional leading + followed by 7 to 20 digits:
        // "+84901234567" passes, while "090-123" fails on the hyphen.
        boolean phoneOk = phoneNumber.matches("^\\+?\\d{7,20}$");
        if (!phoneOk) {
            mkidApplication.showErrorAlert(EmailProfileRegisterActivity.this,
                    getResources().getString(R.string.dialog_title_error),
                    getResources().getString(R.string.profile_invalid_phone));
            return;
        }
        // A fresh task is needed on every submit because an AsyncTask instance can be executed
        // only once.
        UploadThread uploadThread = new UploadThread(fullName, phoneNumber);
        uploadThread.execute();
    }

    /**
     * The loading indicator is shown in onPreExecute on the UI thread, the network call runs in
     * doInBackground, and the result is handled in onPostExecute back on the UI thread.
     */
    private class UploadThread extends AsyncTask<Void, Void, JSONObject> {

        private String fullName;
        private String phoneNumber;

        public UploadThread(String fullName, String phoneNumber) {
            this.fullName = fullName;
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {

            return apiUpdateProfile(fullName, phoneNumber);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mkidApplication.showLoading(EmailProfileRegisterActivity.this);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            mkidApplication.hideLoading();


            // apiUpdateProfile returns null for any exception during the request or JSON parsing,
            // which is reported here as a network error.
            if (response == null) {
                mkidApplication.showErrorNetworkAlert(EmailProfileRegisterActivity.this);
            } else {
                try {
                    int status = response.getInt("status");

                    if (status == ApiDefine.SUCCESS) {

                        // The stored record is reloaded before it is edited, so only phone, name
                        // and, when a new picture was chosen, the avatar path change before it is
                        // saved back.
                        userInfo = mkidPreference.getUserInfo();

                        userInfo.setPhone(this.phoneNumber);
                        userInfo.setFullName(this.fullName);

                        if (!StringUtils.isEmptyString(imagePath)) {
                            // The avatar is stored as the local JPEG path written by resizeBitmap,
                            // not as a server URL.
                            userInfo.setAvatar(Environment.getExternalStorageDirectory() + File.separator + IMAGE_DIRECTORY_NAME + File.separator + userInfo.getUserId() + ".jpg");
                        }

                        mkidPreference.saveUserInfo(userInfo);
                        mkidApplication.gotoMapScreen(EmailProfileRegisterActivity.this);
                    } else {
                        int errorCode = response.getInt("errorCode");
                        mkidApplication.showErrorCodeAlert(EmailProfileRegisterActivity.this, errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Runs on the background thread and executes the POST synchronously through the client's
     * underlying HttpClient. The 36000 ms timeout set on the client applies here. It returns the
     * parsed JSON body, or null after any exception.
     */
    private JSONObject apiUpdateProfile(String fullName, String phoneNumber) {

        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(36000);
            // Http Post
            HttpPost post = new HttpPost(ApiDefine.API_EMAIL_REGISTER);
            // Only an "en" locale maps to "uk"; every other language is sent as "vi". The value
            // goes in a PLAY_LANG cookie placed in front of the stored login cookie.
            String langCode = getResources().getConfiguration().locale.getLanguage();
            if (langCode.equals("en"))
                langCode = "uk";
            else
                langCode = "vi";
            String cookie = "PLAY_LANG" + "=" + langCode + ";" + mkidPreference.getLoginCookie();
            post.addHeader("Cookie", cookie);

            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // The name is sent with an explicit UTF-8 text/plain type so that non-ASCII characters
            // survive; phone and id use the builder's default type.
            entityBuilder.addTextBody("username", fullName, ContentType.create("text/plain", Charset.forName("UTF-8")));
            entityBuilder.addTextBody("phone", phoneNumber);
            entityBuilder.addTextBody("id", registerId);

            entityBuilder.setCharset(Charset.forName("UTF-8"));

            if (!StringUtils.isEmptyString(imagePath)) {
                try {
                    // The JPEG copy is rebuilt from imagePath right before it is attached, so the
                    // uploaded file matches the current selection.
                    resizeBitmap(imagePath);
                    File f = new File(Environment.getExternalStorageDirectory()
                            + File.separator + IMAGE_DIRECTORY_NAME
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

            // Only the first Set-Cookie header is kept; when none is present, an empty string is
            // saved over the previous cookie.
            String loginCookie = "";
            for (Header h : response.getAllHeaders()) {
                Log.i("Header", h.getName());
                if (h.getName().equals("Set-Cookie")) {
                    loginCookie = h.getValue();
                    break;
                }
            }
            mkidPreference.saveLoginCookie(loginCookie);

            // A body that is not JSON throws here, and the catch turns it into a null result.
            return new JSONObject(result);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
