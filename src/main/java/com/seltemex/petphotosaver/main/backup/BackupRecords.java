/*
 * Keeps a local SQLite log of transferred assets in one table, one row per asset with its album,
 * asset id and name, service, creation time and size. The class is its own open helper. The
 * framework calls onCreate to build the table the first time the database is opened. insert adds
 * rows, queryUploaded reads them back filtered by a WHERE clause the caller supplies, and
 * resetPkTransferLog empties the log by dropping and recreating the table.
 */
package com.seltemex.petphotosaver.main.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BackupRecords extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "petkeeper.db";
    private static final int DATABASE_VERSION = 1;
    private static final String XFERED_TABLE_NAME = "transfer_record";
    private static String dbDropTable = "DROP TABLE IF EXISTS " + XFERED_TABLE_NAME;

    public static String ID = "_id";
    public static String ASSETID = "asset_id";
    public static String ALBUM =  "album_name";
    public static String ASSETNAME = "asset_name";
    public static String SERVICE = "service_name";
    public static String DATE_CREATED = "created_date";
    public static String FILE_SIZE =  "file_size";

    /**
     * The _id column is a plain INTEGER, not a primary key, so it is not filled in automatically
     * unless the inserted values supply it.
     */
    private static String dbCreateScript = "CREATE TABLE " + XFERED_TABLE_NAME + " (" + ID + " INTEGER,"
            + ALBUM + " TEXT," + ASSETID + " TEXT," + ASSETNAME + " TEXT," + SERVICE + " TEXT,"
            + DATE_CREATED + " INTEGER," + FILE_SIZE + " INTEGER);";

    private SQLiteOpenHelper mOpenHelper;
    /**
     * Holds the most recent cursor from queryUploaded; each query replaces it, and finalize closes
     * whatever it last held.
     */
    Cursor results = null;

    /**
     * Queries return only these four columns, so _id, date and size cannot be read through
     * queryUploaded.
     */
    private String[] columnsUsed = {ALBUM, ASSETID, ASSETNAME, SERVICE};

    /**
     * Appends a millisecond timestamp to the log tag, so the tag string changes from call to call.
     */
    public static String getTag() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS", Locale.getDefault());
        return "MediaUpProvider" + sdf.format(new Date());
    }

    public BackupRecords(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mOpenHelper = this;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        mOpenHelper.getWritableDatabase().close();
        if (results != null) {
            results.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            db.execSQL(dbCreateScript);

        } catch (Exception e) {
            // A failure is only logged, leaving the database open without the table.
            Log.e("DatabaseHelper", "db Create Error: " + e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(getTag(), "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");

        db.execSQL(dbDropTable);

        onCreate(db);
    }

    public void resetPkTransferLog() {
        SQLiteDatabase db;

        try {
            db = mOpenHelper.getWritableDatabase();
            db.execSQL(dbDropTable);
        } catch (SQLiteException e) {
            Log.e("resetPkTransferLog", "SQLiteException Error: " + e.getMessage());
            // If the drop fails the method returns before recreating, so the table is left as it
            // was.
            return;
        } catch (Exception e) {
            Log.e("resetPkTransferLog", "execSQL Error: " + e.getMessage());
            return;
        }

        try {
            db.execSQL(dbCreateScript);
        } catch (SQLiteException e) {
            Log.e("resetPkTransferLog", "SQLiteException dbCreateScript Error: " + e.getMessage());
        } catch (Exception e) {
            Log.e("DatabaseHelper", "db Create Error: " + e.getMessage());
        }

    }

    /**
     * Returns 0 only if an exception is thrown and 1 otherwise; a read-only database skips the
     * write but still returns 1.
     */
    public int insert(ContentValues values) {
        SQLiteDatabase db;

        try {

            db = mOpenHelper.getWritableDatabase();

            if (!db.isReadOnly()) {
                db.insert(XFERED_TABLE_NAME, null, values);

            }

        } catch (Exception e) {
            Log.e(getTag(), "Error inserting: " + e.getMessage());
            return 0;
        }

        return 1;
    }

    /**
     * The where string is passed as the raw selection with no arguments, so a null where returns
     * every row; null is returned only when the query throws.
     */
    public Cursor queryUploaded(String where) {
        SQLiteDatabase db;

        try {

            db = mOpenHelper.getWritableDatabase();

            results = db.query(XFERED_TABLE_NAME, columnsUsed, where,
                    null, null, null, null);


        } catch (Exception e) {
            Log.e(getTag(), "Error inserting: " + e.getMessage());
            if (results != null) results.close();
            return null;
        }
        return results;
    }
}
