/*
 * SQLite helper for the anndb database at version 1, holding one table, anntable, with a single
 * TEXT column info; onUpgrade drops and recreates it, so stored rows are lost.
 */
package com.evbetec.handlers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqlAnnDbHandler extends SQLiteOpenHelper {

    /**
     * Raising this makes existing installs run onUpgrade, emptying anntable.
     */
    private static final int ver = 1;
    private static final String dbName="anndb";

    public SqlAnnDbHandler(Context context) {
        super(context, dbName, null, ver);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE anntable (info TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        try {
            db.execSQL("DROP TABLE IF EXISTS anntable");
            onCreate(db);
        }catch (Exception ex){
            // A failed upgrade must not be recorded as done.
            throw ex;
        }
    }
}
