/*
 * Holds a group's fields parsed from server JSON on top of the id and name kept by
 * CategoryItemValue, with an empty item list. The opt getters turn missing keys into empty strings
 * or zero, and this is how needsRefresh spots a list entry that lacks a stream host.
 */
package com.melvodor.libnakamap.value;

import android.text.TextUtils;

import com.melvodor.nakamap.sdk.CategoryItemValue;

import org.json.JSONObject;

import java.util.Collections;

/** A public group as the server describes it; lists leave out the stream host, the detail has it. */
public class GroupDetailValue extends CategoryItemValue {
    private final String description;
    private final String icon;
    private final String type;
    private final long lastChatAt;
    private final int totalUsers;
    private final String streamHost;

    public GroupDetailValue(String uid, String name, String description, String icon, String type,
            long lastChatAt, int totalUsers, String streamHost) {
        // The uid is stored as the base class's id, and getUid reads it back.
        super(uid, name, Collections.emptyList());
        this.description = description;
        this.icon = icon;
        this.type = type;
        this.lastChatAt = lastChatAt;
        this.totalUsers = totalUsers;
        this.streamHost = streamHost;
    }

    public GroupDetailValue(JSONObject json) {
        // optString gives "" for a missing key and optLong and optInt give 0, so partial JSON
        // never throws here.
        this(json.optString("uid"), json.optString("name"), json.optString("description"), json.optString("icon"),
                json.optString("type"), json.optLong("last_chat_at"), json.optInt("total_users"),
                json.optString("stream_host"));
    }

    public String getUid() {
        return getId();
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public long getLastChatAt() {
        return lastChatAt;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public String getStreamHost() {
        return streamHost;
    }

    /** A list entry without the stream host is refreshed from the group's detail. */
    public boolean needsRefresh() {
        // True for null or empty; an entry parsed from JSON with no "stream_host" holds "" and so
        // needs a refresh.
        return TextUtils.isEmpty(streamHost);
    }
}
