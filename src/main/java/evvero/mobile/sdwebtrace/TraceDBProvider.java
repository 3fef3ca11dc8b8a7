/*
 * Caches profile, device and per-device SMS limit records in a local SQLite database with three
 * tables keyed by user uid, plus device id for the last two. Each table follows the same pattern:
 * a get query by key, a set upsert that probes for an existing row and then inserts or updates,
 * and synchronized wrappers that open the writable database, delegate, and close it in finally.
 * The save methods wrap the upsert, or for devices a delete followed by inserts of a user's whole
 * list, in a transaction that commits only when every write succeeds. The retrieve methods map
 * columns back by position, so they depend on the column order in onCreate. Device datetimes are
 * stored as text through the shared dateFormat.
 */
package evvero.mobile.sdwebtrace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import evvero.mobile.modules.trace.device.service.DeviceListServiceOutput;
import evvero.mobile.modules.trace.profile.service.ProfileUserServiceOutput;

public class TraceDBProvider extends SQLiteOpenHelper
{

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * and recreates all three tables, so every cached profile, device and SMS limit row is lost.
     */
    public static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "TraceDB";

    /**
     * Column names for the profile table; retrieveProfileInfo reads columns by position, so the
     * order of these columns in onCreate must stay as is.
     */
    private static final String TABLE_PROFILE = "Profile";
    private static final String FIELD_PROFILE_UID = "uid";
    private static final String FIELD_PROFILE_USERNAME = "username";
    private static final String FIELD_PROFILE_COMPANY_NAME = "company_name";
    private static final String FIELD_PROFILE_COUNTRY = "country";
    private static final String FIELD_PROFILE_ADDRESS = "address";
    private static final String FIELD_PROFILE_POSTAL_CODE = "postal_code";
    private static final String FIELD_PROFILE_OFFICE_PHONE = "office_phone";
    private static final String FIELD_PROFILE_MOBILE_PHONE = "mobile_phone";
    private static final String FIELD_PROFILE_EMAIL = "email";
    private static final String FIELD_PROFILE_MAP_ID = "map_id";
    private static final String FIELD_PROFILE_LONGITUDE = "longitude";
    private static final String FIELD_PROFILE_LATITUDE = "latitude";
    private static final String FIELD_PROFILE_X = "x";
    private static final String FIELD_PROFILE_Y = "y";

    /**
     * Device rows are keyed by device id plus user uid, so the same device id can be cached once
     * per user.
     */
    private static final String TABLE_DEVICES = "Devices";
    private static final String FIELD_DEVICES_ID = "id";
    private static final String FIELD_DEVICES_UID = "uid";
    private static final String FIELD_DEVICES_NAME = "name";
    private static final String FIELD_DEVICES_USERNAME = "username";
    private static final String FIELD_DEVICES_DATETIME = "datetime";
    private static final String FIELD_DEVICES_X = "x";
    private static final String FIELD_DEVICES_Y = "y";
    private static final String FIELD_DEVICES_LONGITUDE = "longitude";
    private static final String FIELD_DEVICES_LATITUDE = "latitude";
    private static final String FIELD_DEVICES_SPEED = "speed";
    private static final String FIELD_DEVICES_STREET = "street";
    private static final String FIELD_DEVICES_STATUS = "status";
    private static final String FIELD_DEVICES_HEADING = "heading";
    private static final String FIELD_DEVICES_IMMOBILIZE = "immobilize";

    /**
     * One SMS limit per device and user pair, keyed the same way as Devices.
     */
    private static final String TABLE_DEVICELIMIT = "DeviceLimit";
    private static final String FIELD_DEVICELIMIT_ID = "id";
    private static final String FIELD_DEVICELIMIT_UID = "uid";
    private static final String FIELD_DEVICELIMIT_SMSLIMIT = "smslimit";

