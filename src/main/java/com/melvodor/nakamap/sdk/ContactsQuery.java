/*
 * Opens the SQLite store "nakamap_contacts.db" at version 1, creating the contacts table on first
 * open, and names the columns that ContactsReader and ContactsWriter share. The order of COLUMNS
 * is the order in which the reader reads cursor indexes. Sort.Column supplies the ORDER BY column
 * and direction.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local contact store: table contacts (owner, uid, name, description, icon), owner being the user whose contacts they are. */
public final class ContactsQuery {

    public static final class Sort {
        public enum Column {
            NAME("name", "ASC");

            private final String columnName;
            private final String direction;

            Column(String columnName, String direction) {
                this.columnName = columnName;
                this.direction = direction;
            }

            public String getColumnName() {
                return columnName;
            }

            public String getDirection() {
                return direction;
            }
        }
    }

    /**
     * The reader maps cursor index i to COLUMNS[i] and the writer copies each name from the
     * contact's JSON, so a column added here must exist in the table too.
     */
    static final String[] COLUMNS = { "uid", "name", "description", "icon" };

    private ContactsQuery() {
    }

    /** Opens the store; the caller closes it. */
    static SQLiteDatabase open() {
        final Context context = ResourceLookup.getContext();
        // A new helper is built on each call; getWritableDatabase runs onCreate only when the file
        // has no schema yet.
        return new SQLiteOpenHelper(context, "nakamap_contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (owner TEXT, uid TEXT, name TEXT, description TEXT, icon TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }
}
