/*
 * Stores AppRecord rows in one SQLite table and maps them back, through an SQLiteOpenHelper that
 * creates the table on first open. Each data method opens its own connection with
 * getWritableDatabase or getReadableDatabase, runs one statement and closes the connection before
 * returning, so no connection or cursor outlives a call. Inserts and updates copy record fields
 * into ContentValues and stamp dates from one shared formatter. Reads walk a cursor, parse the
 * numeric columns from their text form and build AppRecord objects. Rows are addressed by the
 * autoincrement idpk key, except in getAppByPackage, which matches on package name.
 */
package info.selmevia.force.rotation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppsDatabaseHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade only logs, so raising this number on its own changes no table.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "apps";
    
    public static final String TABLE_NAME = "apps";

    /**
     * Declared INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns the ids and does not reuse
     * those of deleted rows, even after deleteAllApps.
     */
    public static final String COLUMN_ID = "idpk";
    public static final String COLUMN_PACKAGE_NAME = "packageName";
    public static final String COLUMN_ORIENTATION_NUM = "orientationNum";
    public static final String COLUMN_ENABLE_NUM = "enableNum";

    public static final String COLUMN_TAG1 = "tag1";
    public static final String COLUMN_TAG2 = "tag2";
    public static final String COLUMN_TAG3 = "tag3";

    public static final String COLUMN_XML = "xml";

    public static final String COLUMN_CREATE_DATE = "createDate";
    public static final String COLUMN_MODIFY_DATE = "modifyDate";

    // Database creation sql statement
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_PACKAGE_NAME + " TEXT, " +
            COLUMN_ORIENTATION_NUM + " INTEGER, " +
            COLUMN_ENABLE_NUM + " INTEGER, " +

            COLUMN_TAG1 + " TEXT, " +
            COLUMN_TAG2 + " TEXT, " +
            COLUMN_TAG3 + " TEXT, " +

            COLUMN_XML + " TEXT, " +

            COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP" + ", " +

            COLUMN_MODIFY_DATE + " TIMESTAMP" +
            " );";

    /**
     * Log tag, set in the constructor to the fully qualified class name.
     */
    private String tag;
    /**
     * Shared by insertApp and updateApp; it uses the default time zone, and its fixed-width,
     * year-first output sorts as text in time order.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * No cursor factory is passed; the database file is created, and onCreate run, on the first
     * getWritableDatabase or getReadableDatabase call, not here.
     */
    public AppsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        tag = this.getClass().getName();
    }


    /**
     * Runs VACUUM to rebuild the database file, on its own writable connection that is closed
     * afterwards like those of the public methods.
     */
    private void vacuumDatabase() {
        String sql = "vacuum";
        SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL(sql);
        database.close();
    }

    /**
     * Both dates get the same formatted instant, and record's id is ignored. Returns the new row id, or
     * -1 when the insert fails.
     */
    public long insertApp(AppRecord record) {
        Date date = new Date();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE_NAME, record.getPackageName());
        values.put(COLUMN_ORIENTATION_NUM, record.getOrientationNum());
        values.put(COLUMN_ENABLE_NUM, record.getEnableNum());
        values.put(COLUMN_TAG1, record.getTag1());
        values.put(COLUMN_TAG2, record.getTag2());
        values.put(COLUMN_TAG3, record.getTag3());

        values.put(COLUMN_XML, record.getXml());

        values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));
        values.put(COLUMN_CREATE_DATE, dateFormat.format(date));

        // Inserting Row
        long idpk = db.insert(TABLE_NAME, null, values);
        db.close();

        // The id SQLite assigned to the new row; it is not written back into record.
        return idpk;
    }

    public void deleteAllApps() {
        SQLiteDatabase db = this.getWritableDatabase();
        // With an empty where clause SQLiteDatabase.delete adds no WHERE, so every row is removed.
        db.delete(TABLE_NAME, "", null);
        db.close();

    }

    public void deleteApp(AppRecord record) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only record's id is used. An id that was never stored deletes nothing.
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{String.valueOf(record.getId())});
        db.close();

    }

    /**
     * Returns every row in whatever order SQLite yields them, since there is no ORDER BY, or an
     * empty list when the table is empty.
     */
    public List<AppRecord> getAllApps() {
        List<AppRecord> records = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {

            do {
                // Numbers come back as text and are parsed; a NULL in orientationNum or enableNum
                // would make parseLong throw, but insertApp and updateApp always write both.
                int id = Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));

                String packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));

                long orientationNum = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_ORIENTATION_NUM)));
                long enableNum = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_ENABLE_NUM)));


                String tag1 = cursor.getString(cursor.getColumnIndex(COLUMN_TAG1));
                String tag2 = cursor.getString(cursor.getColumnIndex(COLUMN_TAG2));
                String tag3 = cursor.getString(cursor.getColumnIndex(COLUMN_TAG3));

                String xml = cursor.getString(cursor.getColumnIndex(COLUMN_XML));

                String createDate = cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_DATE));
                String modifyDate = cursor.getString(cursor.getColumnIndex(COLUMN_MODIFY_DATE));

                AppRecord record = new AppRecord();
                record.setId(id);
                record.setPackageName(packageName);
                record.setOrientationNum(orientationNum);
                record.setEnableNum(enableNum);
                record.setTag1(tag1);
                record.setTag2(tag2);
                record.setTag3(tag3);

                record.setXml(xml);

                record.setCreateDate(createDate);
                record.setModifyDate(modifyDate);

                records.add(record);
            } while (cursor.moveToNext());
        }

        // The cursor is closed before the connection.
        cursor.close();
        db.close();

        return records;
    }

    /**
     * Returns the row with that key as an AppRecord, or null when no row matches; the cursor and
     * connection are closed on each path.
     */
    public AppRecord getAppById(int idpk) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, new String[]{
                        COLUMN_ID,
                        COLUMN_PACKAGE_NAME,
                        COLUMN_ORIENTATION_NUM,
                        COLUMN_ENABLE_NUM,
                        COLUMN_TAG1,
                        COLUMN_TAG2,
                        COLUMN_TAG3,
                        COLUMN_XML,
                        COLUMN_CREATE_DATE,
                        COLUMN_MODIFY_DATE,
                },
                COLUMN_ID + "=?", new String[]{String.valueOf(idpk)}, null, null, null, null);
        // An empty cursor is not null; it takes the moveToFirst failure path inside.
        if (null != cursor) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();

                return null;
            } else {

                int id = Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));

                String packageName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));

                long orientationNum = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_ORIENTATION_NUM)));
                long enableNum = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_ENABLE_NUM)));


                String tag1 = cursor.getString(cursor.getColumnIndex(COLUMN_TAG1));
                String tag2 = cursor.getString(cursor.getColumnIndex(COLUMN_TAG2));
                String tag3 = cursor.getString(cursor.getColumnIndex(COLUMN_TAG3));

                String xml = cursor.getString(cursor.getColumnIndex(COLUMN_XML));

                String createDate = cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_DATE));
                String modifyDate = cursor.getString(cursor.getColumnIndex(COLUMN_MODIFY_DATE));

                AppRecord record = new AppRecord(id, packageName, orientationNum, enableNum, tag1, tag2, tag3, xml, createDate, modifyDate);

                cursor.close();
                db.close();
                return record;
            }

        } else {
            db.close();
            return null;
        }
    }

    /**
     * Matches the exact package name and returns the first row the cursor yields; insertApp does
     * not stop two rows sharing a name, so any others stay unseen here.
     */
    public AppRecord getAppByPackage(String packageName) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME, new String[]{
                        COLUMN_ID,
                        COLUMN_PACKAGE_NAME,
                        COLUMN_ORIENTATION_NUM,
                        COLUMN_ENABLE_NUM,
                        COLUMN_TAG1,
                        COLUMN_TAG2,
                        COLUMN_TAG3,
                        COLUMN_XML,
                        COLUMN_CREATE_DATE,
                        COLUMN_MODIFY_DATE,
                },
                COLUMN_PACKAGE_NAME + "=?", new String[]{packageName}, null, null, null, null);
        if (null != cursor) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();

                return null;
            } else {

                int id = Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));

                String name = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE_NAME));

                long orientationNum = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_ORIENTATION_NUM)));
                long enableNum = Long.parseLong(cursor.getString(cursor.getColumnIndex(COLUMN_ENABLE_NUM)));


                String tag1 = cursor.getString(cursor.getColumnIndex(COLUMN_TAG1));
                String tag2 = cursor.getString(cursor.getColumnIndex(COLUMN_TAG2));
                String tag3 = cursor.getString(cursor.getColumnIndex(COLUMN_TAG3));

                String xml = cursor.getString(cursor.getColumnIndex(COLUMN_XML));

                String createDate = cursor.getString(cursor.getColumnIndex(COLUMN_CREATE_DATE));
                String modifyDate = cursor.getString(cursor.getColumnIndex(COLUMN_MODIFY_DATE));

                AppRecord record = new AppRecord(id, name, orientationNum, enableNum, tag1, tag2, tag3, xml, createDate, modifyDate);

                cursor.close();
                db.close();
                return record;
            }

        } else {
            db.close();
            return null;
        }
    }


    /**
     * Counts by loading every row and reading the cursor size: three stored apps give 3, an empty
     * table gives 0.
     */
    public int getAppCount() {
        String countQuery = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }



    /**
     * Rewrites every stored field except createDate in the row keyed by record's id, and stamps
     * modifyDate with the current time. Returns the number of rows changed, 0 when no row has that
     * id. packageName is overwritten too, so a lookup by the old name stops finding the row.
     */
    public int updateApp(AppRecord record) {
        Date date = new Date();

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE_NAME, record.getPackageName());
        values.put(COLUMN_ORIENTATION_NUM, record.getOrientationNum());
        values.put(COLUMN_ENABLE_NUM, record.getEnableNum());
        values.put(COLUMN_TAG1, record.getTag1());
        values.put(COLUMN_TAG2, record.getTag2());
        values.put(COLUMN_TAG3, record.getTag3());

        values.put(COLUMN_XML, record.getXml());
        values.put(COLUMN_MODIFY_DATE, dateFormat.format(date));

        // updating row
        int rowupd = db.update(TABLE_NAME, values, COLUMN_ID + "=?",
                new String[]{String.valueOf(record.getId())});

        db.close();
        return rowupd;
    }

    /**
     * Runs once, when the database file is first created, to build the table from
     * CREATE_TABLE_SQL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);

        Log.d(tag, "Creating DB...");

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs; tables and data stay as they were.
        Log.d(tag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);

    }
}