    /**
     * Shared pattern for storing and parsing device datetimes: day/month/year, 24-hour time with
     * milliseconds and a numeric zone offset such as +0100; because the offset is written, parse
     * gives back the same instant that was formatted. Locale.ENGLISH keeps the text independent of
     * the device locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS Z", Locale.ENGLISH);

    public TraceDBProvider(Context context)
    {
        // A null cursor factory means default cursors; the name and version decide whether
        // onCreate or onUpgrade runs on first database access.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Declaring uid as INTEGER PRIMARY KEY makes it SQLite's rowid, so a profile insert
        // returns the uid as the new row id.
        String CREATE_PROFILE    = "CREATE TABLE " + TABLE_PROFILE + "("
                                    + FIELD_PROFILE_UID + " INTEGER PRIMARY KEY, "
                                    + FIELD_PROFILE_USERNAME + " TEXT, "
                                    + FIELD_PROFILE_COMPANY_NAME + " TEXT, "
                                    + FIELD_PROFILE_COUNTRY + " TEXT, "
                                    + FIELD_PROFILE_ADDRESS + " TEXT, "
                                    + FIELD_PROFILE_POSTAL_CODE + " TEXT, "
                                    + FIELD_PROFILE_OFFICE_PHONE + " TEXT, "
                                    + FIELD_PROFILE_MOBILE_PHONE + " TEXT, "
                                    + FIELD_PROFILE_EMAIL + " TEXT, "
                                    + FIELD_PROFILE_MAP_ID + " INTEGER, "
                                    + FIELD_PROFILE_LONGITUDE + " REAL, "
                                    + FIELD_PROFILE_LATITUDE + " REAL, "
                                    + FIELD_PROFILE_X + " REAL, "
                                    + FIELD_PROFILE_Y + " REAL"
                                    + ")";
        db.execSQL(CREATE_PROFILE);

        String CREATE_DEVICES   = "CREATE TABLE " + TABLE_DEVICES + "("
                                    + FIELD_DEVICES_ID + " INTEGER, "
                                    + FIELD_DEVICES_UID + " INTEGER, "
                                    + FIELD_DEVICES_NAME + " TEXT, "
                                    + FIELD_DEVICES_USERNAME + " TEXT, "
                                    + FIELD_DEVICES_DATETIME + " TEXT, "
                                    + FIELD_DEVICES_X + " REAL, "
                                    + FIELD_DEVICES_Y + " REAL, "
                                    + FIELD_DEVICES_LONGITUDE + " REAL, "
                                    + FIELD_DEVICES_LATITUDE + " REAL, "
                                    + FIELD_DEVICES_SPEED + " INTEGER, "
                                    + FIELD_DEVICES_STREET + " TEXT, "
                                    + FIELD_DEVICES_STATUS + " INTEGER, "
                                    + FIELD_DEVICES_HEADING + " INTEGER, "
                                    + FIELD_DEVICES_IMMOBILIZE + " TEXT, "
                                    + "PRIMARY KEY(" + FIELD_DEVICES_ID + ", " + FIELD_DEVICES_UID + ")"
                                    + ")";
        db.execSQL(CREATE_DEVICES);

        String DEVICE_SMS_LIMIT = "CREATE TABLE " + TABLE_DEVICELIMIT + "("
                                    + FIELD_DEVICELIMIT_ID + " INTEGER, "
                                    + FIELD_DEVICELIMIT_UID + " INTEGER, "
                                    + FIELD_DEVICELIMIT_SMSLIMIT + " INTEGER, "
                                    + "PRIMARY KEY(" + FIELD_DEVICELIMIT_ID + ", " + FIELD_DEVICELIMIT_UID + ")"
                                    + ")";
        db.execSQL(DEVICE_SMS_LIMIT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version increase throws away all rows and rebuilds the schema; nothing is migrated.
        if(newVersion > oldVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICELIMIT);
            // onCreate runs on the same db handle, so the fresh tables exist before the helper
            // finishes opening the database.
            onCreate(db);
        }
    }

    /**
     * Returns an open cursor over every profile column; the caller owns it and must close it, and
     * the database must stay open while it is read.
     */
    public Cursor getProfileInfo(SQLiteDatabase db, int uid)
    {
        return db.query(TABLE_PROFILE,
                        null,
                        FIELD_PROFILE_UID + "=?",
                        new String[] { String.valueOf(uid) },
                        null, null, null, null);
    }

