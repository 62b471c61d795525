package com.melvodor.libnakamap.value;

import org.json.JSONObject;

/** A group as a join answers it: its id, name, stream host and member count. */
public class GroupValue {
    public final String uid;
    public final String name;
    public final String streamHost;
    public final int totalUsers;

    public GroupValue(JSONObject json) {
        uid = json.optString("uid");
        name = json.optString("name");
        streamHost = json.optString("stream_host");
        totalUsers = json.optInt("total_users");
    }
}
