/*
 * Stores three kinds of pending outbound data in one SQLite file: offline request messages, Tamir
 * records carrying a Base64 picture, and a queue of requests handed back to MessagePusher. Every
 * public static method first calls init, so the single helper instance is built lazily from
 * whichever Context arrives first, and then opens a readable or writable database through it. Rows
 * are read oldest first by ascending _ID and deleted by id once handled. Queue rows live in two
 * steps: prepareMessageForPusher inserts them with wait_until 0, which hides them from
 * getFirstMsgInQue until activateMessageForPusher stores a nonzero value.
 */
package il.co.evvelia.amnir.amnirdriver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Base64;

import il.co.evvelia.aipmlib.AL;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper over the file DB_NAME; only one instance is made, through init, and all access
 * goes through the static methods below.
 */
public final class MainDb extends SQLiteOpenHelper {

    /**
     * Private so that the only way to get an instance is init, which keeps the shared singleton
     * the sole owner of the open connection.
     */
    private MainDb(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        AL.logInfo("MainDb constructor");
    }

    /**
     * Idempotent: once singleton is set, later calls return at once and ignore their Context, so
     * the helper keeps the Context from the first call.
     */
    public static void init(Context context) {
        if (singleton != null) {
            return;
        }
        AL.logInfo("MainDb init");
        singleton = new MainDb(context);
    }

    /**
     * Runs when the file has no schema yet; each statement uses "if not exists", so running the
     * same three statements again from onUpgrade is harmless.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AL.logInfo("MainDb onCreate start");
        execSql(db, OffilneMessages.getCreateStatement(), "onCreate", false);
        execSql(db, TamirMessages.getCreateStatement(), "onCreate", false);
        execSql(db, MessageQueue.getCreateStatement(), "onCreate", false);
        AL.logInfo("MainDb onCreate end");
    }

    /**
     * Runs one statement and swallows any SQLException, so a failed statement never stops the ones
     * after it; okIfFails only picks the log level, info for expected failures such as adding a
     * column that already exists, warning otherwise.
     */
    private void execSql(SQLiteDatabase db, String sql, String tag, boolean okIfFails) {
        AL.logInfo(tag + " = [" + sql + "]");
        try {
            db.execSQL(sql);
            AL.logInfo(tag + " succeeded");
        } catch (SQLException e) {
            if (okIfFails) {
                AL.logInfo(tag + " failed (allowed) " + e.getMessage());
            } else {
                AL.logWarning(tag + " failed", e);
            }
        }
    }

    /**
     * True when the Tamir table has at least one row; the limit of 1 means the cursor count is
     * only 0 or 1, so the check stays cheap however many rows wait.
     */
    static public boolean haveTamirMessage(Context context) {
        init(context);
        SQLiteDatabase db = singleton.getReadableDatabase();
        Cursor cursor = db.query(/** table */ TamirMessages.TABLE_NAME,
                /** columns */ new String[]{TamirMessages._ID},
                /** selection */ null, /** selectionArgs */ new String[]{},
                /** groupby */ null, /** having */ null, /** orderBy */ null, /** limit */ "1"
                );
        boolean have = cursor.getCount() > 0;
        cursor.close();
        AL.logInfo("MainDb have Tamir - returning " + have);
        return have;
    }

    /**
     * Same check as haveTamirMessage, applied to the offline-message table.
     */
    static public boolean haveOfflineMessage(Context context) {
        init(context);
        SQLiteDatabase db = singleton.getReadableDatabase();
        Cursor cursor = db.query(/** table */ OffilneMessages.TABLE_NAME,
                /** columns */ new String[]{OffilneMessages._ID},
                /** selection */ null, /** selectionArgs */ new String[]{},
                /** groupby */ null, /** having */ null, /** orderBy */ null, /** limit */ "1"
        );
        boolean have = cursor.getCount() > 0;
        cursor.close();
        AL.logInfo("MainDb have - returning " + have);
        return have;
    }

