/*
 * Shows one group type's list as a page of GroupListActivity, and keeps the last server answer for
 * each user and type so that a re-created page can show it without a request. onCreateView builds
 * the list and adapter. onActivityCreated registers the page with the activity and then either
 * refreshes or shows the cached list. refreshList stores each answer in the shared cache on the
 * main thread before showing it. A row click takes the group at the same position in the list last
 * shown and opens its chat through UriHandler, while subclasses supply the type and may react in
 * onLoaded.
 */
package com.melvodor.nakamap.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvodor.libnakamap.activity.group.GroupListActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One page of the chat view: the user's groups of one type, from the server (or the last answer); a row opens its chat. */
public abstract class GroupListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Shared by every page instance and keyed "userUid/groupType" (see cacheKey), so one account's
     * lists are not shown for another; puts happen only inside the Runnable posted to the main
     * thread.
     */
    private static final Map<String, List<JSONObject>> CACHE = new HashMap<String, List<JSONObject>>();
    private ArrayAdapter<String> adapter;
    /**
     * The list behind the rows: row position N is groups.get(N), which is why show sets this field
     * and the adapter together.
     */
    private List<JSONObject> groups;

    /** The groupTypes entry of this page. */
    protected abstract String getGroupType();

    /** Called with each list shown. */
    protected void onLoaded(List<JSONObject> groups) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code, with one plain text row per group name.
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a GroupListActivity, or this cast fails.
        GroupListActivity activity = (GroupListActivity) getActivity();
        activity.registerListener(this);
        List<JSONObject> cached = CACHE.get(cacheKey());
        // A network load happens when the activity asks for one or when nothing is cached for this
        // user and type; otherwise the cached answer is shown at once and no request is made.
        if (activity.shouldLoadFromNetwork() || cached == null) {
            refreshList();
        } else {
            show(cached);
        }
    }

    @Override
    public void onDestroyView() {
        ((GroupListActivity) getActivity()).unregisterListener(this);
        super.onDestroyView();
    }

    /**
     * Needs a current user; for example, uid "u1" on the private page gives "u1/private_group".
     */
    private String cacheKey() {
        return AccountDatastore.getCurrentUser().getUid() + "/" + getGroupType();
    }

    public String getListenerTag() {
        return getTag();
    }

    public void refreshList() {
        // The key is taken before the request, so the answer is stored under the user who asked
        // even if the current user changes meanwhile.
        final String key = cacheKey();
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        params.put("type", getGroupType());
        Api.get("/1/me/groups", params, new Api.DefaultApiCallback<List<JSONObject>>(getActivity()) {
            @Override
            public void onResponse(final List<JSONObject> list) {
                // The answer may arrive off the main thread, so the cache and adapter are touched
                // only in the posted Runnable.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CACHE.put(key, list);
                        // The answer is cached even when the page is gone, so the next creation
                        // can show it; rows are replaced only while the fragment is added and
                        // onCreateView has run.
                        if (adapter != null && isAdded()) {
                            show(list);
                        }
                    }
                });
            }
        }, json -> ApiResponse.list(json, "groups", group -> group));
    }

    /**
     * Replaces every row; a group without "name" shows an empty row, since optString returns ""
     * for a missing key, and onLoaded runs after the rows are in place.
     */
    private void show(List<JSONObject> list) {
        groups = list;
        adapter.clear();
        for (JSONObject group : list) {
            adapter.add(group.optString("name"));
        }
        onLoaded(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putString("path", "/chat");
        // A group without "uid" gives an empty gid.
        bundle.putString("gid", groups.get(position).optString("uid"));
        UriHandler.handle(getActivity(), bundle);
    }
}
