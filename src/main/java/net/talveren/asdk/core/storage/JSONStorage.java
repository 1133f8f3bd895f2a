package net.talveren.asdk.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.inject.Inject;

/**
 * This is Storage for storing and getting data that is json format.
 * 
 */
public class JSONStorage {

    /**
     * Single-table store. Cursors from this class are read by position, so the COLUM_INDEX_*
     * values must match the column order in getColums and in the create statement.
     */
    private static final String DB_NAME = "json_data.db";
    private static final String TAG = "JSONStorage";

    public final static String TABLE_NAME = "json_data";

    public final static String COLUM_ID = "_id";
    public final static String COLUM_FILTER = "_filter";
    public final static String COLUM_DATE = "_date";
    public final static String COLUM_BLOB = "_image";
    public final static String COLUM_JSON = "_json_string";
    public final static String COLUM_FILTER_SUB = "_filtersub";
    public final static String COLUM_KEY = "_key";

    public final static int COLUM_INDEX_ID = 0;
    public final static int COLUM_INDEX_FILTER = 1;
    public final static int COLUM_INDEX_DATE = 2;
    public final static int COLUM_INDEX_BLOB = 3;
    public final static int COLUM_INDEX_JSON = 4;
    public final static int COLUM_INDEX_FILTER_SUB = 5;
    public final static int COLUM_INDEX_KEY = 6;

    private DbHelper mDbHelper;
    private String[] mFilter;
    /**
     * _key is unique, so a plain insert with an existing key fails and returns -1; replace updates
     * by key. SQLite still allows several rows with a null _key.
     */
    private String mCreateTableQuery = "create table " + "if not exists " + TABLE_NAME + "(" + COLUM_ID
            + " integer primary key autoincrement," + COLUM_FILTER + " text," + COLUM_DATE + " text," + COLUM_BLOB
            + " blob," + COLUM_JSON + " text," + COLUM_FILTER_SUB + " text," + COLUM_KEY + " text unique);";

    /**
     * Only the methods that lock it are covered. The two-argument getDataFilterCursor and the raw
     * database getters do not take it.
     */
    private ReadWriteLock mLock = new ReentrantReadWriteLock();

    @Inject
    public JSONStorage(Context context) {
        mDbHelper = new DbHelper(context, DB_NAME, 1, TABLE_NAME, mCreateTableQuery);
    }

    /**
     * <pre>
     *  Returns a database that is open for reading.
     * @return
     *  Database
     * </pre>
     */
    public SQLiteDatabase getReadableDatabase() {
        return mDbHelper.getReadableDatabase();
    }

    /**
     * <pre>
     * Returns a database that is open for writing.
     * @return
     *  Database
     * </pre>
     */
    public SQLiteDatabase getWritableDatabase() {
        return mDbHelper.getWritableDatabase();
    }

    /**
     * <pre>
     * Getting cursor that is filtered by where and selection.
     * @param where
     *  query where value.
     * @param selection
     *  query selection value.
     * @return
     *  Cursor
     * </pre>
     */
    public Cursor getDataFilterCursor(String where, String[] selection) {
        // selection must be non-null, because each entry is logged. The cursor is null if the
        // query throws, and the caller must close it.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;
        GLog.i(TAG, "[GET FILTER CURSOR] where:" + where);
        for (int i = 0; i < selection.length; i++) {
            GLog.i(TAG, "[GET FILTER CURSOR] selection:" + selection[i]);
        }
        try {
            cursor = db.query(TABLE_NAME, getColums(), where, selection, null, null, null);
            return cursor;
        } catch (SQLException e) {
            GLog.printStackTrace(TAG, e);
        }
        return cursor;
    }

    /**
     * <pre>
     * Getting cursor that is filtered by where, selection and limit.
     * @param where
     *  query where value.
     * @param selection
     *  query selection value.
     * @param limit
     *  query limit value.
     * @return
     *  Cursor
     * </pre>
     */
    public Cursor getDataFilterCursor(String where, String[] selection, int limit) {
        Cursor cursor = null;
        try {
            // The read lock covers only creating the cursor; the caller reads the rows after it is
            // released.
            mLock.readLock().lock();
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            GLog.i(TAG, "[GET FILTER CURSOR] where:" + where);
            for (int i = 0; i < selection.length; i++) {
                GLog.i(TAG, "[GET FILTER CURSOR] selection:" + selection[i]);
            }
            try {
                // The limit is passed as text, for example 20 becomes "20". In SQLite a negative
                // limit means no upper bound.
                cursor = db.query(TABLE_NAME, getColums(), where, selection, null, null, null, String.valueOf(limit));
                return cursor;
            } catch (SQLException e) {
                GLog.printStackTrace(TAG, e);
            }
            return cursor;
        } finally{
            mLock.readLock().unlock();
        }
    }

