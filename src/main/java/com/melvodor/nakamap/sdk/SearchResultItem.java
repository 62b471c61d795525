package com.melvodor.nakamap.sdk;

import android.content.Context;

import com.melvodor.libnakamap.value.GroupDetailValue;

/** A row of the public group search: the group and the name shown. */
public final class SearchResultItem {
    public final GroupDetailValue group;
    public final String name;

    public SearchResultItem(Context context, GroupDetailValue group) {
        this.group = group;
        this.name = group.getName();
    }
}