    /**
     * Synchronized on this helper so the wrappers do not interleave; the database is opened for
     * this one call and closed in finally, even if the write throws.
     */
    public synchronized boolean setProfileInfo(int uid, ProfileUserServiceOutput profileInfo)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            return setProfileInfo(db, uid, profileInfo);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Upsert without a transaction: a probe query decides between insert and update. For uid 7 the
     * first call inserts a row with uid 7 and a later call rewrites every other column of that
     * row; the result is false if the insert returns -1 or the update touches no row.
     */
    public boolean setProfileInfo(SQLiteDatabase db, int uid, ProfileUserServiceOutput profileInfo)
    {
        boolean result = true;
        Cursor cursor = getProfileInfo(db, uid);
        boolean hasRow = false;
        if(cursor != null)
        {
            hasRow = cursor.moveToFirst();
        }
        cursor.close();

        if(!hasRow)
        {
            ContentValues profileContentValues = new ContentValues();
            profileContentValues.put(FIELD_PROFILE_UID, uid);
            profileContentValues.put(FIELD_PROFILE_USERNAME, profileInfo.username);
            profileContentValues.put(FIELD_PROFILE_COMPANY_NAME, profileInfo.companyName);
            profileContentValues.put(FIELD_PROFILE_COUNTRY, profileInfo.country);
            profileContentValues.put(FIELD_PROFILE_ADDRESS, profileInfo.address);
            profileContentValues.put(FIELD_PROFILE_POSTAL_CODE, profileInfo.postalCode);
            profileContentValues.put(FIELD_PROFILE_OFFICE_PHONE, profileInfo.officePhone);
            profileContentValues.put(FIELD_PROFILE_MOBILE_PHONE, profileInfo.mobilePhone);
            profileContentValues.put(FIELD_PROFILE_EMAIL, profileInfo.email);
            profileContentValues.put(FIELD_PROFILE_MAP_ID, profileInfo.mapID);
            profileContentValues.put(FIELD_PROFILE_LONGITUDE, profileInfo.longitude);
            profileContentValues.put(FIELD_PROFILE_LATITUDE, profileInfo.latitude);
            profileContentValues.put(FIELD_PROFILE_X, profileInfo.x);
            profileContentValues.put(FIELD_PROFILE_Y, profileInfo.y);

            // insert reports failure as -1 rather than throwing, for example on a constraint
            // violation.
            long newRowId = db.insert(TABLE_PROFILE, null, profileContentValues);
            result = newRowId != -1;
        }
        else
        {
            // The key is left out of the update values, so the row keeps its uid and only the
            // listed columns change.
            ContentValues profileContentValues = new ContentValues();
            profileContentValues.put(FIELD_PROFILE_USERNAME, profileInfo.username);
            profileContentValues.put(FIELD_PROFILE_COMPANY_NAME, profileInfo.companyName);
            profileContentValues.put(FIELD_PROFILE_COUNTRY, profileInfo.country);
            profileContentValues.put(FIELD_PROFILE_ADDRESS, profileInfo.address);
            profileContentValues.put(FIELD_PROFILE_POSTAL_CODE, profileInfo.postalCode);
            profileContentValues.put(FIELD_PROFILE_OFFICE_PHONE, profileInfo.officePhone);
            profileContentValues.put(FIELD_PROFILE_MOBILE_PHONE, profileInfo.mobilePhone);
            profileContentValues.put(FIELD_PROFILE_EMAIL, profileInfo.email);
            profileContentValues.put(FIELD_PROFILE_MAP_ID, profileInfo.mapID);
            profileContentValues.put(FIELD_PROFILE_LONGITUDE, profileInfo.longitude);
            profileContentValues.put(FIELD_PROFILE_LATITUDE, profileInfo.latitude);
            profileContentValues.put(FIELD_PROFILE_X, profileInfo.x);
            profileContentValues.put(FIELD_PROFILE_Y, profileInfo.y);

            int rowsAffected = db.update(TABLE_PROFILE,
                                         profileContentValues,
                                         FIELD_PROFILE_UID + "=?",
                                         new String[] { String.valueOf(uid) });
            // rowsAffected is 0 if no row matched the uid at update time, which turns the result
            // false.
            result = rowsAffected > 0;
        }
        return result;
    }

