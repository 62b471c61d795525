package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.GroupDetailValue;

import java.util.HashMap;
import java.util.Map;

/** The group details known to each user, by user uid and group uid (kept in memory). */
public final class GroupDatastore {
    private static final Map<String, GroupDetailValue> DETAILS = new HashMap<String, GroupDetailValue>();

    private GroupDatastore() {
    }

    public static synchronized void putGroupDetail(GroupDetailValue detail, String userUid) {
        DETAILS.put(userUid + "/" + detail.getUid(), detail);
    }
}
