package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.activity.group.GroupListActivity;

import org.json.JSONObject;

import java.util.List;

/** The chat view's second page: the user's public groups; having one finishes the public group tutorial. */
public class PublicGroupListFragment extends GroupListFragment {

    @Override
    protected String getGroupType() {
        return "public_group";
    }

    @Override
    protected void onLoaded(List<JSONObject> groups) {
        if (!groups.isEmpty()) {
            ((GroupListActivity) getActivity()).removeTutorialGroupListFragment(this);
        }
    }
}
