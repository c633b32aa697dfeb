/*
 * Creates and upgrades the app's local SQLite database at schema version 5. It holds vehicles,
 * position logs, vehicle groups, two separate geofence tables (geofences and geo_fences), SMS
 * records and fuel key/value rows. Callers pass the database file name, so several files can share
 * this one schema.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalDBHelper extends SQLiteOpenHelper {
    String name;
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases the next
     * time they are opened.
     */
    public static final int version = 5;
    Context context;
    public LocalDBHelper(Context context, String name) {
        super(context, name, null, version);
        this.name = name;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so running it where some tables already exist only
        // adds the missing ones. vImei, veh_groups.name and geo_fences.name are UNIQUE, so SQLite
        // rejects a second row with the same value.
        db.execSQL("CREATE TABLE IF NOT EXISTS vehicles" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, vName TEXT, vImei TEXT UNIQUE, vRegNo TEXT, vType TEXT, vSimNum TEXT, vOperator TEXT, vGroup TEXT, vDriver TEXT, vDriverNo TEXT, " +
                "vHw TEXT, vSw TEXT, vActivation TEXT, vExpiry TEXT, vRecharge TEXT, cSimBill TEXT, vMaintenance TEXT, vFc TEXT, vInsurance TEXT, " +
                "vBattery TEXT, vOdoInit TEXT, vKmAlert TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS logs(_id INTEGER PRIMARY KEY AUTOINCREMENT, name text, imei text, idle_flag text," +
                " p_counter text, datetime text, lat text, lng text, speed text)");
        db.execSQL("CREATE TABLE IF NOT EXISTS veh_groups(_id INTEGER PRIMARY KEY AUTOINCREMENT, name text UNIQUE)");
        db.execSQL("create table IF NOT EXISTS geofences(_id INTEGER PRIMARY KEY AUTOINCREMENT, name text, " +
                "lat text, lng text, vehicle text, imei text, radius text, flag text)");
        db.execSQL("CREATE TABLE IF NOT EXISTS sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, imei text, sms text, type text, time text)");
        db.execSQL("CREATE TABLE IF NOT EXISTS geo_fences(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, points TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS fuelTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, imei text, fKey text, fVal text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so this check
        // holds on every call. Only geo_fences and fuelTable are created here, so older files gain
        // those two tables while the other tables keep their columns.
        if(newVersion > oldVersion) {
            db.execSQL("CREATE TABLE IF NOT EXISTS geo_fences(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, points TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS fuelTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, imei text, fKey text, fVal text)");
        }
    }
}