    /**
     * Cursor over the device row for one id and uid pair; the caller must close it.
     */
    public Cursor getDeviceInfo(SQLiteDatabase db, int id, int uid)
    {
        return db.query(TABLE_DEVICES,
                        null,
                        FIELD_DEVICES_ID + "=? AND " + FIELD_DEVICES_UID + "=?",
                        new String[] { String.valueOf(id), String.valueOf(uid) },
                        null, null, null, null);
    }

    public synchronized boolean setDeviceInfo(int id, int uid, DeviceListServiceOutput deviceInfo)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            return setDeviceInfo(db, id, uid, deviceInfo);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Same probe-then-insert-or-update pattern as the profile upsert. Lookup and update use the id
     * argument, while the inserted id column takes deviceInfo.deviceID; saveDeviceInfoList passes
     * the same value for both.
     */
    public boolean setDeviceInfo(SQLiteDatabase db, int id, int uid, DeviceListServiceOutput deviceInfo)
    {
        boolean result = true;
        Cursor cursor = getDeviceInfo(db, id, uid);
        boolean hasRow = false;
        if(cursor != null)
        {
            hasRow = cursor.moveToFirst();
            cursor.close();
        }

        if(!hasRow)
        {
            // Insert path: both key columns are written along with every data column.
            ContentValues deviceContentValues = new ContentValues();
            deviceContentValues.put(FIELD_DEVICES_ID, deviceInfo.deviceID);
            deviceContentValues.put(FIELD_DEVICES_UID, uid);
            deviceContentValues.put(FIELD_DEVICES_NAME, deviceInfo.name);
            deviceContentValues.put(FIELD_DEVICES_USERNAME, deviceInfo.currentUsername);
            // A null datetime leaves the column out: an insert stores NULL there, an update keeps
            // the previously stored value.
            if(deviceInfo.datetimeLocal != null)
            {
                deviceContentValues.put(FIELD_DEVICES_DATETIME, dateFormat.format(deviceInfo.datetimeLocal));
            }
            deviceContentValues.put(FIELD_DEVICES_X, deviceInfo.x);
            deviceContentValues.put(FIELD_DEVICES_Y, deviceInfo.y);
            deviceContentValues.put(FIELD_DEVICES_LONGITUDE, deviceInfo.longitude);
            deviceContentValues.put(FIELD_DEVICES_LATITUDE, deviceInfo.latitude);
            deviceContentValues.put(FIELD_DEVICES_SPEED, deviceInfo.speed);
            deviceContentValues.put(FIELD_DEVICES_STREET, deviceInfo.street);
            deviceContentValues.put(FIELD_DEVICES_STATUS, deviceInfo.deviceStatus);
            // The cast to int drops any fractional part of the heading before it goes into the
            // INTEGER column.
            deviceContentValues.put(FIELD_DEVICES_HEADING, (int)deviceInfo.heading);
            // Stored as the text true or false; retrieveDeviceInfoList treats anything other than
            // exactly true as false.
            deviceContentValues.put(FIELD_DEVICES_IMMOBILIZE, deviceInfo.immobilize ? "true" : "false");

            long newRowId = db.insert(TABLE_DEVICES, null, deviceContentValues);
            result = newRowId != -1;
        }
        else
        {
            ContentValues deviceContentValues = new ContentValues();
            deviceContentValues.put(FIELD_DEVICES_NAME, deviceInfo.name);
            deviceContentValues.put(FIELD_DEVICES_USERNAME, deviceInfo.currentUsername);
            if(deviceInfo.datetimeLocal != null)
            {
                deviceContentValues.put(FIELD_DEVICES_DATETIME, dateFormat.format(deviceInfo.datetimeLocal));
            }
            deviceContentValues.put(FIELD_DEVICES_X, deviceInfo.x);
            deviceContentValues.put(FIELD_DEVICES_Y, deviceInfo.y);
            deviceContentValues.put(FIELD_DEVICES_LONGITUDE, deviceInfo.longitude);
            deviceContentValues.put(FIELD_DEVICES_LATITUDE, deviceInfo.latitude);
            deviceContentValues.put(FIELD_DEVICES_SPEED, deviceInfo.speed);
            deviceContentValues.put(FIELD_DEVICES_STREET, deviceInfo.street);
            deviceContentValues.put(FIELD_DEVICES_STATUS, deviceInfo.deviceStatus);
            deviceContentValues.put(FIELD_DEVICES_HEADING, (int)deviceInfo.heading);
            deviceContentValues.put(FIELD_DEVICES_IMMOBILIZE, deviceInfo.immobilize ? "true" : "false");

            int rowsAffected = db.update(TABLE_DEVICES,
                                         deviceContentValues,
                                         FIELD_DEVICES_ID + "=? AND " + FIELD_DEVICES_UID + "=?",
                                         new String[] { String.valueOf(id), String.valueOf(uid) });
            result = rowsAffected > 0;

        }
        return result;
    }

