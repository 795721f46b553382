/*
 * Keeps a local SQLite cache of devices in one Device table keyed by imei, with each DeviceInfo
 * field in its own column. saveListDevice replaces the whole table with a given list, the query
 * methods rebuild DeviceInfo objects column by column, and the delete methods remove one row or
 * all rows. Every method opens its own database handle and closes it before returning, so no
 * connection is held between calls.
 */
package vn.m1s.mkid.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.devsmart.StringUtils;

import java.util.ArrayList;
import java.util.List;

import vn.m1s.mkid.model.DeviceInfo;

public class MkidDatabase extends SQLiteOpenHelper {

    /**
     * Raising or lowering this number makes onUpgrade or onDowngrade drop and recreate the Device
     * table, so every cached device is lost until it is saved again.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_NAME = "Mkid";

    private static final String TABLE_DEVICE = "Device";

    private static final String KEY_DEVICE_IMEI = "imei";
    private static final String KEY_DEVICE_NAME = "name";
    private static final String KEY_DEVICE_PHONE = "phone";
    private static final String KEY_DEVICE_AVATAR = "avatar";
    private static final String KEY_DEVICE_INTERVAL = "interval";
    private static final String KEY_DEVICE_STATUS = "status";
    private static final String KEY_DEVICE_VERSION = "version";

    public MkidDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("DB", "Create DB");
        // imei is the primary key, so at most one row per device can exist.
        String CREATE_DEVICE_TABLE = "CREATE TABLE " + TABLE_DEVICE + "("
                + KEY_DEVICE_IMEI + " TEXT PRIMARY KEY ,"
                + KEY_DEVICE_NAME + " TEXT,"
                + KEY_DEVICE_PHONE + " TEXT,"
                + KEY_DEVICE_AVATAR + " TEXT,"
                + KEY_DEVICE_INTERVAL + " INT,"
                + KEY_DEVICE_STATUS + " INT,"
                + KEY_DEVICE_VERSION + " INT" + ")";

        db.execSQL(CREATE_DEVICE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DB", "Upgrade DB");
        // There is no migration: the old table and its rows are discarded and onCreate builds an
        // empty one.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        onCreate(db);
    }

    public void saveListDevice(List<DeviceInfo> listDeviceInfo) {
        // Old rows are cleared first through a separate handle that deleteAllDevice opens and
        // closes, so an empty list leaves an empty table.
        deleteAllDevice();
        SQLiteDatabase db = getWritableDatabase();
        // One ContentValues is reused for every device; all seven keys are put again on each pass,
        // so no value carries over from the previous device.
        ContentValues values = new ContentValues();
        // If the list holds two entries with the same imei, the primary key makes the later insert
        // fail; SQLiteDatabase.insert reports that by returning -1, which is not checked here, so
        // the first entry is kept.
        for (DeviceInfo deviceInfo : listDeviceInfo) {
            values.put(KEY_DEVICE_IMEI, deviceInfo.getDeviceImei());
            values.put(KEY_DEVICE_NAME, deviceInfo.getDeviceName());
            values.put(KEY_DEVICE_PHONE, deviceInfo.getDevicePhone());
            values.put(KEY_DEVICE_AVATAR, deviceInfo.getAvatar());
            values.put(KEY_DEVICE_INTERVAL, deviceInfo.getDeviceInterval());
            values.put(KEY_DEVICE_STATUS, deviceInfo.getVerifyStatusSIM());
            values.put(KEY_DEVICE_VERSION, deviceInfo.getMkidVersion());

            // Inserting Row
            db.insert(TABLE_DEVICE, null, values);
        }
        db.close();
    }

    public DeviceInfo getDeviceInfo(String imei) {
        DeviceInfo deviceInfo = null;
        // An empty imei returns null without opening the database; null is also returned when no
        // row matches.
        if (StringUtils.isEmptyString(imei) == false) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(TABLE_DEVICE, new String[]{
                            KEY_DEVICE_IMEI,
                            KEY_DEVICE_NAME,
                            KEY_DEVICE_PHONE,
                            KEY_DEVICE_AVATAR,
                            KEY_DEVICE_INTERVAL,
                            KEY_DEVICE_STATUS,
                            KEY_DEVICE_VERSION},
                    KEY_DEVICE_IMEI + " = ?", new String[]{imei}, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is read, and the imei key allows no more than one. Indices 0
                // to 6 follow the projection order above.
                cursor.moveToFirst();
                deviceInfo = new DeviceInfo();
                deviceInfo.setDeviceImei(cursor.getString(0));
                deviceInfo.setDeviceName(cursor.getString(1));
                deviceInfo.setDevicePhone(cursor.getString(2));
                deviceInfo.setAvatar(cursor.getString(3));
                deviceInfo.setDeviceInterval(cursor.getInt(4));
                deviceInfo.setVerifyStatusSIM(cursor.getInt(5));
                deviceInfo.setMkidVersion(cursor.getInt(6));
            }

            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return deviceInfo;
    }

    public List<DeviceInfo> getListDeviceInfo() {
        List<DeviceInfo> listDeviceInfo = new ArrayList<>();

        String selectQuery = "SELECT " + KEY_DEVICE_IMEI + ", "
                + KEY_DEVICE_NAME + ", "
                + KEY_DEVICE_PHONE + ", "
                + KEY_DEVICE_AVATAR + ", "
                + KEY_DEVICE_INTERVAL + ", "
                + KEY_DEVICE_STATUS + ", "
                + KEY_DEVICE_VERSION
                + " FROM " + TABLE_DEVICE;

        // Collects every row, in no set order, into a new list; an empty table yields an empty
        // list, never null.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst is false on an empty result, which skips the do-while so no row is read from
        // an empty cursor.
        if (cursor.moveToFirst()) {
            do {

                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setDeviceImei(cursor.getString(0));
                deviceInfo.setDeviceName(cursor.getString(1));
                deviceInfo.setDevicePhone(cursor.getString(2));
                deviceInfo.setAvatar(cursor.getString(3));
                deviceInfo.setDeviceInterval(cursor.getInt(4));
                deviceInfo.setVerifyStatusSIM(cursor.getInt(5));
                deviceInfo.setMkidVersion(cursor.getInt(6));

                listDeviceInfo.add(deviceInfo);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        db.close();
        return listDeviceInfo;
    }

    public int getDeviceCount() {
        String selectQuery = "SELECT " + KEY_DEVICE_IMEI + ", "
                + KEY_DEVICE_NAME + ", "
                + KEY_DEVICE_PHONE + ", "
                + KEY_DEVICE_AVATAR + ", "
                + KEY_DEVICE_INTERVAL + ", "
                + KEY_DEVICE_STATUS + ", "
                + KEY_DEVICE_VERSION
                + " FROM " + TABLE_DEVICE;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Counts rows by fetching all columns and taking the cursor's row count; three saved
        // devices give 3.
        int cnt = cursor.getCount();
        cursor.close();
        db.close();

        return cnt;
    }

    public void deleteDeviceInfo(String imei) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes the row whose imei matches; an imei with no row changes nothing.
        db.delete(TABLE_DEVICE, KEY_DEVICE_IMEI + " = ?", new String[]{imei});
        db.close();
    }

    public void deleteAllDevice() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row but keeps the table.
        db.delete(TABLE_DEVICE, null, null);
        db.close();
    }
}
