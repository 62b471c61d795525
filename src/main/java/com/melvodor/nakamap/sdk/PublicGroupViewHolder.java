/*
 * Finds a public group row's four child views once, by resource name through ResourceLookup, so a
 * list adapter can keep this holder with the row and fill it again without searching the row.
 */
package com.melvodor.nakamap.sdk;

import android.view.View;
import android.widget.TextView;

import com.melvodor.libnakamap.components.FramedImageLoader;

/** The views of a public group row (layout lobi_group_public_list_item). */
public final class PublicGroupViewHolder {
    public final FramedImageLoader icon;
    public final TextView name;
    public final TextView lastChat;
    public final TextView memberCount;

    public PublicGroupViewHolder(View row) {
        // Ids are looked up at run time by type and name, and getIdentifier gives 0 for a name the
        // app's resources do not have.
        icon = (FramedImageLoader) row.findViewById(ResourceLookup.getId("id", "lobi_group_public_list_item_icon"));
        name = (TextView) row.findViewById(ResourceLookup.getId("id", "lobi_group_public_list_item_name"));
        lastChat = (TextView) row.findViewById(ResourceLookup.getId("id", "lobi_group_public_list_item_last_chat"));
        memberCount = (TextView) row.findViewById(ResourceLookup.getId("id", "lobi_group_public_list_item_member_count"));
    }
}