    /**
     * Returns null when no row exists for the uid. Columns are read by index 0 to 13, which
     * follows the CREATE order in onCreate, with index 0 giving userID.
     */
    public synchronized ProfileUserServiceOutput retrieveProfileInfo(int uid)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ProfileUserServiceOutput data = null;
        Cursor cursor = null;
        try
        {
            cursor = db.query(TABLE_PROFILE,
                    null,
                    FIELD_PROFILE_UID + "=?",
                    new String[]{String.valueOf(uid)},
                    null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                data = new ProfileUserServiceOutput();
                data.userID = cursor.getInt(0);
                data.username = cursor.getString(1);
                data.companyName = cursor.getString(2);
                data.country = cursor.getString(3);
                data.address = cursor.getString(4);
                data.postalCode = cursor.getString(5);
                data.officePhone = cursor.getString(6);
                data.mobilePhone = cursor.getString(7);
                data.email = cursor.getString(8);
                data.mapID = cursor.getInt(9);
                data.longitude = cursor.getDouble(10);
                data.latitude = cursor.getDouble(11);
                data.x = cursor.getDouble(12);
                data.y = cursor.getDouble(13);
            }
        }
        finally
        {
            // Cleanup runs even when the query or a getter throws, so neither the cursor nor this
            // short-lived connection is left open.
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                db.close();
            }
        }
        return data;
    }

    /**
     * Runs the profile upsert inside a transaction; returning false before
     * setTransactionSuccessful makes endTransaction roll the write back, and the finally block
     * ends the transaction and closes the database in every case.
     */
    public synchronized boolean saveProfileInfo(int uid, ProfileUserServiceOutput profileInfo)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            boolean result = setProfileInfo(db, uid, profileInfo);
            if(!result)
            {
                return false;
            }

            db.setTransactionSuccessful();
            return true;
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns null, not an empty list, when the query yields no cursor or no rows, so callers must
     * check for null. The projection omits uid, so the indexes used below follow the projection
     * array, not the table order.
     */
    public synchronized ArrayList<DeviceListServiceOutput> retrieveDeviceInfoList(int uid)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<DeviceListServiceOutput> deviceInfoList;
        try
        {
            deviceInfoList = new ArrayList<>();

            // The first argument asks for DISTINCT rows; with the (id, uid) key each row is
            // already unique for one uid.
            Cursor cursor = db.query(true,
                    TABLE_DEVICES,
                    new String[] { FIELD_DEVICES_ID,
                            FIELD_DEVICES_NAME,
                            FIELD_DEVICES_USERNAME,
                            FIELD_DEVICES_DATETIME,
                            FIELD_DEVICES_X,
                            FIELD_DEVICES_Y,
                            FIELD_DEVICES_LONGITUDE,
                            FIELD_DEVICES_LATITUDE,
                            FIELD_DEVICES_SPEED,
                            FIELD_DEVICES_STREET,
                            FIELD_DEVICES_STATUS,
                            FIELD_DEVICES_HEADING,
                            FIELD_DEVICES_IMMOBILIZE},
                    FIELD_DEVICES_UID + "=?",
                    new String[] { String.valueOf(uid) },
                    null, null, null, null);
            if(cursor == null)
            {
                return null;
            }
            if(!cursor.moveToFirst())
            {
                cursor.close();
                return null;
            }
            // Each row becomes a new DeviceListServiceOutput appended in cursor order; the query
            // sets no ORDER BY, so that order is whatever SQLite returns.
            do
            {
                DeviceListServiceOutput deviceInfo = new DeviceListServiceOutput();
                deviceInfo.deviceID = cursor.getInt(0);
                deviceInfo.name = cursor.getString(1);
                deviceInfo.currentUsername = cursor.getString(2);
                try
                {
                    // A NULL or unparsable datetime column makes parse throw; the exception is
                    // ignored and datetimeLocal stays null.
                    deviceInfo.datetimeLocal = dateFormat.parse(cursor.getString(3));
                }
                catch (Exception ignored) { }
                try
                {
                    // UTC wall-clock time combined with the local zone offset
                    SimpleDateFormat utcDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.ENGLISH);
                    // Example: with a default zone of +0200 and a stored instant whose UTC clock
                    // reads 10:00:00.000, the string becomes 10:00:00.000 +0200 with its date,
                    // which parses to 08:00 UTC, an instant shifted back by the offset. If
                    // datetimeLocal is null, format throws, the catch swallows it and datetimeUTC
                    // stays null.
                    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String utcDateTime = utcDateFormat.format(deviceInfo.datetimeLocal);

                    // This formatter uses the default time zone, so the offset is the one in force
                    // at that instant, including any daylight saving shift.
                    SimpleDateFormat zoneOffsetFormat = new SimpleDateFormat("Z", Locale.ENGLISH);
                    utcDateTime += " " + zoneOffsetFormat.format(deviceInfo.datetimeLocal);
                    deviceInfo.datetimeUTC = dateFormat.parse(utcDateTime);
                }
                catch (Exception ignored) { }
                deviceInfo.x = cursor.getDouble(4);
                deviceInfo.y = cursor.getDouble(5);
                deviceInfo.longitude = cursor.getDouble(6);
                deviceInfo.latitude = cursor.getDouble(7);
                deviceInfo.speed = cursor.getInt(8);
                deviceInfo.street = cursor.getString(9);
                deviceInfo.deviceStatus = cursor.getInt(10);
                deviceInfo.heading = cursor.getInt(11);
                deviceInfo.immobilize = "true".equals(cursor.getString(12));

                deviceInfoList.add(deviceInfo);
            }
            while (cursor.moveToNext());

            cursor.close();
        }
        finally
        {
            db.close();
        }
        return deviceInfoList;
    }

    /**
     * Replaces a user's whole device list atomically: all existing rows for the uid are deleted,
     * then each entry is upserted. The first failed write returns false before
     * setTransactionSuccessful, so endTransaction rolls back both the inserts and the delete,
     * leaving the previous list. An empty list clears the user's devices and commits true.
     */
    public synchronized boolean saveDeviceInfoList(int uid, List<DeviceListServiceOutput> deviceInfoList)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        boolean result = true;
        try
        {
            clearDeviceInfoList(db, uid);
            for(DeviceListServiceOutput deviceInfo : deviceInfoList)
            {
                // Each device's own deviceID is passed as the id, so lookup, update and insert use
                // the same key.
                result &= setDeviceInfo(db, deviceInfo.deviceID, uid, deviceInfo);
                if(!result)
                {
                    return false;
                }
            }

            if(result)
            {
                db.setTransactionSuccessful();
                return true;
            }
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
        return false;
    }

    /**
     * Standalone delete of one user's devices, without a transaction; returns the deleted row
     * count.
     */
    public synchronized int clearDeviceInfoList(int uid)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            return clearDeviceInfoList(db, uid);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Returns how many rows were deleted, 0 if the user had none; no transaction is started here,
     * so it joins any transaction the caller has open on db.
     */
    public int clearDeviceInfoList(SQLiteDatabase db, int uid)
    {
        return db.delete(TABLE_DEVICES,
                         FIELD_DEVICES_UID + "=?",
                         new String[] { String.valueOf(uid) });
    }


    /**
     * Transactional form of the SMS limit upsert; a false result rolls the write back.
     */
    public synchronized boolean saveDeviceSmsLimit(int id, int uid, int limit)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            boolean result = setDeviceSmsLimit(db, id, uid, limit);
            if(!result)
            {
                return false;
            }

            db.setTransactionSuccessful();
            return true;
        }
        finally
        {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Cursor over the limit row for one id and uid; the caller closes it.
     */
    public Cursor getDeviceSmsLimit(SQLiteDatabase db, int id, int uid)
    {
        return db.query(TABLE_DEVICELIMIT,
                        null,
                        FIELD_DEVICELIMIT_ID + "=? AND " + FIELD_DEVICELIMIT_UID + "=?",
                        new String[] { String.valueOf(id), String.valueOf(uid) },
                        null, null, null, null);
    }

    /**
     * Non-transactional wrapper: opens, upserts and closes the database under this helper's lock.
     */
    public synchronized boolean setDeviceSmsLimit(int id, int uid, int limit)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            return setDeviceSmsLimit(db, id, uid, limit);
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Upsert keyed by id and uid. The insert uses insertOrThrow so a constraint or SQL error is
     * caught, logged under tag sd, and reported as false through the untouched -1; the update path
     * changes only the limit column.
     */
    public boolean setDeviceSmsLimit(SQLiteDatabase db, int id, int uid, int limit)
    {
        Cursor cursor = getDeviceSmsLimit(db, id, uid);
        boolean hasRow = false;
        if(cursor != null)
        {
            hasRow = cursor.moveToFirst();
            cursor.close();
        }

        boolean result;
        if(!hasRow)
        {
            ContentValues deviceContentValues = new ContentValues();
            deviceContentValues.put(FIELD_DEVICELIMIT_ID, id);
            deviceContentValues.put(FIELD_DEVICELIMIT_UID, uid);
            deviceContentValues.put(FIELD_DEVICELIMIT_SMSLIMIT, limit);
            long newRowId = -1;
            try
            {
                newRowId = db.insertOrThrow(TABLE_DEVICELIMIT, null, deviceContentValues);
            }
            catch (Exception e)
            {
                Log.d("sd", e.getMessage());
            }
            result = newRowId != -1;
        }
        else
        {
            ContentValues deviceContentValues = new ContentValues();
            deviceContentValues.put(FIELD_DEVICELIMIT_SMSLIMIT, limit);
            int rowsAffected = db.update(TABLE_DEVICELIMIT,
                                         deviceContentValues,
                                         FIELD_DEVICELIMIT_ID + "=? AND " + FIELD_DEVICELIMIT_UID + "=?",
                                         new String[] { String.valueOf(id), String.valueOf(uid) });
            result = rowsAffected > 0;
        }
        return result;
    }

    /**
     * Returns 0 when no row exists, so a missing limit reads the same as a stored limit of 0.
     * Index 2 is the smslimit column in the CREATE order.
     */
    public synchronized int retrieveSmsLimit(int id, int uid)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int data = 0;
        Cursor cursor = null;
        try
        {
            cursor = db.query(TABLE_DEVICELIMIT,
                    null,
                    FIELD_DEVICELIMIT_ID + "=? AND " + FIELD_DEVICELIMIT_UID + "=?",
                    new String[]{String.valueOf(id), String.valueOf(uid)},
                    null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                data = cursor.getInt(2);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                db.close();
            }
        }
        return data;
    }
    
}
