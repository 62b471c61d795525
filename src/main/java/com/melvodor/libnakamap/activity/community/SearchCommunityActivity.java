/*
 * Searches public groups by text, limited to a category when the launching intent's "gid" extra
 * holds one, and lists the matches. Each text change sends a request, and SearchCallback passes
 * the groups to SearchHandler, which replaces the adapter's rows on the main thread. Tapping a row
 * joins that group and opens its chat through CommunityActivity.joinGroup. Back only closes the
 * screen.
 */
package com.melvodor.libnakamap.activity.community;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiResponse;
import com.melvodor.nakamap.sdk.PublicGroupViewHolder;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.SearchResultItem;
import com.melvodor.nakamap.sdk.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchCommunityActivity extends Activity {

    /**
     * Set in onCreate; SearchHandler and SearchItemClickListener read it.
     */
    SearchResultAdapter resultAdapter;
    /**
     * A category id despite the "gid" key; null searches every category.
     */
    private String categoryId;
    /**
     * Read once when the activity is constructed; every search uses its token.
     */
    private final UserValue user = AccountDatastore.getCurrentUser();
    private final ActivityLifecycleHelper lifecycle = new SearchLifecycleHelper(this, this);
    /**
     * Bound to the main looper, so results are applied on the UI thread.
     */
    final Handler handler = new SearchHandler(this);

    @Override
    public void finish() {
        super.finish();
        lifecycle.unregister();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() must be non-null; CommunitySearchBoxClickListener always puts a "gid" extra,
        // even when its value is null.
        categoryId = getIntent().getExtras().getString("gid");
        setContentView(ResourceLookup.getId("layout", "lobi_public_groups_search"));

        ActionBar actionBar = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        ActionBar.BackableContent backableTitle = (ActionBar.BackableContent) actionBar.getContent();
        actionBar.setup();
        backableTitle.setText(ResourceLookup.getId("string", "lobi_search_public_groups"));
        backableTitle.setOnBackButtonClickListener(new SearchBackButtonListener(this));

        SearchBox sbx = (SearchBox) findViewById(ResourceLookup.getId("id", "lobi_search_box"));
        // Each change starts a request right away, with no delay or minimum length.
        sbx.getEditText().setOnTextChangedListener(new SearchTextChangedListener(this));
        
        resultAdapter = new SearchResultAdapter(this);

        ListView friendList = (ListView) findViewById(ResourceLookup.getId("id", "lobi_search_friend_list"));
        friendList.setAdapter(resultAdapter);
        friendList.setOnItemClickListener(new SearchItemClickListener(this, this));
        lifecycle.register();
    }

    @Override
    protected void onDestroy() {
        lifecycle.unregister();
        super.onDestroy();
    }

    /**
     * Adapter over SearchResultItem rows built from group details.
     */
    static final class SearchResultAdapter extends BaseAdapter {

        private final List<SearchResultItem> items = new ArrayList<SearchResultItem>();
        private final LayoutInflater inflater;
        private final Context context;
        /**
         * Base top padding in pixels from a dimension resource.
         */
        private final int padding;

        SearchResultAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            padding = context.getResources().getDimensionPixelSize(ResourceLookup.getId("dimen", "lobi_padding_low"));
        }

        public final SearchResultItem getGroupItem(int position) {
            return items.get(position);
        }

        /**
         * Replaces every row with the given groups and redraws the list.
         */
        public final void setGroups(List<GroupDetailValue> groups) {
            items.clear();
            for (GroupDetailValue r : groups) {
                items.add(new SearchResultItem(context, r));
            }
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getGroupItem(position);
        }

        @Override
        public final long getItemId(int position) {
            // Rows have no stable ids, so the position serves.
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled with their PublicGroupViewHolder stored as the tag.
            if (convertView == null) {
                convertView = inflater.inflate(ResourceLookup.getId("layout", "lobi_group_public_list_item"), null);
                convertView.setTag(new PublicGroupViewHolder(convertView));
            }

            // Example: with padding 8px the first row gets 16px on top and the others 8px. It is
            // set on every bind because recycled views change position.
            int paddingTop = position == 0 ? padding * 2 : padding;
            convertView.setPadding(convertView.getPaddingLeft(),
                    paddingTop, convertView.getPaddingRight(), convertView.getPaddingBottom());

            SearchResultItem entity = getGroupItem(position);
            GroupDetailValue group = entity.group;
            PublicGroupViewHolder holder = (PublicGroupViewHolder) convertView.getTag();

            holder.icon.loadImage(group.getIcon());
            holder.name.setText(entity.name);
            holder.lastChat.setText(TimeFormatter.format(group.getLastChatAt()));
            // The member count is shown as plain decimal text.
            holder.memberCount.setText(String.valueOf(group.getTotalUsers()));

            return convertView;
        }
    }

    /**
     * One callback instance serves every search.
     */
    private final Api.DefaultApiCallback<ApiResponse.SearchPublicGroupsResponse> searchCallback = new SearchCallback(this, this);

    /**
     * The query is sent as typed, empty text included.
     */
    protected final void search(String query) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", user.getToken());
        if (categoryId != null) {
            params.put("category", categoryId);
        }
        params.put("q", query);
        Api.searchPublicGroups(params, searchCallback);
    }

    static final class SearchLifecycleHelper extends ActivityLifecycleHelper {
        SearchLifecycleHelper(SearchCommunityActivity activity, Activity context) {
            super(context);
        }
    }

    /** Shows a search's groups (msg.obj) on the UI thread. */
    static final class SearchHandler extends Handler {
        private final SearchCommunityActivity activity;

        SearchHandler(SearchCommunityActivity activity) {
            // Passing the main looper makes handleMessage run on the UI thread whatever thread
            // built the handler.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // The cast matches what SearchCallback puts into msg.obj.
            activity.resultAdapter.setGroups((List<GroupDetailValue>) msg.obj);
        }
    }

    static final class SearchCallback extends Api.DefaultApiCallback<ApiResponse.SearchPublicGroupsResponse> {
        private final SearchCommunityActivity activity;

        SearchCallback(SearchCommunityActivity activity, Context context) {
            super(context);
            this.activity = activity;
        }

        @Override
        public void onResponse(ApiResponse.SearchPublicGroupsResponse response) {
            // Queues the group list to the handler so adapter changes happen on the UI thread.
            activity.handler.obtainMessage(0, response.groups).sendToTarget();
        }
    }

    static final class SearchTextChangedListener implements SearchBox.OnTextChangedListener {
        private final SearchCommunityActivity activity;

        SearchTextChangedListener(SearchCommunityActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTextChanged(String text) {
            activity.search(text);
        }
    }

    /** A row joins its group and opens its chat. */
    static final class SearchItemClickListener implements AdapterView.OnItemClickListener {
        private final SearchCommunityActivity activity;
        private final Context context;

        SearchItemClickListener(SearchCommunityActivity activity, Context context) {
            this.activity = activity;
            this.context = context;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // No header views are added to this list, so the position indexes the adapter
            // directly.
            CommunityActivity.joinGroup(activity.resultAdapter.getGroupItem(position).group, context);
        }
    }

    static final class SearchBackButtonListener implements View.OnClickListener {
        private final SearchCommunityActivity activity;

        SearchBackButtonListener(SearchCommunityActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Closing runs finish, which also unregisters the lifecycle helper.
            activity.finish();
        }
    }
}
