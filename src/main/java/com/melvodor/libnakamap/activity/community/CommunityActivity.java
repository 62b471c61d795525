/*
 * Browses a tree of public categories fetched from the server and lists each level in a
 * CategoryFragment. From a list the user can open a subcategory, page through groups, open a
 * topic's groups, join a group and go to its chat, or open search. loadCategory shows a loading
 * dialog, pushes an empty fragment and requests the category. CategoryCallback then hands the
 * response to enterCategory on the UI thread, which fills that fragment, pushes the category onto
 * categoryStack and sets currentCategory and the title. onBackPressed pops categoryStack and the
 * fragment back stack together, and on group pages the Pager's next cursor is shared under
 * pager.lock between the scroll listener and the page callback.
 */
package com.melvodor.libnakamap.activity.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.GroupWrapper;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiResponse;
import com.melvodor.nakamap.sdk.CategoryItemValue;
import com.melvodor.nakamap.sdk.GroupDatastore;
import com.melvodor.nakamap.sdk.GroupValueConverter;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.Pager;
import com.melvodor.nakamap.sdk.PublicCategoryAdapter;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TopicValue;
import com.melvodor.nakamap.sdk.TypedItem;
import com.melvodor.nakamap.sdk.UriHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommunityActivity extends FragmentActivity {

    /**
     * Title area of the action bar, set in onCreate; applyCategory writes each shown category's
     * title into it.
     */
    private ActionBar.BackableContent actionBarContent;
    /**
     * Picks the back behaviour: when false, back only walks categoryStack; when true, back can
     * also climb to the current category's parent by loading it from the server.
     */
    private boolean rootMode = false;

    /**
     * The category on screen; null until the first response is applied. It is package-private
     * because the search box listener reads it.
     */
    PublicCategoryValue currentCategory;
    /**
     * One entry per enterCategory call, the last being the category shown; onBackPressed removes
     * entries in step with the fragment back stack.
     */
    private ArrayList<PublicCategoryValue> categoryStack = new ArrayList<PublicCategoryValue>();
    /**
     * Registered at the end of onCreate and unregistered from both finish and onDestroy.
     */
    private final ActivityLifecycleHelper lifecycle = new CommunityLifecycleHelper(this, this);

    @Override
    public void finish() {
        super.finish();
        lifecycle.unregister();
    }

    @Override
    public void onBackPressed() {
        // No category applied yet, because the first load is pending or failed, so there is
        // nothing to go back to.
        if (currentCategory == null) {
            finish();
        } else if ( ! rootMode) {
            // Example: with stack [A, B], super.onBackPressed pops B's fragment transaction, B is
            // removed and A is re-applied so currentCategory and the title match the fragment now
            // shown.
            if (categoryStack.size() > 1) {
                super.onBackPressed();
                categoryStack.remove(categoryStack.size() - 1);

                PublicCategoryValue previousCategory = categoryStack.get(categoryStack.size() - 1);
                applyCategory(previousCategory);
            } else {
                finish();
            }
        } else {
            String parentId = currentCategory.getParent();

            // A root category has nothing above it, so back leaves the activity.
            if ("root".equals( currentCategory.getType() )) {
                finish();
            } else {
                if (categoryStack.size() > 1) {
                    super.onBackPressed();
                    categoryStack.remove(categoryStack.size() - 1);

                    PublicCategoryValue previousCategory = categoryStack.get(categoryStack.size() - 1);
                    applyCategory(previousCategory);
                } else if (TextUtils.isEmpty(parentId) || "-1".equals(parentId)) {
                    finish();
                } else {
                    // applyCategory ignores null, so currentCategory and the title stay until the
                    // parent's response arrives.
                    applyCategory(null);
                    categoryStack.clear();
                    // Clears the local history and the current fragment; loadCategory then pushes
                    // a fresh fragment, and the parent's response becomes the only stack entry.
                    getSupportFragmentManager().popBackStack();
                    loadCategory(parentId);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();
        // An intent carrying a URI is routed through UriHandler; returning early skips all layout
        // and loading.
        if (data != null) {
            finish();
            UriHandler.handle(this, data);
            return;
        }
        
        setContentView(ResourceLookup.getId("layout", "lobi_community_activity"));

        ActionBar actionBar = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        actionBarContent = (ActionBar.BackableContent) actionBar.getContent();
        actionBarContent.setOnBackButtonClickListener( new CommunityBackButtonListener(this));
        ActionBarHelper.applyMenu(this, actionBar);
        ActionBarHelper.applyStyle(this, actionBar);

        SearchBox searchBox = (SearchBox) findViewById(ResourceLookup.getId("id", "lobi_search_box"));
        // With the field unfocusable, a tap never starts typing here; the click listener opens
        // SearchCommunityActivity.
        searchBox.getEditText().setFocusable(false);
        searchBox.getEditText().setOnClickListener( new CommunitySearchBoxClickListener(this));

        // Without the extra this is null, and loadCategory then sends no category parameter.
        String categoryId = getIntent().getStringExtra("categoryId");
        loadCategory(categoryId);
        lifecycle.register();
    }

    @Override
    protected void onDestroy() {
        lifecycle.unregister();
        super.onDestroy();
    }

    /**
     * Builds the request, shows a loading dialog tied to the callback through setProgress, pushes
     * an empty fragment and then starts the request.
     */
    private void loadCategory(String categoryId) {
        Map<String, String> params = new HashMap<String, String>();
        UserValue user = AccountDatastore.getCurrentUser();
        params.put("token", user.getToken());
        if (categoryId != null) {
            params.put("category", categoryId);
        }

        LoadingDialog pd = new LoadingDialog(this);
        pd.setLoadingText(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
        pd.show();

        CategoryCallback cb = new CategoryCallback(this);
        cb.setProgress(pd);
        // The empty fragment sits on the back stack until CategoryResponseRunnable fills it
        // through enterCategory and reload.
        showCategoryFragment(null);
        Api.getPublicCategory(params, cb);
    }

    /**
     * Handles a category load; the response goes to the UI thread because enterCategory touches
     * views and fragments.
     */
    static final class CategoryCallback extends Api.DefaultApiCallback<ApiResponse.PublicCategoryResponse> {
        final CommunityActivity activity;

        public CategoryCallback(CommunityActivity context) {
            super(context);
            this.activity = context;
        }
        
        @Override
        public final void onResponse(final ApiResponse.PublicCategoryResponse v) {
            super.onResponse(v);

            // runOnUiThread runs the task at once on the UI thread, otherwise it queues it there.
            activity.runOnUiThread(new CategoryResponseRunnable(this, v));
        }

        @Override
        public final void onError(int status, String body) {
            // A failed load acts like pressing back, on the UI thread like the response. If no
            // category was applied yet, this finishes the activity.
            activity.runOnUiThread(activity::onBackPressed);
        }
    }

    /**
     * Replaces the container's fragment with a new one tagged "community:category" and adds the
     * swap to the back stack, so each call adds one back step. The four animations are for
     * entering, leaving, and the reverse pair used when back pops the transaction.
     */
    private void showCategoryFragment(PublicCategoryValue category) {
        CategoryFragment fragment = CategoryFragment.newInstance(category);

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
            .setCustomAnimations(ResourceLookup.getId("anim", "lobi_slide_in_right"), ResourceLookup.getId("anim", "lobi_slide_out_left") , ResourceLookup.getId("anim", "lobi_slide_in_left"), ResourceLookup.getId("anim", "lobi_slide_out_right"))
            .replace(ResourceLookup.getId("id", "lobi_fragment_container"), fragment, "community:category")
            .addToBackStack(null)
            .commit();

        // commit() schedules the transaction rather than running it, so the new fragment's view
        // may not exist yet and this can be null.
        View footerView = fragment.getFooterView();
        // footerView is assigned in onCreateView. GONE with a height of 1 collapses the footer.
        if (footerView != null) {
            // footer を隠す
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) footerView.getLayoutParams();
            // A footer without params gets full width and wrapping height before the height is
            // forced to 1.
            if (lp == null) {
                lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            footerView.setVisibility(View.GONE);
            lp.height = 1;
            footerView.setLayoutParams(lp);
        }
    }

    /**
     * Handles joining a public group; on success it caches the merged group detail and opens its
     * chat.
     */
    static final class JoinGroupCallback extends Api.DefaultApiCallback<ApiResponse.JoinPublicGroupResponse> {
        public LoadingDialog pd;
        /**
         * A Handler created with no arguments binds to the looper of the constructing thread;
         * joinGroup runs from click listeners, so this is the UI thread.
         */
        private final Handler handler = new Handler();
        public GroupDetailValue groupDetail;

        public JoinGroupCallback(Context context, GroupDetailValue groupDetail) {
            super(context);
            this.groupDetail = groupDetail;
        }

        @Override
        public final void onResponse(ApiResponse.JoinPublicGroupResponse response) {
            GroupValue group = response.group;
            UserValue user = AccountDatastore.getCurrentUser();
            
            // Merges the detail passed to joinGroup with the server's group; when this yields
            // null, nothing is cached and no chat opens.
            GroupDetailValue detail = GroupValueConverter.toGroupDetail(groupDetail, group);
            if (detail != null) {
                AccountDatastore.setCurrentUser(user);
                // The detail is stored under the current user's uid.
                GroupDatastore.putGroupDetail(detail, user.getUid());

                final Bundle bundle = new Bundle();
                // These keys describe the chat destination that UriHandler opens.
                bundle.putString("path", "/chat");
                bundle.putString("gid", detail.getUid());
                bundle.putString("type", "Public");
                bundle.putString("streamHost", detail.getStreamHost());
                handler.post(new OpenChatRunnable(this, bundle));
            }
        }

        static final class OpenChatRunnable implements Runnable {
            private final JoinGroupCallback callback;
            private final Bundle bundle;

            OpenChatRunnable(JoinGroupCallback callback, Bundle bundle) {
                this.callback = callback;
                this.bundle = bundle;
            }

            @Override
            public void run() {
                // Opens the chat from the context the callback was built with.
                UriHandler.handle(callback.context, bundle);
            }
        }
    }

    /**
     * Static so SearchCommunityActivity can join groups through the same path; a null context does
     * nothing.
     */
    protected static void joinGroup(GroupDetailValue v, Context context) {
        if (context != null) {
            LoadingDialog pd = new LoadingDialog(context);
            pd.setLoadingText(context.getString(ResourceLookup.getId("string", "lobi_loading_loading")));
            // Unlike the category loading dialog, this one can be dismissed by the user.
            pd.setCancelable(true);
            pd.show();
    
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AccountDatastore.getCurrentUser().getToken());
            params.put("uid", v.getUid());
    
            JoinGroupCallback cb = new JoinGroupCallback(context, v);
            // The dialog is kept both in the public field and as the callback's progress.
            cb.pd = pd;
            cb.setProgress(pd);
            Api.joinPublicGroup(params, cb);
        }
    }

    // 先頭アイテムの名前が空でないか
    static boolean hasFirstItemName(PublicCategoryValue category) {
        // Both a null category and an empty item list give false.
        if (category == null) {
            return false;
        }
        List<TypedItem<String, CategoryItemValue>> items = category.getItems();
        return items.size() != 0 && !TextUtils.isEmpty(items.get(0).value.getName());
    }

    private void applyCategory(PublicCategoryValue category) {
        // A null category changes nothing, as the parent-climb branch of onBackPressed relies on.
        if (category != null) {
            currentCategory = category;

            // An empty title leaves the previous title in the action bar.
            if ( ! currentCategory.getTitle().equals("")) {
                String title = category.getTitle();
                actionBarContent.setText(title);
            }
        }
    }

    /**
     * pushHistory true comes from a server response and refills the fragment that loadCategory
     * pushed. false comes from a topic click, whose caller already built a fragment around the
     * category. Either way the category is pushed onto categoryStack and applied.
     */
    public void enterCategory(PublicCategoryValue category, boolean pushHistory) {
        if (pushHistory) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("community:category");
            // With no fragment under the tag, only the stack and title change.
            if (fragment != null) {
                ((CategoryFragment) fragment).reload(category);
            }
        }
        
        categoryStack.add(category);
        applyCategory(category);
    }

    /**
     * カテゴリードメインの中で分かれてるタイプがある
     * これでどっちかをランダムでエントリーさせる
     *
     */
    public static List<TopicValue> getFilteredTopics(List<TopicValue> base) {
        List<TopicValue> hits;

        String[] variants = { "group", "groups" };
        // Math.random()*10 truncates to 0..9, so values 0..4 (about half the time) choose "group"
        // first. Example: 0.37 gives 3.7, truncated to 3, so hit is 0.
        int hit = (int) (Math.random() * 10.0) < 5 ? 0 : 1;
        String filter = variants[hit];
        String anotherFilter = variants[1 - hit];

        hits = filterByType(base, filter);
        // Falls back to the other type; if neither matches, the result is empty.
        if (hits.size() == 0) {
            hits = filterByType(base, anotherFilter);
        }

        return hits;
    }

    /**
     * Keeps the topics whose type equals the filter exactly, in input order; a null type never
     * matches.
     */
    private static List<TopicValue> filterByType(List<TopicValue> base, String filter) {
        List<TopicValue> hits = new ArrayList<TopicValue>();

        for (TopicValue v : base) {
            if (filter.equals(v.type)) {
                hits.add(v);
            }
        }

        return hits;
    }

    /**
     * Wraps each of the topic's groups as a "group" item in a category built locally from the
     * topic, so opening it needs no server request.
     */
    public PublicCategoryValue convertTopicValue(TopicValue topic) {
        List<TypedItem> items = new ArrayList<TypedItem>();

        for (GroupDetailValue v : topic.groups) {
            TypedItem item = new TypedItem("group", v);
            items.add(item);
        }
        
        PublicCategoryValue category = new PublicCategoryValue(
                "",
                topic.title,
                topic.description,
                "group",
                "-1",
                "",
                "",
                items
                );
        return category;
    }

    public void setupTopicGroup(View convertView, TopicValue v) {
        // Rows may be hidden elsewhere, so each setup makes this one visible again.
        convertView.setVisibility(View.VISIBLE);
        // Only the first icon is shown; with no icons the image view is left untouched.
        if (v.icons.size() > 0) {
            FramedImageLoader icon = (FramedImageLoader) convertView.findViewById(ResourceLookup.getId("id", "lobi_community_topics_icon"));
            icon.loadImage( v.icons.get(0) );
        }

        TextView title = (TextView) convertView.findViewById(ResourceLookup.getId("id", "lobi_community_topics_title"));
        title.setText(v.title);

        TextView desc = (TextView) convertView.findViewById(ResourceLookup.getId("id", "lobi_community_topics_description"));
        desc.setText(v.description);

        // Topics without groups get no click listener here.
        if (v.groups.size() > 0) {
            convertView.setOnClickListener( new TopicGroupClickListener(this, v) );
        }
    }

    /**
     * The wrapper shows every icon, and a click opens the topic like a topic row does.
     */
    public void setupGroupWrapper(GroupWrapper wrapper, TopicValue v) {
        wrapper.setData(v.icons);
        wrapper.setTitle(v.title);
        wrapper.getBase().setOnClickListener( new GroupWrapperClickListener(this, v));
    }

    public static final class CategoryFragment extends Fragment  {

        /**
         * Set in onCreateView; bindCategory and reload need it.
         */
        private ListView listView;
        /**
         * Created anew in each onCreateView, so reload works only after the view exists.
         */
        PublicCategoryAdapter adapter;

        // model
        PublicCategoryValue initialCategory;

        // view state
        boolean isLoading = false;
        int pageIndex = 0;
        // paging state
        final Pager pager = new Pager(new CategoryPagerCallback(this));
        /**
         * Loading footer shown while a next page is requested.
         */
        View footerView;

        public final View getFooterView() {
            return footerView;
        }

        /**
         * Refills the adapter from the category, judges the page kind from its first item, enables
         * paging on group pages, adds a header on root pages of other kinds, and resets the next
         * cursor.
         */
        private void bindCategory(PublicCategoryValue category) {
            initialCategory = category;

            adapter.clearItems();
            adapter.addItems(initialCategory.getItems());
            adapter.notifyDataSetChanged();

            CategoryScrollListener listener = new CategoryScrollListener(this);

            // getActivity is null once the fragment is detached; then only the adapter and the
            // cursor are reset.
            if (getActivity() != null && initialCategory.getItems().size() > 0) {
                // Only the first item decides; a category whose first item is a group counts as a
                // group page whatever follows.
                boolean isGroupPage = "group".equals(initialCategory.getItems().get(0).type);

                if (isGroupPage) {
                    GroupDetailValue group = (GroupDetailValue) initialCategory.getItems().get(0).value;
                    // Only the first group is checked. Each bind starts its own single-thread
                    // executor for the refresh, whose thread ends once the refresh has run.
                    if (group.needsRefresh()) {
                        final String gid = group.getUid();
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new GroupRefreshTask(this, gid));
                        executor.shutdown();
                    }

                    // Only group pages page on scroll.
                    listView.setOnScrollListener(listener);
                }

                if ( ! isGroupPage && "root".equals(initialCategory.getType())) {
                    LayoutInflater inflater = LayoutInflater.from(listView.getContext());
                    View view = inflater.inflate(ResourceLookup.getId("layout", "lobi_community_header"), listView, false);
                    listView.addHeaderView(view);
                }
            }
            // Header and footer views are added before setAdapter, which older Android versions
            // require.
            listView.setAdapter(adapter);

            // reset shared state
            synchronized (pager.lock) {
                // The lock is needed because CategoryPagerCallback writes the cursor from the
                // response thread.
                pager.next = initialCategory.getNext();
            }
        }

        public final void reload(PublicCategoryValue v) {
            bindCategory(v);
        }

        /**
         * The category travels as a Parcelable argument so the fragment can rebuild it when
         * recreated; null is allowed for the loading placeholder.
         */
        public static final CategoryFragment newInstance(PublicCategoryValue args) {
            CategoryFragment f = new CategoryFragment();
            Bundle b = new Bundle();
            b.putParcelable("ARGS_PUBLIC_CATEGORY", args);
            f.setArguments(b);
            
            return f;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            FragmentActivity context = getActivity();
            // Inflated with a null root, so the list gets no layout params from a parent here.
            ListView listView = (ListView) inflater.inflate(ResourceLookup.getId("layout", "lobi_community_activity_list"), null);

            adapter = new PublicCategoryAdapter(context);

            footerView = inflater.inflate(ResourceLookup.getId("layout", "lobi_loading_footer"), null);
            footerView.setVisibility(View.GONE);
            footerView.setBackgroundResource(ResourceLookup.getId("drawable", "lobi_bg_light_repeat"));
            listView.addFooterView(footerView);

            listView.setOnItemClickListener(new CategoryItemClickListener(this, listView, context));

            this.listView = listView;
            Bundle b = getArguments();
            // The argument wins; for a placeholder created with null, the field keeps the category
            // an earlier reload bound, so a recreated view shows it again.
            initialCategory = (PublicCategoryValue) (
                    b.getParcelable("ARGS_PUBLIC_CATEGORY") != null ? 
                    b.getParcelable("ARGS_PUBLIC_CATEGORY") : initialCategory);
            if (initialCategory != null) {
                bindCategory(initialCategory);
            }

            return listView;
        }
    }

    static final class CommunityLifecycleHelper extends ActivityLifecycleHelper {
        CommunityLifecycleHelper(CommunityActivity activity, Activity context) {
            super(context);
        }
    }

    /**
     * Runs on the UI thread and fills the placeholder fragment from loadCategory with the
     * response's category.
     */
    static final class CategoryResponseRunnable implements Runnable {
        private final CategoryCallback callback;
        private final ApiResponse.PublicCategoryResponse response;

        CategoryResponseRunnable(CategoryCallback callback, ApiResponse.PublicCategoryResponse response) {
            this.callback = callback;
            this.response = response;
        }

        @Override
        public void run() {
            callback.activity.enterCategory(response.category, true);
        }
    }

    /** A subcategory opens its items; a group joins it and opens its chat. Headers and the footer have no item. */
    static final class CategoryItemClickListener implements AdapterView.OnItemClickListener {
        private final CategoryFragment fragment;
        private final ListView listView;
        private final Context context;

        CategoryItemClickListener(CategoryFragment fragment, ListView listView, Context context) {
            this.fragment = fragment;
            this.listView = listView;
            this.context = context;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count header and footer views, so the item is read through the list rather
            // than the adapter; those rows yield no TypedItem.
            Object o = listView.getItemAtPosition(position);
            if ( ! (o instanceof TypedItem)) {
                return;
            }
            TypedItem<String, CategoryItemValue> item = (TypedItem<String, CategoryItemValue>) o;
            // The context is the hosting CommunityActivity; a category row loads it from the
            // server as a new fragment.
            if ("category".equals(item.type)) {
                ((CommunityActivity) context).loadCategory(item.value.getId());
            } else if ("group".equals(item.type)) {
                joinGroup((GroupDetailValue) item.value, context);
            }
        }
    }

    /** Appends a loaded page of groups and keeps its next cursor. */
    static final class CategoryPagerCallback extends Api.DefaultApiCallback<ApiResponse.PublicCategoryResponse> {
        private final CategoryFragment fragment;

        CategoryPagerCallback(CategoryFragment fragment) {
            // Built with no context.
            super(null);
            this.fragment = fragment;
        }

        @Override
        public void onResponse(final ApiResponse.PublicCategoryResponse response) {
            // The cursor is updated on the response thread under the lock, before the UI work is
            // posted; an empty cursor ends paging.
            synchronized (fragment.pager.lock) {
                fragment.pager.next = response.category.getNext();
            }
            // Adapter changes run on the list's UI thread.
            fragment.listView.post(new Runnable() {
                @Override
                public void run() {
                    fragment.adapter.addItems(response.category.getItems());
                    fragment.adapter.notifyDataSetChanged();
                    fragment.pageIndex++;
                    CategoryScrollListener.setLoading(fragment, false);
                }
            });
        }

        @Override
        public void onError(int status, String body) {
            // The cursor is left as it was, so the next scroll to the end requests the same page
            // again.
            super.onError(status, body);
            fragment.listView.post(new Runnable() {
                @Override
                public void run() {
                    CategoryScrollListener.setLoading(fragment, false);
                }
            });
        }
    }

    /** Near the end of a group page, requests the next page while there is one and none is loading. */
    static final class CategoryScrollListener implements AbsListView.OnScrollListener {
        private final CategoryFragment fragment;

        CategoryScrollListener(CategoryFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The flag guards against duplicate requests, and the footer is visible for as long as it
         * is set.
         */
        static void setLoading(CategoryFragment fragment, boolean loading) {
            fragment.isLoading = loading;
            fragment.footerView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            String next;
            synchronized (fragment.pager.lock) {
                next = fragment.pager.next;
            }
            // Example: first 10, visible 5, total 15 gives 15, not below 15, so a page is
            // requested; totalItemCount includes header and footer rows.
            if (fragment.isLoading || TextUtils.isEmpty(next) || firstVisibleItem + visibleItemCount < totalItemCount) {
                return;
            }
            // Set before the request so further onScroll calls in the same scroll return early.
            CategoryScrollListener.setLoading(fragment, true);
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", AccountDatastore.getCurrentUser().getToken());
            params.put("category", fragment.initialCategory.getId());
            params.put("next", next);
            // The page goes to the pager's callback.
            Api.getPublicCategory(params, fragment.pager.callback);
        }
    }

    /** Replaces a listed group by its detail from the server. */
    static final class GroupRefreshTask implements Runnable {
        private final CategoryFragment fragment;
        private final String gid;

        GroupRefreshTask(CategoryFragment fragment, String gid) {
            this.fragment = fragment;
            this.gid = gid;
        }

        @Override
        public void run() {
            // Runs on the single-thread executor started in bindCategory.
            final UserValue user = AccountDatastore.getCurrentUser();
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", user.getToken());
            params.put("uid", gid);
            Api.getPublicGroup(params, new Api.DefaultApiCallback<ApiResponse.PublicGroupResponse>(null) {
                @Override
                public void onResponse(final ApiResponse.PublicGroupResponse response) {
                    // The fresh detail is cached under the current user's uid before the list
                    // changes.
                    GroupDatastore.putGroupDetail(response.group, user.getUid());
                    // The item list is changed on the UI thread, where the adapter reads it.
                    fragment.listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Every item whose uid equals gid is replaced, not just the first.
                            for (TypedItem<String, CategoryItemValue> item : fragment.initialCategory.getItems()) {
                                if (item.value instanceof GroupDetailValue && gid.equals(((GroupDetailValue) item.value).getUid())) {
                                    item.value = response.group;
                                }
                            }
                            fragment.adapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /** Opens a topic's groups as a category of their own. */
    static class TopicGroupClickListener implements View.OnClickListener {
        private final CommunityActivity activity;
        private final TopicValue topic;

        TopicGroupClickListener(CommunityActivity activity, TopicValue topic) {
            this.activity = activity;
            this.topic = topic;
        }

        @Override
        public void onClick(View v) {
            // The fragment is built around the category first, so enterCategory is told not to
            // reload it; the stack push keeps back in step with the new fragment.
            PublicCategoryValue category = activity.convertTopicValue(topic);
            activity.showCategoryFragment(category);
            activity.enterCategory(category, false);
        }
    }

    /**
     * Gives a wrapper click the same behaviour as a topic row click.
     */
    static final class GroupWrapperClickListener extends TopicGroupClickListener {
        GroupWrapperClickListener(CommunityActivity activity, TopicValue topic) {
            super(activity, topic);
        }
    }

    /**
     * Sends the action bar's back button through onBackPressed, so it acts like the hardware back
     * key.
     */
    static final class CommunityBackButtonListener implements View.OnClickListener {
        private final CommunityActivity activity;

        CommunityBackButtonListener(CommunityActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onBackPressed();
        }
    }

    /** Opens the public group search, limited to the category shown. */
    static final class CommunitySearchBoxClickListener implements View.OnClickListener {
        private final CommunityActivity activity;

        CommunitySearchBoxClickListener(CommunityActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Before the first load there is no category, and the search covers all groups.
            PublicCategoryValue category = activity.currentCategory;
            activity.startActivity(new Intent(activity, SearchCommunityActivity.class).putExtra("gid", category == null ? null : category.getId()));
        }
    }
}
