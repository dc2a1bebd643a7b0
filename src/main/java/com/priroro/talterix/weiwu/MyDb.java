/*
 * SQLiteOpenHelper for weiwu.db at version 1. The first time the database is opened, onCreate
 * builds the play_log and download tables. onUpgrade only logs the old version, so raising the
 * version number changes no schema.
 */
package com.priroro.talterix.weiwu;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class MyDb extends SQLiteOpenHelper {
    private static final String DB_NAME = "weiwu.db";
    private static final int version = 1;

    public MyDb(Context context) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // In download rows, filename is required and statu and add_time default to 0.
        String sql="create table download(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "filename varchar(120) not null,"+
                "category int," +
                "model varchar(10)," +
                "fileid int," +
                "filepic varchar(50)," +
                "remote_key varchar(100) ," +
                " filetype varchar(10)," +
                "statu int default 0,"+
                "add_time int default 0" +
                " );";
        // A play_log row starts with play_count 1 and file_type 'mp3'; first_time and last_time
        // are int columns.
        db.execSQL("create table play_log("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title varchar(120) not null," +
                "file_id int," +
                "file_pic varchar(80),"+
                "remote_key varchar(100),"+
                "model varchar(10)," +
                "first_time int," +
                "last_time int," +
                "file_type varchar(10) default 'mp3'," +
                "play_count int default 1" +
                " );");
        // SQLiteOpenHelper runs onCreate inside a transaction, so if either statement fails,
        // neither table is kept.
        db.execSQL(sql);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("database", "onUpgrade: " + oldVersion);
    }
}