    /**
     * <pre>
     *  Getting cursor that is filtered by where, selection and limit.
     * @param where
     *  query where value.
     * @param selection
     *  query selection value.
     * @param orderBy
     *  query orderBy value.
     * @param limit
     *  query limit value.
     * @return
     *  Cursor
     * </pre>
     */
    public Cursor getDataFilterCursor(String where, String[] selection, String orderBy, int limit) {
        Cursor cursor = null;
        try{
            mLock.readLock().lock();
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            GLog.i(TAG, "[GET FILTER CURSOR] where:" + where);
            for (int i = 0; i < selection.length; i++) {
                GLog.i(TAG, "[GET FILTER CURSOR] selection:" + selection[i]);
            }
            try {
                cursor = db.query(TABLE_NAME, getColums(), where, selection, null, null, orderBy, String.valueOf(limit));
                return cursor;
            } catch (SQLException e) {
                GLog.printStackTrace(TAG, e);
            }
            return cursor;
        }finally{
            mLock.readLock().unlock();
        }
    }

    /**
     * <pre>
     * Insert values into json_data table.
     * @param cv
     *  insert values
     * @return
     * the row ID of the newly inserted row, or -1 if an error occurred
     * </pre>
     */
    public long insert(ContentValues cv) {
        // _id is assigned by autoincrement, so a cv that carries it is rejected: nothing is
        // inserted and 0 is returned. A failed insert returns -1.
        try{
            mLock.writeLock().lock();
            long row = 0;
            if (cv.containsKey(JSONStorage.COLUM_ID)) {
                GLog.e(TAG, "Culom _id is autoincrement.");
                return row;
            }
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            row = db.insert(TABLE_NAME, null, cv);
            if (row > 0) {
                GLog.i(TAG, "[Insert] success:" + row);
            } else {
                GLog.e(TAG, "Failed to insert into " + TABLE_NAME);
            }
            return row;
        }finally{
            mLock.writeLock().unlock();
        }
    }

    /**
     * <pre>
     * Insert values into json_data table by list.
     * @param list
     *  list of content values for insert.
     * @return
     * count of success rows.
     * </pre>
     */
    public int insert(List<ContentValues> list) {
        // Counts only rows that received a positive id. The rows are not in one transaction, so
        // earlier rows stay if a later one fails.
        try{
            mLock.writeLock().lock();
            int count = 0;
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            for (ContentValues cv : list) {
                count += (insert(cv, db) > 0) ? 1 : 0;
            }
            return count;
        }finally{
            mLock.writeLock().unlock();
        }
    }

    /**
     * The caller must hold the write lock; this overload does not take it.
     */
    private long insert(ContentValues cv, SQLiteDatabase db) {
        long row = 0;
        if (cv.containsKey(JSONStorage.COLUM_ID)) {
            GLog.e(TAG, "Culom _id is autoincrement.");
            return row;
        }
        row = db.insert(TABLE_NAME, null, cv);
        if (row > 0) {
            GLog.i(TAG, "[Insert] success:" + row);
        } else {
            GLog.e(TAG, "Failed to insert into " + TABLE_NAME);
        }
        return row;
    }

    /**
     * <pre>
     * Insert values into json_data table with setting current time in date column.
     * @param cv
     *  content values.
     * @return
     * the row ID of the newly inserted row, or -1 if an error occurred
     * </pre>
     */
    public long insertWithCurrentDate(ContentValues cv) {
        // Mutates cv. The date is stored as text of epoch milliseconds, so text ordering matches
        // numeric ordering only while all values have the same digit count.
        cv.put(JSONStorage.COLUM_DATE, String.valueOf(System.currentTimeMillis()));
        return insert(cv);
    }

    /**
     * <pre>
     * Replace values into json_data table If key exists,replace data to new,otherwise the data will be inserted into table.
     * @param cv
     *  content values.
     * @return
     * the row ID of the newly replaces row
     * </pre>
     */
    public long replace(ContentValues cv) {
        // Mutates cv. With no row for the key, this inserts. Otherwise it copies the existing _id
        // into cv, so the replaced row keeps its id.
        Cursor c = null;
        try{
            mLock.writeLock().lock();
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            String[] selection = {
                cv.getAsString(JSONStorage.COLUM_KEY)
            };
            c = db.query(TABLE_NAME, getColums(), COLUM_KEY + " = ?", selection, null, null, null);
            if (c.getCount() <= 0) {
                // insert(cv) takes the write lock again, which works because
                // ReentrantReadWriteLock lets the holding thread re-enter.
                return insert(cv);
            }
            c.moveToFirst();
            // Index 0 is _id in the getColums order.
            cv.put(COLUM_ID, Long.valueOf(c.getInt(COLUM_INDEX_ID)));
            return db.replace(TABLE_NAME, null, cv);
        }finally{
            if(c != null){
                c.close();
            }
            mLock.writeLock().unlock();
        }
    }

