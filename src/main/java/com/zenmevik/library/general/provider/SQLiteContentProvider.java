/*
 * Runs every write of a SQLite-backed content provider inside a transaction on the helper's
 * writable database. The helper comes from the subclass when onCreate runs and is kept in a field.
 * insert, delete and update each pass a lambda to inTransaction, which in turn calls the matching
 * abstract *InTransaction method. onCreate must therefore run before any write. query and getType
 * are not implemented here, so concrete subclasses supply them.
 */
package com.zenmevik.library.general.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.function.Supplier;

/**
 * ContentProvider基类：insert、delete、update各自在一个数据库事务中执行，
 * SQLiteOpenHelper由子类在onCreate时通过getDatabaseHelper(Context)提供
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Null until onCreate runs; every write path reads it.
     */
    private SQLiteOpenHelper mOpenHelper;

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database itself is opened on each write through
        // getWritableDatabase.
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns the helper stored by onCreate, or null before onCreate has run.
     */
    protected SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    /**
     * Runs work in one transaction, committed only when work returns without throwing.
     */
    private <T> T inTransaction(Supplier<T> work) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // If work throws, setTransactionSuccessful is skipped, so endTransaction in the
            // finally block rolls the changes back and the exception reaches the caller.
            T result = work.get();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return inTransaction(() -> insertInTransaction(uri, values));
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return inTransaction(() -> deleteInTransaction(uri, selection, selectionArgs));
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return inTransaction(() -> updateInTransaction(uri, values, selection, selectionArgs));
    }
}
