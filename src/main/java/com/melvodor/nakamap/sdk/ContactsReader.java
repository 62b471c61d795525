/*
 * Queries the contacts table for one owner, ordered by the given column, and rebuilds each row as
 * a UserContactValue from a JSON object keyed by ContactsQuery.COLUMNS. The database is opened for
 * each call and closed in finally.
 */
package com.melvodor.nakamap.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvodor.libnakamap.value.UserContactValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads the stored contacts of a user. */
public final class ContactsReader {

    private ContactsReader() {
    }

    public static List<UserContactValue> getContacts(String owner, ContactsQuery.Sort.Column sort) {
        final List<UserContactValue> contacts = new ArrayList<UserContactValue>();
        final SQLiteDatabase db = ContactsQuery.open();
        try {
            final Cursor c = db.query("contacts", ContactsQuery.COLUMNS, "owner = ?", new String[] { owner }, null, null,
                    sort.getColumnName() + " " + sort.getDirection());
            while (c.moveToNext()) {
                final JSONObject json = new JSONObject();
                for (int i = 0; i < ContactsQuery.COLUMNS.length; i++) {
                    // Cursor index i matches COLUMNS[i] because the query asks for exactly those
                    // columns in that order; a null value is not kept as a key, so the getter then
                    // gives an empty string.
                    json.put(ContactsQuery.COLUMNS[i], c.getString(i));
                }
                contacts.add(new UserContactValue(json));
            }
            c.close();
        } catch (JSONException e) {
            // A JSONException becomes an unchecked exception, so callers need not declare it.
            throw new IllegalStateException(e);
        } finally {
            db.close();
        }
        return contacts;
    }
}
