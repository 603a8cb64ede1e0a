package com.prileria.app.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** A phone's content provider (call log, MediaStore) for a run: one in-memory SQLite table. */
public abstract class TableProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** The table's columns besides _id, as in CREATE TABLE. */
    protected abstract String columns();

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, " + columns() + ")");
        return true;
    }
    @Override public Cursor query(Uri u, String[] p, String sel, String[] args, String order) {
        return db.query("t", p, sel, args, null, null, order);
    }
    @Override public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, db.insert("t", null, v)); }
    @Override public void shutdown() { db.close(); }
    @Override public String getType(Uri u) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