    /**
     * Inserts one Tamir record and returns its new row id, or -1 if the insert fails; the device
     * serial number is not a parameter but is read from Utils.getDriverId at insert time.
     */
    static public long addTamirMessage(Context context, String recordType, String externalId, String barcode, byte[] pictureData, String volume,
                                       String lat, String lng, String recycleType, int pointId, String isBlocked) {

        // Builds the record timestamp in the device's default time zone; "LL" yields a two-digit
        // numeric month and "Z" appends an offset such as +0200, while Locale.US keeps the digits
        // ASCII whatever the phone's language.
        String timeStamp = new SimpleDateFormat("yyyy-LL-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());

        init(context);
        SQLiteDatabase db = singleton.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(TamirMessages.COLUMN_NAME_RECORD_TYPE, recordType);
        values.put(TamirMessages.COLUMN_NAME_ContainerBarcode, barcode);
        // The raw picture bytes are stored as a single-line Base64 string in a text column, which
        // is also what getTamirFirstMessage returns in the picture field.
        values.put(TamirMessages.COLUMN_NAME_Picture, Base64.encodeToString(pictureData, Base64.NO_WRAP));
        values.put(TamirMessages.COLUMN_NAME_ContainerVolume, volume);
        values.put(TamirMessages.COLUMN_NAME_DeviceSerialNumber, Utils.getDriverId(context));
        values.put(TamirMessages.COLUMN_NAME_ExternalId, externalId);
        values.put(TamirMessages.COLUMN_NAME_GpsLatitude, lat);
        values.put(TamirMessages.COLUMN_NAME_GpsLongitude, lng);
        values.put(TamirMessages.COLUMN_NAME_RecycleType, recycleType);
        values.put(TamirMessages.COLUMN_NAME_TimeStamp, timeStamp);
        // whenCreated holds epoch milliseconds as a number, separate from the formatted timeStamp
        // text above.
        long now = System.currentTimeMillis();
        values.put(TamirMessages.COLUMN_NAME_whenCreated, now);
        values.put(TamirMessages.COLUMN_NAME_PointId, pointId);
        values.put(TamirMessages.COLUMN_NAME_IsBlocked, isBlocked);
        long id = db.insert(TamirMessages.TABLE_NAME, null, values);
        AL.logInfo("MainDb Tamir add " + id);
        return id;
    }

    /**
     * Stores a request to be sent later and returns its row id, or -1 on failure; creationTime is
     * kept as given, not taken from the clock here.
     */
    static public long addOfflineMessage(Context context, String requestName, JSONObject requestJson,
                                         long creationTime) {
        init(context);
        // Mutates the caller's JSONObject by adding isOfflineData=true before serialising; if put
        // throws, the error is only logged and the row is still saved without the flag.
        try {requestJson.put("isOfflineData", Boolean.TRUE);
        } catch (JSONException e) {AL.logWarning(e);}
        String messageText = requestJson.toString();
        SQLiteDatabase db = singleton.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(OffilneMessages.COLUMN_NAME_REQUEST_NAME, requestName);
        values.put(OffilneMessages.COLUMN_NAME_TIME_CREATED, creationTime);
        values.put(OffilneMessages.COLUMN_NAME_CONTENTS, messageText);
        long id = db.insert(OffilneMessages.TABLE_NAME, null, values);
        AL.logInfo("MainDb add " + id);
        return id;
    }

    /**
     * Immutable snapshot of one offline_messages row, built only by getFirstMessage.
     */
    public static class OfflineMessage {
        public final long id;
        public final String requestName;
        public final String contents;
        public final long creationTime;

        private OfflineMessage(long id, String requestName, String contents, long creationTime) {
            this.id = id;
            this.requestName = requestName;
            this.contents = contents;
            this.creationTime = creationTime;
        }
    }

    /**
     * Snapshot of one tamir_messages row; id and whenCreated are final while the payload fields
     * stay public and mutable, and changing them does not write back to the database.
     */
    public static class TamirMessage {
        public final long id;
        public final long whenCreated;

        public String recordType;
        public String externalId;
        public String recycleType;
        public String deviceSerialNumber;
        public String containerBarcode;
        public String containerVolumn;
        public String lat;
        public String lng;
        public String timeStamp;
        public String picture;
        public int pointId;
        public String isBlocked;

        /**
         * Argument order differs from the column order of the query in getTamirFirstMessage, so
         * each argument there must be matched by name, not by position.
         */
        private TamirMessage(long id, long whenCreated, String recordType,
                             String externalId,  String recycleType,String deviceSerialNumber, String containerBarcode,
                             String containerVolumn, String lat, String lng, String timeStamp,String picture, int pointId,
                             String isBlocked) {
            this.id = id;
            this.whenCreated = whenCreated;
            this.recordType = recordType;
            this.externalId = externalId;
            this.recycleType = recycleType;
            this.deviceSerialNumber = deviceSerialNumber;
            this.containerBarcode = containerBarcode;
            this.containerVolumn = containerVolumn;
            this.lat = lat;
            this.lng = lng;
            this.timeStamp = timeStamp;
            this.picture = picture;
            this.pointId = pointId;
            this.isBlocked = isBlocked;
        }
    }

    /**
     * Returns the offline message with the lowest _ID, which under autoincrement is the one
     * inserted first, or null when the table is empty; the row stays in the table until
     * deleteOfflineMessage removes it.
     */
    public static OfflineMessage getFirstMessage(Context context) {
        init(context);
        SQLiteDatabase db = singleton.getReadableDatabase();
        Cursor c = db.query(/** table */ OffilneMessages.TABLE_NAME,
                /** columns */ new String[]{OffilneMessages._ID, OffilneMessages.COLUMN_NAME_REQUEST_NAME,
                                             OffilneMessages.COLUMN_NAME_CONTENTS,
                                             OffilneMessages.COLUMN_NAME_TIME_CREATED},
                /** selection */ null, /** selectionArgs */ new String[]{},
                /** groupby */ null, /** having */ null, /** orderBy */ OffilneMessages._ID,
                /** limit */ "1");
         if (c.getCount() == 0) {
            AL.logInfo("No offline messages");
            c.close();
            AL.logInfo("MainDb get returning null");
            return null;
        }
        // Reads by position, so indices 0 to 3 must keep matching the order of the columns array
        // in the query above.
        c.moveToFirst();
        long messageId = c.getLong(0);
        String requestName = c.getString(1);
        String contents = c.getString(2);
        long creationTime = c.getLong(3);
        c.close();
        OfflineMessage ret = new OfflineMessage(messageId, requestName, contents, creationTime);
        AL.logInfo("MainDb get returning " + ret.id);
        return ret;
    }

    /**
     * Removes one row by primary key; an id that no longer exists simply deletes nothing and is
     * not reported.
     */
    public static void deleteOfflineMessage(Context context, long id) {
        init(context);
        SQLiteDatabase db = singleton.getWritableDatabase();
        db.delete(OffilneMessages.TABLE_NAME, OffilneMessages._ID + " = ?",
                new String[]{"" + id});
        AL.logInfo("MainDb delete OfflineMessage " + id);
    }

    /**
     * A null where clause makes SQLite delete every row of the table.
     */
    public static void deleteAllOfflineMessages(Context context) {
        init(context);
        SQLiteDatabase db = singleton.getWritableDatabase();
        db.delete(OffilneMessages.TABLE_NAME, null, new String[]{});
        AL.logInfo("MainDb delete all");
    }

    public static void deleteTamirMessage(Context context, long id) {
        init(context);
        SQLiteDatabase db = singleton.getWritableDatabase();
        db.delete(TamirMessages.TABLE_NAME, TamirMessages._ID + " = ?",
                new String[]{"" + id});
        AL.logInfo("MainDb delete TamirMessage " + id);
    }

    public static void deleteAllTamirMessages(Context context) {
        init(context);
        SQLiteDatabase db = singleton.getWritableDatabase();
        db.delete(TamirMessages.TABLE_NAME, null, new String[]{});
        AL.logInfo("MainDb delete all TamirMessages");
    }


    /**
     * Counts all rows of the named table by fetching each _ID; the _ID column name comes from
     * BaseColumns and is the same in all three tables, so OffilneMessages._ID works for any of
     * them.
     */
    public static int getRowCount(Context context, String tableName) {
        init(context);
        SQLiteDatabase db = singleton.getReadableDatabase();
        Cursor c = db.query(/** table */ tableName,
                /** columns */ new String[]{OffilneMessages._ID},
                /** selection */ null, /** selectionArgs */ new String[]{},
                /** groupby */ null, /** having */ null, /** orderBy */ null);
        int rowCount = c.getCount();
        c.close();
        return rowCount;
    }

    /**
     * Counts every queue row, including those still at wait_until 0 that getFirstMsgInQue would
     * not return.
     */
    public static int getMsgQCount(Context context) {
        return getRowCount(context, MessageQueue.TABLE_NAME);
    }

    public static int getTamirWaitCount(Context context) {
        return getRowCount(context, TamirMessages.TABLE_NAME);
    }

    public static int getOldMessagesCount(Context context) {
        return getRowCount(context, OffilneMessages.TABLE_NAME);
    }

    /**
     * Returns the oldest Tamir record by _ID, or null when none are stored; columns are looked up
     * by name, so the order of the columns array may change freely, but a column missing from it
     * makes getColumnIndex return -1.
     */
    public static TamirMessage getTamirFirstMessage(Context context) {
        init(context);
        SQLiteDatabase db = singleton.getReadableDatabase();
        Cursor c = db.query(/** table */ TamirMessages.TABLE_NAME,
                /** columns */ new String[]{TamirMessages._ID, TamirMessages.COLUMN_NAME_whenCreated, TamirMessages.COLUMN_NAME_RECORD_TYPE,
                        TamirMessages.COLUMN_NAME_ContainerBarcode, TamirMessages.COLUMN_NAME_Picture, TamirMessages.COLUMN_NAME_ContainerVolume,
                        TamirMessages.COLUMN_NAME_DeviceSerialNumber, TamirMessages.COLUMN_NAME_ExternalId, TamirMessages.COLUMN_NAME_GpsLatitude,
                        TamirMessages.COLUMN_NAME_GpsLongitude, TamirMessages.COLUMN_NAME_RecycleType, TamirMessages.COLUMN_NAME_TimeStamp,
                        TamirMessages.COLUMN_NAME_PointId, TamirMessages.COLUMN_NAME_IsBlocked},
                /** selection */ null, /** selectionArgs */ new String[]{},
                /** groupby */ null, /** having */ null, /** orderBy */ TamirMessages._ID,
                /** limit */ "1");
        if (c.getCount() == 0) {
            AL.logInfo("No Tamir messages");
            c.close();
            AL.logInfo("MainDb Tamir get returning null");
            return null;
        }
        c.moveToFirst();
        // Arguments follow the TamirMessage constructor order: id, whenCreated, record type,
        // external id, recycle type, serial number, barcode, volume, lat, lng, timestamp, picture,
        // point id, blocked flag.
        TamirMessage ret = new TamirMessage(c.getLong(c.getColumnIndex(TamirMessages._ID)),
                c.getLong(c.getColumnIndex(TamirMessages.COLUMN_NAME_whenCreated)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_RECORD_TYPE)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_ExternalId)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_RecycleType)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_DeviceSerialNumber)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_ContainerBarcode)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_ContainerVolume)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_GpsLatitude)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_GpsLongitude)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_TimeStamp)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_Picture)),
                c.getInt(c.getColumnIndex(TamirMessages.COLUMN_NAME_PointId)),
                c.getString(c.getColumnIndex(TamirMessages.COLUMN_NAME_IsBlocked))
                );
        c.close();
        AL.logInfo("MainDb get Tamir returning " + ret.id);
        return ret;
    }

    /**
     * Makes a prepared queue row visible to getFirstMsgInQue by setting its wait_until; passing 0
     * leaves it hidden, since the query there filters on wait_until <> 0.
     */
    public static void activateMessageForPusher(Context context, long id,
                                                long waitUntil) {
        init(context);
        SQLiteDatabase db = singleton.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MessageQueue.COLUMN_NAME_WAIT_UNTIL, waitUntil);
        int count = db.update(MessageQueue.TABLE_NAME, values, /** where clause */ MessageQueue._ID + " = ?",
                /** args */ new String[]{Long.toString(id)});
        // The update matches on the primary key, so 1 means success and 0 means the row is gone,
        // for example already deleted by deleteMessageForPusher.
        if (count != 1) {
            AL.logWarning("Cannot find message-q with id " + id + " in database");
        }
    }

    /**
     * First step of the queue life: inserts the request inactive and returns the id the caller
     * later passes to activateMessageForPusher, or -1 if the insert fails.
     */
    public static long prepareMessageForPusher(Context context, String requestName,
                                               JSONObject requestJson, long creationTime, boolean canSendOffline,
                                               String urlString) {
        init(context);
        String messageText = requestJson.toString();
        SQLiteDatabase db = singleton.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MessageQueue.COLUMN_NAME_REQUEST_NAME, requestName);
        values.put(MessageQueue.COLUMN_NAME_TIME_CREATED, creationTime);
        values.put(MessageQueue.COLUMN_NAME_CONTENTS, messageText);
        // wait_until 0 marks the row as not yet activated; getFirstMsgInQue skips it until
        // activateMessageForPusher stores a nonzero value.
        values.put(MessageQueue.COLUMN_NAME_WAIT_UNTIL, 0);
        // SQLite has no boolean type here, so the flag is stored as 1 or 0 and read back in
        // getFirstMsgInQue as "greater than 0".
        values.put(MessageQueue.COLUMN_NAME_CAN_SEND_OFFLINE, canSendOffline ? 1 : 0);
        values.put(MessageQueue.COLUMN_NAME_URL_STRING, urlString);
        long id = db.insert(MessageQueue.TABLE_NAME, null, values);
        AL.logInfo("MainDb MsgQ add " + id);
        return id;
    }

    public static void deleteAllPusherMessages(Context context) {
        init(context);
        SQLiteDatabase db = singleton.getWritableDatabase();
        db.delete(MessageQueue.TABLE_NAME, null, new String[]{});
        AL.logInfo("MainDb PusherMessages delete all");
    }

    /**
     * A count of 1 is the normal case; 0 means the id was already removed or never existed, and
     * this is only logged as a warning, not thrown.
     */
    public static void deleteMessageForPusher(Context context, long msgId) {
        init(context);
        SQLiteDatabase db = singleton.getWritableDatabase();
        int count = db.delete(MessageQueue.TABLE_NAME, MessageQueue._ID + " = ?",
                new String[]{Long.toString(msgId)});
        if (count == 1) {
            AL.logInfo("MainDb delete MsgQ " + msgId);
        } else {
            AL.logWarning("MainDb delete MsgQ " + msgId + " deleted " + count + " records");
        }
    }

    /**
     * Returns the oldest activated queue row, ordered by _ID rather than by wait_until, or null
     * when no row has a nonzero wait_until; rows are not removed here, so the caller must call
     * deleteMessageForPusher after handling one.
     */
    public static MessagePusher.Message getFirstMsgInQue(Context context) {
        init(context);
        SQLiteDatabase db = singleton.getWritableDatabase();
        Cursor c = db.query(/** table */ MessageQueue.TABLE_NAME,
                /** columns */ new String[]{MessageQueue._ID, MessageQueue.COLUMN_NAME_REQUEST_NAME,
                        MessageQueue.COLUMN_NAME_CONTENTS, MessageQueue.COLUMN_NAME_TIME_CREATED,
                        MessageQueue.COLUMN_NAME_WAIT_UNTIL, MessageQueue.COLUMN_NAME_CAN_SEND_OFFLINE,
                        MessageQueue.COLUMN_NAME_URL_STRING},
                /** selection */ MessageQueue.COLUMN_NAME_WAIT_UNTIL + " <> 0",
                /** selectionArgs */ new String[]{},
                /** groupby */ null,
                /** having */ null,
                /** orderBy */ MessageQueue._ID,
                /** limit */ "1");
        if (c.getCount() == 0) {
            AL.logInfo("No MsgQ messages, returning null");
            c.close();
            return null;
        }
        // Positions 0 to 6 must keep matching the order of the columns array in the query above.
        c.moveToFirst();
        long messageId = c.getLong(0);
        String requestName = c.getString(1);
        String contents = c.getString(2);
        long creationTime = c.getLong(3);
        long waitUntil = c.getLong(4);
        int canSendOfflineInt = c.getInt(5);
        String urlString = c.getString(6);
        c.close();
        MessagePusher.Message ret = new MessagePusher.Message(messageId,
                requestName, contents, creationTime, waitUntil, canSendOfflineInt > 0, urlString);
        AL.logInfo("MainDb MsgQ returning " + ret.messageId);
        return ret;
    }

    /**
     * Unlike getFirstMsgInQue, this check has no wait_until filter, so a queue holding only
     * inactive rows still returns true.
     */
    static public boolean haveMessageQueMessage(Context context) {
        init(context);
        SQLiteDatabase db = singleton.getReadableDatabase();
        Cursor cursor = db.query(/** table */ MessageQueue.TABLE_NAME,
                /** columns */ new String[]{MessageQueue._ID},
                /** selection */ null, /** selectionArgs */ new String[]{},
                /** groupby */ null, /** having */ null, /** orderBy */ null, /** limit */ "1"
        );
        boolean have = cursor.getCount() > 0;
        cursor.close();
        AL.logInfo("MainDb have MsgQ - returning " + have);
        return have;
    }

    /**
     * Shared by every static method; set once by init and never cleared, including after
     * forceDeleteDatabase.
     */
    static private MainDb singleton;

    /**
     * Schema for queued offline requests; the JSON body is kept as text in the contents column.
     */
    static private class OffilneMessages implements BaseColumns {
        public static String TABLE_NAME = "offline_messages";
        public static String COLUMN_NAME_REQUEST_NAME = "request_name";
        public static String COLUMN_NAME_TIME_CREATED = "time_created";
        public static String COLUMN_NAME_CONTENTS = "contents";

        public static String getCreateStatement() {
            return "create table if not exists " + TABLE_NAME + "(" +
                _ID + " integer primary key autoincrement, " +
                COLUMN_NAME_REQUEST_NAME + " text, " +
                COLUMN_NAME_CONTENTS + " text, " +
                COLUMN_NAME_TIME_CREATED + " bigint " +
                ")";
        }
    }

    /**
     * Schema for Tamir records; the picture column holds Base64 text and phone_id holds the driver
     * id from Utils.getDriverId.
     */
    static private class TamirMessages implements BaseColumns {
        public static String TABLE_NAME = "tamir_messages";

        public static String COLUMN_NAME_whenCreated = "when_created";
        public static String COLUMN_NAME_RECORD_TYPE = "record_type";
        public static String COLUMN_NAME_ExternalId = "external_id";
        public static String COLUMN_NAME_RecycleType = "recycle_type";
        public static String COLUMN_NAME_DeviceSerialNumber = "phone_id";
        public static String COLUMN_NAME_ContainerBarcode = "barcode";
        public static String COLUMN_NAME_ContainerVolume = "container_volume";
        public static String COLUMN_NAME_GpsLatitude = "gps_latitude";
        public static String COLUMN_NAME_GpsLongitude = "gps_longitude";
        public static String COLUMN_NAME_TimeStamp = "msg_timestamp";
        public static String COLUMN_NAME_Picture = "picture";
        public static String COLUMN_NAME_PointId = "point_id";
        public static String COLUMN_NAME_IsBlocked = "is_blocked";

        public static String getCreateStatement() {
            return "create table  if not exists " + TABLE_NAME + "(" +
                    _ID + " integer primary key autoincrement , " +
                    COLUMN_NAME_whenCreated + " bigint , " +
                    COLUMN_NAME_RECORD_TYPE + " text , " +
                    COLUMN_NAME_ExternalId + " text , " +
                    COLUMN_NAME_RecycleType + " text , " +
                    COLUMN_NAME_DeviceSerialNumber + " text , " +
                    COLUMN_NAME_ContainerBarcode + " text , " +
                    COLUMN_NAME_ContainerVolume + " text , " +
                    COLUMN_NAME_GpsLatitude + " text , " +
                    COLUMN_NAME_GpsLongitude + " text , " +
                    COLUMN_NAME_TimeStamp + " text , " +
                    COLUMN_NAME_Picture + " text , " +
                    COLUMN_NAME_PointId + " int , " +
                    COLUMN_NAME_IsBlocked + " text " +
                    ")";
        }


    }

    /**
     * Schema for the pusher queue; wait_until decides whether a row is visible to
     * getFirstMsgInQue, where 0 means not yet activated.
     */
    static private class MessageQueue implements BaseColumns {
        public static String TABLE_NAME = "message_queue";
        public static String COLUMN_NAME_REQUEST_NAME = "request_name";
        public static String COLUMN_NAME_TIME_CREATED = "time_created";
        public static String COLUMN_NAME_CONTENTS = "contents";
        public static String COLUMN_NAME_WAIT_UNTIL = "wait_until";
        public static String COLUMN_NAME_CAN_SEND_OFFLINE = "can_send_offline";
        public static String COLUMN_NAME_URL_STRING = "url_string";

        public static String getCreateStatement() {
            return "create table if not exists " + TABLE_NAME + "(" +
                _ID + " integer primary key autoincrement, " +
                COLUMN_NAME_REQUEST_NAME + " text, " +
                COLUMN_NAME_CONTENTS + " text, " +
                COLUMN_NAME_TIME_CREATED + " bigint, " +
                COLUMN_NAME_WAIT_UNTIL + " bigint, " +
                COLUMN_NAME_CAN_SEND_OFFLINE + " int, " +
                COLUMN_NAME_URL_STRING + " text" +
                ")";
        }
    }

    /**
     * Brings any older file up to DB_VERSION without dropping data: missing tables are created,
     * then each later column is added with okIfFails set, because on a file that already has the
     * column the ALTER fails with a duplicate-column error, which is expected and only logged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String tag = "MainDb onUpgrade " + oldVersion + " to " + newVersion;
        AL.logInfo(tag + " start");
        execSql(db, OffilneMessages.getCreateStatement(), tag, false);
        execSql(db, TamirMessages.getCreateStatement(), tag, false);
        execSql(db, MessageQueue.getCreateStatement(), tag, false);
        execSql(db, "alter table " + TamirMessages.TABLE_NAME + " add column " + TamirMessages.COLUMN_NAME_RECORD_TYPE + " text", tag, true);
        execSql(db, "alter table " + TamirMessages.TABLE_NAME + " add column " + TamirMessages.COLUMN_NAME_ContainerVolume + " text", tag, true);
        execSql(db, "alter table " + TamirMessages.TABLE_NAME + " add column " + TamirMessages.COLUMN_NAME_PointId + " int", tag, true);
        execSql(db, "alter table " + TamirMessages.TABLE_NAME + " add column " + TamirMessages.COLUMN_NAME_IsBlocked + " text", tag, true);
        execSql(db, "alter table " + MessageQueue.TABLE_NAME + " add column " + MessageQueue.COLUMN_NAME_CAN_SEND_OFFLINE + " int", tag, true);
        execSql(db, "alter table " + MessageQueue.TABLE_NAME + " add column " + MessageQueue.COLUMN_NAME_URL_STRING + " text", tag, true);
        AL.logInfo(tag + " end");
    }

    static private final String DB_NAME = "amnirDriver.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices whose file carries a
     * lower version, so any new column must also get an ALTER line there.
     */
    static private final int DB_VERSION = 8;

    /**
     * Calls init first so that singleton is set and getDatabaseName can be read. The helper is
     * kept afterwards, but its open connection is closed, so the next get*Database call reopens
     * the file, which recreates it empty through onCreate.
     */
    public static void forceDeleteDatabase(Context context) {
        init(context);
        // The connection must be closed before the file is removed, otherwise the helper would
        // keep using a handle to the deleted file.
        singleton.close();
        context.deleteDatabase(singleton.getDatabaseName());

    }

}
