/*
 * Renders a public category's mixed rows in one list, each a TypedItem whose type string picks one
 * of three view types. "group" rows show a GroupDetailValue through a recycled holder, and
 * "category" rows show a name. Any other type becomes a vertical stack of topic rows, filled by
 * the CommunityActivity's setup methods. Items arrive through clearItems and addItems.
 */
package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.libnakamap.activity.community.CommunityActivity;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.GroupWrapper;
import com.melvodor.libnakamap.value.GroupDetailValue;

import java.util.ArrayList;
import java.util.List;

/** The rows of a public category: subcategories, groups, and topics (through CommunityActivity's setup methods). */
public class PublicCategoryAdapter extends BaseAdapter {
    /**
     * Rows in display order, with the position as each row's id; clearItems and addItems change
     * the list without notifying it, so callers do that themselves.
     */
    private final List<TypedItem<String, CategoryItemValue>> items = new ArrayList<TypedItem<String, CategoryItemValue>>();
    private final CommunityActivity activity;
    private final LayoutInflater inflater;

    public PublicCategoryAdapter(Context context) {
        // The cast fails for any context that is not a CommunityActivity.
        activity = (CommunityActivity) context;
        inflater = LayoutInflater.from(context);
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(List<TypedItem<String, CategoryItemValue>> more) {
        items.addAll(more);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TypedItem<String, CategoryItemValue> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the values getItemViewType returns (0, 1 and 2), so that ListView keeps one
        // pool of recycled views per kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        String type = getItem(position).type;
        // "group" gives 0, "category" gives 1, and any other string, including null, gives 2, the
        // topic stack.
        return "group".equals(type) ? 0 : "category".equals(type) ? 1 : 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TypedItem<String, CategoryItemValue> item = getItem(position);
        switch (getItemViewType(position)) {
        case 0:
            // Recycled views come from the same view type, so a non-null convertView here already
            // carries a PublicGroupViewHolder tag.
            if (convertView == null) {
                convertView = inflater.inflate(ResourceLookup.getId("layout", "lobi_group_public_list_item"), parent, false);
                convertView.setTag(new PublicGroupViewHolder(convertView));
            }
            // A "group" item's value must be a GroupDetailValue, or this cast fails.
            GroupDetailValue group = (GroupDetailValue) item.value;
            PublicGroupViewHolder holder = (PublicGroupViewHolder) convertView.getTag();
            holder.icon.loadImage(group.getIcon());
            holder.name.setText(group.getName());
            holder.lastChat.setText(TimeFormatter.format(group.getLastChatAt()));
            holder.memberCount.setText(String.valueOf(group.getTotalUsers()));
            return convertView;
        case 1:
            if (convertView == null) {
                convertView = inflater.inflate(ResourceLookup.getId("layout", "lobi_community_category_item"), parent, false);
            }
            ((TextView) convertView.findViewById(ResourceLookup.getId("id", "lobi_community_category_name"))).setText(item.value.getName());
            return convertView;
        default:
            // A new layout on every call, since convertView is not reused for this type; the topic
            // rows are rebuilt each time the row is drawn.
            LinearLayout topics = new LinearLayout(activity);
            topics.setOrientation(LinearLayout.VERTICAL);
            // Topics of type "group" use the topics item layout, and any other topic is drawn in a
            // GroupWrapper; the activity fills both.
            for (TopicValue topic : CommunityActivity.getFilteredTopics(item.value.topics)) {
                if ("group".equals(topic.type)) {
                    // Inflated against topics without attaching, so it gets LinearLayout params,
                    // and addView then attaches it.
                    View row = inflater.inflate(ResourceLookup.getId("layout", "lobi_community_topics_item"), topics, false);
                    activity.setupTopicGroup(row, topic);
                    topics.addView(row);
                } else {
                    GroupWrapper wrapper = new GroupWrapper(activity);
                    activity.setupGroupWrapper(wrapper, topic);
                    topics.addView(wrapper);
                }
            }
            return topics;
        }
    }
}
