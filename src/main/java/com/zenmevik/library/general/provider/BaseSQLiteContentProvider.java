/*
 * Maps content provider calls onto SQLite tables chosen by getTable for each Uri. Insert, delete
 * and update use the writable database, and query uses the readable one. After a change, a
 * notification is posted on the same Uri that query registers on its cursors, so observers of that
 * Uri can reload. A read-only database error is logged and treated as no rows changed.
 */
package com.zenmevik.library.general.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenmevik.library.log.ZLog;

public abstract class BaseSQLiteContentProvider extends SQLiteContentProvider {

    private static final String TAG = "BaseSQLiteContentProvider";

    /**
     * getTables lists every table cleared by a delete whose Uri maps to no table; getTable returns
     * null or an empty string for a Uri with no table.
     */
    public abstract String[] getTables();
    public abstract String getTable(Uri uri);

    private void notifyChange(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        ZLog.d(TAG, "insertInTransaction");
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        long id = -1;
        String table = getTable(uri);
        if (!TextUtils.isEmpty(table)) {
            try {
                id = db.insert(table, null, values);
            } catch (SQLiteReadOnlyDatabaseException e) {
                e.printStackTrace();
            }
        }
        // db.insert returns -1 on failure, and a caught read-only error also leaves id at -1.
        // Either way there is no notification and the result is null; on success the new row id is
        // appended to the Uri.
        if (id > 0) {
            notifyChange(uri);
            return ContentUris.withAppendedId(uri, id);
        }
        return null;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        ZLog.d(TAG, "deleteInTransaction: " + uri);
        int num = 0;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String table = getTable(uri);
        if (!TextUtils.isEmpty(table)) {
            try {
                num = db.delete(table, selection, selectionArgs);
            } catch (SQLiteReadOnlyDatabaseException e) {
                e.printStackTrace();
            }
        } else {
            // With no table for the Uri, every table in getTables is emptied and selection is
            // ignored. A read-only error on one table does not stop the others.
            for (String t : getTables()) {
                ZLog.d(TAG, "table: " + t);
                try {
                    num += db.delete(t, null, null);
                } catch (SQLiteReadOnlyDatabaseException e) {
                    e.printStackTrace();
                }
            }
        }
        // A delete with no selection notifies even when it removed no rows, so clearing an already
        // empty table still reaches observers.
        if (num != 0 || TextUtils.isEmpty(selection)) {
            notifyChange(uri);
        }
        return num;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int num = 0;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        String table = getTable(uri);
        if (!TextUtils.isEmpty(table)) {
            try {
                num = db.update(table, values, selection, selectionArgs);
            } catch (SQLiteReadOnlyDatabaseException e) {
                e.printStackTrace();
            }
        }
        if (num > 0) {
            notifyChange(uri);
        }
        return num;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ZLog.d(TAG, "query: " + uri);
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor c = null;
        String table = getTable(uri);
        if (!TextUtils.isEmpty(table)) {
            // Returns null when the Uri maps to no table. Otherwise the cursor watches this Uri,
            // so a notifyChange on it from the write methods marks the cursor's data as changed.
            c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

}
