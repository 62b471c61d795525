package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;

/** Merges a joined group's answer into the detail a list showed. */
public final class GroupValueConverter {
    private GroupValueConverter() {
    }

    /** null without a group. */
    public static GroupDetailValue toGroupDetail(GroupDetailValue shown, GroupValue group) {
        if (group == null || shown == null) {
            return null;
        }
        return new GroupDetailValue(group.uid, group.name, shown.getDescription(), shown.getIcon(), shown.getType(),
                shown.getLastChatAt(), group.totalUsers, group.streamHost);
    }
}
