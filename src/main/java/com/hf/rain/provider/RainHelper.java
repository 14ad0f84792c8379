package com.hf.rain.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RainHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "rain";
    private static final int VERSION = 1;

    private static final String POINTS_CREATE = "create table points " +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "lat FLOAT," + "lng FLOAT," + "name TEXT," + "address TEXT," +
            "cityId TEXT);";

    public RainHelper(Context context) {
        // onCreate runs only when the "rain" database file does not exist yet.
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(POINTS_CREATE);
    }

    /**
     * Runs when VERSION is raised above the version stored in the file. Here it drops the points
     * table and creates it again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS points");
        onCreate(db);
    }

}
