package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.UserContactValue;

/** The data of a contact list row. */
public class ContactRow {
    public final UserContactValue contact;

    public ContactRow(UserContactValue contact) {
        this.contact = contact;
    }
}
