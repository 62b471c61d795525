package com.melvodor.nakamap.sdk;

/** The chat view's first page: the user's private groups. */
public class PrivateGroupListFragment extends GroupListFragment {

    @Override
    protected String getGroupType() {
        return "private_group";
    }
}
