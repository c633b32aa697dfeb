/*
 * Opens a local SQLite database named LocalDB at version 1. On first creation it adds a tolls
 * table of names with text coordinates and an other_acc table of username and password pairs,
 * where usernames are unique. onUpgrade only logs, so raising the version leaves existing tables
 * unchanged.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DBHelper extends SQLiteOpenHelper {
    public static final int version = 1;
    private static final String db_name = "LocalDB";
    Context context;

    DBHelper(Context context) {
        super(context, db_name, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on a database that already has the table without failing.
        db.execSQL("create table IF NOT EXISTS tolls(_id INTEGER PRIMARY KEY AUTOINCREMENT, name text" +
                ", latitude text, longitude text)");


        // UNIQUE makes SQLite reject a second row with the same username.
        db.execSQL("create table IF NOT EXISTS other_acc(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " username text UNIQUE, password text)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            Log.v("SECURE_WEB", "UPGRADE TEST");
        }
    }
}
