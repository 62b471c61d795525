/*
 * Keeps the contacts table for one owner: setContacts deletes the owner's rows and inserts the
 * given contacts inside one transaction, and removeContact deletes a single uid. Each call opens
 * and closes its own database.
 */
package com.melvodor.nakamap.sdk;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melvodor.libnakamap.value.UserContactValue;

import java.util.List;

/** Writes the stored contacts of a user. */
public final class ContactsWriter {

    private ContactsWriter() {
    }

    /** Replaces the owner's stored contacts by these. */
    public static void setContacts(String owner, List<UserContactValue> contacts) {
        final SQLiteDatabase db = ContactsQuery.open();
        try {
            db.beginTransaction();
            // Deleting first makes the call a full replacement: a contact missing from the list is
            // dropped, an empty list clears the owner, and other owners' rows are left alone.
            db.delete("contacts", "owner = ?", new String[] { owner });
            for (final UserContactValue contact : contacts) {
                final ContentValues values = new ContentValues();
                values.put("owner", owner);
                for (final String column : ContactsQuery.COLUMNS) {
                    // A key missing from the contact's JSON is stored as an empty string.
                    values.put(column, contact.toJson().optString(column));
                }
                db.insert("contacts", null, values);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } finally {
            db.close();
        }
    }

    public static void removeContact(String owner, String uid) {
        final SQLiteDatabase db = ContactsQuery.open();
        try {
            // When no row matches the owner and uid, nothing is deleted.
            db.delete("contacts", "owner = ? AND uid = ?", new String[] { owner, uid });
        } finally {
            db.close();
        }
    }
}