    /**
     * <pre>
     * Replace values into json_data table by list that has key data to new.
     * @param list
     *  List of content values.
     * @return
     * count of success rows.
     * </pre>
     */
    public int replace(List<ContentValues> list) {
        /* Hash map for key without duplication */
        Map<Long, Boolean> keyMap = new HashMap<Long, Boolean>();
        // Returns the number of distinct row ids produced, not the list size. Two entries with the
        // same key share one id and count once, and a failed (-1) result is not counted.
        try{
            mLock.writeLock().lock();
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            for (ContentValues cv : list) {
                String[] selection = {
                    cv.getAsString(JSONStorage.COLUM_KEY)
                };
                Cursor c = db.query(TABLE_NAME, getColums(), COLUM_KEY + " = ?", selection, null, null, null);
                if (c.getCount() <= 0) {
                    // Uses the non-locking overload because the write lock is already held.
                    keyMap.put(insert(cv, db), true);
                    c.close();
                    continue;
                }
                c.moveToFirst();
                cv.put(COLUM_ID, Long.valueOf(c.getInt(COLUM_INDEX_ID)));
                keyMap.put(db.replace(TABLE_NAME, null, cv), true);
                c.close();
            }
            keyMap.remove(-1L);
            return keyMap.size();
        }finally{
            mLock.writeLock().unlock();
        }

    }

    /**
     * <pre>
     * Delete data from json_data table.
     * @param where
     *  query where.
     * @param selection
     *  query selection.
     * @return
     * count of success rows.
     * </pre>
     */
    public int delete(String where, String[] selection) {
        try{
            mLock.writeLock().lock();
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // A null where deletes every row.
            return db.delete(TABLE_NAME, where, selection);
        }finally{
            mLock.writeLock().unlock();
        }
    }

    /**
     * <pre>
     *  Get byte[] from bitmap.
     * @param bitmap
     *  Bitmap.
     * @param compressPercent
     *  percentage of compress.
     * @return
     *  byte[]
     * </pre>
     */
    public byte[] getByteFromBitmap(Bitmap bitmap, int compressPercent) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, and Android's PNG encoder ignores the quality value, so compressPercent
        // has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, compressPercent, bos);
        return bos.toByteArray();
    }

    /**
     * <pre>
     * set json_data table for SubFilterList.Some logic depends on this result.So please call this method when changing json_data table data.
     * @param where
     *  query where.
     * </pre>
     */
    public void setSubFilterList(String where) {
        Cursor c = null;
        List<String> list = new ArrayList<String>();
        try {
            mLock.readLock().lock();
            // Reads every row and filters in Java by exact match on _filter; a null where takes
            // all rows. When where is given, _filter must be non-null, and _filter_sub must always
            // be non-null.
            c = mDbHelper.getReadableDatabase().query(TABLE_NAME, getColums(), null, null, null, null, null);
            for (int i = 0; i < c.getCount(); i++) {
                c.moveToPosition(i);
                if (where == null || c.getString(COLUM_INDEX_FILTER).equals(where)) {
                    String key = c.getString(COLUM_INDEX_FILTER_SUB);
                    if (key.length() > 0 && !list.contains(key)) {
                        GLog.i(TAG, "[Filter_List] add:" + key);
                        list.add(key);
                    }
                }
            }
            // Keeps first-seen order with no duplicates or empty strings, and replaces the whole
            // array.
            mFilter = list.toArray(new String[0]);
        } finally {
            if (c != null) {
                c.close();
            }
            mLock.readLock().unlock();
        }
    }

    /**
     * <pre>
     * Get SubFilterList
     * </pre>
     */
    public String[] getSubFilterList() {
        // Null until setSubFilterList has run; afterwards it is the last computed list.
        return mFilter;
    }

    /**
     * <pre>
     * Get all column names of json_data table
     * </pre>
     */
    public String[] getColums() {
        // The order must stay in step with the COLUM_INDEX_* constants.
        return new String[]{
                COLUM_ID, COLUM_FILTER, COLUM_DATE, COLUM_BLOB, COLUM_JSON, COLUM_FILTER_SUB, COLUM_KEY
        };
    }

    /**
     * <pre>
     * Log cursor data to logcat.
     * @param c
     *  Cursor.
     * </pre>
     */
    public void logRecord(Cursor c) {
        // _image must be non-null in every row, because its length is logged.
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            GLog.i(TAG,
                    "[RECORD] |" + c.getInt(COLUM_INDEX_ID) + "|" + c.getString(COLUM_INDEX_FILTER) + "|"
                            + c.getString(COLUM_INDEX_DATE) + "|" + c.getBlob(COLUM_INDEX_BLOB).length + "|"
                            + c.getString(COLUM_INDEX_JSON) + "|" + c.getString(COLUM_INDEX_FILTER_SUB) + "|"
                            + c.getString(COLUM_INDEX_KEY) + "|");
        }
    }

    /**
     * <pre>
     * Create json_data table in db.
     * </pre>
     */
    public void createTable() {
        try{
            mLock.writeLock().lock();
            // "if not exists" makes repeated calls harmless.
            mDbHelper.getWritableDatabase().execSQL(mCreateTableQuery);
        }finally{
            mLock.writeLock().unlock();
        }
    }

    /**
     * <pre>
     * Drop json_data table from db.[Warning]Please make sure possibility of side-effect before use.
     * </pre>
     */
    public void dropTable() {
        try{
            mLock.writeLock().lock();
            // Nothing in this class recreates the table except createTable.
            mDbHelper.getWritableDatabase().execSQL("drop " + "table " + "if exists " + TABLE_NAME + ";");
        }finally{
            mLock.writeLock().unlock();
        }
    }
}
