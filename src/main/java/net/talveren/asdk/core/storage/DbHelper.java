/*
 * SQLiteOpenHelper for a database holding one table. The caller supplies the database name, schema
 * version, table name and that table's CREATE statement, and the statement runs when the database
 * is first created.
 */
package net.talveren.asdk.core.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database of one table made by the given create statement.
 */
public class DbHelper extends SQLiteOpenHelper {

    private final String mTableName;
    private final String mCreateSql;

    public DbHelper(Context context, String dbName, int version, String tableName, String createSql) {
        super(context, dbName, null, version);
        mTableName = tableName;
        mCreateSql = createSql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(mCreateSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Moving to a higher version drops the table and recreates it empty, so all stored rows
        // are lost.
        db.execSQL("DROP TABLE IF EXISTS " + mTableName);
        db.execSQL(mCreateSql);
    }
}
