/*
 * SQLite helper for the thtdb database at version 1, holding one table, thttable, with TEXT
 * columns info and cookies; onUpgrade drops and recreates it, so stored rows are lost.
 */
package com.evbetec.handlers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlDbHandler extends SQLiteOpenHelper {

    /**
     * Raising this makes existing installs run onUpgrade, emptying thttable.
     */
    private static final int ver = 1;
    private static final String dbName="thtdb";

    public SqlDbHandler(Context context) {
        super(context, dbName, null, ver);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE thttable (info TEXT, cookies TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        try {
            db.execSQL("DROP TABLE IF EXISTS thttable");
            onCreate(db);
        }catch (Exception ex){
            // A failed upgrade must not be recorded as done.
            throw ex;
        }
    }
}
