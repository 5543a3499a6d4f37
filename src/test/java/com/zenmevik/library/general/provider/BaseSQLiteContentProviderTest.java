/*
 * Tests BaseSQLiteContentProvider through a sample subclass, NotesProvider. The subclass serves an
 * in-memory database holding a notes table and a tags table, and picks the table from the URI's
 * last path segment. Through the app's ContentResolver, the test checks insert, query, update and
 * delete, the change notifications they send, and what happens with a URI that maps to no table.
 * For such a URI, insert, update and query return nothing, while delete empties every table listed
 * by getTables.
 */
package com.zenmevik.library.general.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseSQLiteContentProviderTest {

    static final String AUTHORITY = "com.zenmevik.test";
    static final Uri NOTES = Uri.parse("content://" + AUTHORITY + "/notes");
    static final Uri TAGS = Uri.parse("content://" + AUTHORITY + "/tags");
    /**
     * Its last segment, all, maps to no table in getTable.
     */
    static final Uri ALL = Uri.parse("content://" + AUTHORITY + "/all");

    /**
     * A caller's provider: two tables, each served under its own path.
     */
    public static class NotesProvider extends BaseSQLiteContentProvider {

        @Override
        protected SQLiteOpenHelper getDatabaseHelper(Context context) {
            // A null name gives an in-memory database, so each test starts empty; the schema
            // version is 1.
            return new SQLiteOpenHelper(context, null, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Runs when the database is first opened, creating both tables.
                    db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, text TEXT)");
                    db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY, name TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }

        @Override
        public String[] getTables() {
            // Lists the tables that a delete through a table-less URI clears.
            return new String[]{"notes", "tags"};
        }

        @Override
        public String getTable(Uri uri) {
            String path = uri.getLastPathSegment();
            // Any other last segment, such as all, maps to null.
            return "notes".equals(path) || "tags".equals(path) ? path : null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Registers the provider under AUTHORITY so the resolver's calls are routed to it.
        Robolectric.buildContentProvider(NotesProvider.class).create(AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues values(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    private String texts() {
        StringBuilder sb = new StringBuilder();
        // Sorted by _id so the texts come out in insert order, each followed by ';'.
        try (Cursor c = mResolver.query(NOTES, new String[]{"text"}, null, null, "_id")) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void storesReadsChangesAndRemovesRows() {
        Uri first = mResolver.insert(NOTES, values("text", "one"));
        // The first row gets _id 1, and insert returns NOTES with that id appended.
        assertEquals(ContentUris.withAppendedId(NOTES, 1), first);
        mResolver.insert(NOTES, values("text", "two"));
        assertEquals("one;two;", texts());
        // The count is the number of rows the selection matched.
        assertEquals(1, mResolver.update(NOTES, values("text", "uno"), "_id = ?", new String[]{"1"}));
        assertEquals("uno;two;", texts());
        assertEquals(1, mResolver.delete(NOTES, "text = ?", new String[]{"two"}));
        assertEquals("uno;", texts());
        // Four notifications: two inserts, one update and one delete.
        assertEquals(4, shadowOf(mResolver).getNotifiedUris().size());
    }

    @Test
    public void aUriWithNoTableClearsEveryTableOnDelete() {
        mResolver.insert(NOTES, values("text", "one"));
        mResolver.insert(TAGS, values("name", "red"));
        // Nothing is stored, changed or read through it.
        assertNull(mResolver.insert(ALL, values("text", "x")));
        assertEquals(0, mResolver.update(ALL, values("text", "x"), null, null));
        assertNull(mResolver.query(ALL, null, null, null, null));
        // Records how many notifications have been sent so far, so the delete's notification can
        // be found by index.
        int notified = shadowOf(mResolver).getNotifiedUris().size();

        // The selection is ignored and every table is cleared.
        assertEquals(2, mResolver.delete(ALL, "_id = ?", new String[]{"9"}));
        assertEquals("", texts());
        // The notification carries the table-less URI itself.
        assertEquals(ALL, shadowOf(mResolver).getNotifiedUris().get(notified).uri);
        // A filtered delete that removes nothing does not notify; an unfiltered one does.
        assertEquals(0, mResolver.delete(NOTES, "_id = ?", new String[]{"9"}));
        assertEquals(notified + 1, shadowOf(mResolver).getNotifiedUris().size());
        assertEquals(0, mResolver.delete(NOTES, null, null));
        // Deleting from an empty table without a selection still adds a notification.
        assertEquals(notified + 2, shadowOf(mResolver).getNotifiedUris().size());
    }
}
