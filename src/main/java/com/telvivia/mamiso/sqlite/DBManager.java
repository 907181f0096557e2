/*
 * Single shared access point to the app's SQLite database. Each call fetches the writable database
 * through a Helper bound to the current BLYApplication instance, building a new Helper when that
 * instance changes. Version 1 creates three tables: favorite, search_history and home_nav.
 */
package com.telvivia.mamiso.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvivia.mamiso.BLYApplication;

/**
 * The app's database "mamiso.db". Opened with the application context when first used, since the
 * DAOs are built before their activity has a context.
 */
public class DBManager {

    private static DBManager instance;
    private Helper helper;

    public static synchronized DBManager getInstance(Context context) {
        if (instance == null) {
            instance = new DBManager();
        }
        return instance;
    }

    private synchronized SQLiteDatabase db() {
        BLYApplication app = BLYApplication.getInstance();
        // Compared by identity: a different application object gets a new Helper, and so its own
        // open database.
        if (helper == null || helper.app != app) {
            helper = new Helper(app);
        }
        // SQLiteOpenHelper keeps returning the same open database while it stays open, so calling
        // this per operation does not reopen the file.
        return helper.getWritableDatabase();
    }

    /**
     * The caller owns the returned Cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] args) {
        return db().rawQuery(sql, args);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db().insert(table, nullColumnHack, values);
    }

    public void executeSql(String sql) {
        db().execSQL(sql);
    }

    public void executeSql(String sql, Object[] args) {
        db().execSQL(sql, args);
    }

    private static class Helper extends SQLiteOpenHelper {
        final Context app;

        Helper(Context app) {
            // Version 1; raising it makes SQLiteOpenHelper call onUpgrade on existing installs
            // instead of onCreate.
            super(app, "mamiso.db", null, 1);
            this.app = app;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // favorite has no key column, so each insert adds a row; search_history ids come from
            // AUTOINCREMENT.
            db.execSQL("create table favorite(shareId INTEGER, title TEXT, source TEXT, type INTEGER, html TEXT, createTime INTEGER)");
            db.execSQL("create table search_history(id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT, searchTime INTEGER)");
            db.execSQL("create table home_nav(json TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
