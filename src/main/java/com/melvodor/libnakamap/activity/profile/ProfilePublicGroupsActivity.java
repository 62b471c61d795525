/*
 * Shows, in a paged list, the public groups of the user whose uid and name arrive as intent
 * extras, and opens a group's chat when a row is tapped. onCreate builds the list with a hidden
 * loading footer and asks one of two loaders for the first page: the own-groups loader when that
 * uid is the signed-in user's, otherwise the user-groups loader. Each loader gates repeat requests
 * under a lock, tracks a loading flag, and hands results to a callback that posts a
 * ShowPageRunnable to the UI thread. That runnable stores the next cursor and appends the rows.
 * When the list is scrolled to its end, the scroll listener uses that cursor to request the next
 * page.
 */
package com.melvodor.libnakamap.activity.profile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiResponse;
import com.melvodor.nakamap.sdk.Pair;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TimeFormatter;
import com.melvodor.nakamap.sdk.UriHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilePublicGroupsActivity extends Activity {
    /**
     * Registered as the last step of onCreate and unregistered in both finish and onDestroy.
     */
    private final ActivityLifecycleHelper lifecycle = new ActivityLifecycleHelper(this);
    private String userName;

    /**
     * Stays empty until the first page arrives, and the scroll listener ignores an empty cursor,
     * so no further page is requested before the first one lands; a value of "0" marks that no
     * pages remain.
     */
    private String cursor = "";

    protected final String getCursor() {
        return cursor;
    }

    protected final void setCursor(String cursor) {
        this.cursor = cursor;
    }

    /**
     * Called from ShowPageRunnable on the UI thread; the adapter skips rows it already holds and
     * refreshes the list.
     */
    protected final void appendGroups(
            List<Pair<GroupDetailValue, String>> loaded) {
        adapter.addGroups(loaded);
    }

    @Override
    public void finish() {
        super.finish();
        lifecycle.unregister();
    }

    /**
     * Static, so it is shared by every instance: onCreate writes it, and the loaders and the
     * scroll listener read it, so a newer instance overwrites the value an older one uses.
     */
    static String userUid;
    String token;
    int groupCount = 0;

    /**
     * Casts the response to ApiResponse.Result, passes it to the superclass on the calling thread,
     * then posts a UiThreadResponseRunnable holding this callback and the response to the
     * activity's UI thread.
     */
    static final class UiThreadCallback extends
            Api.DefaultApiCallback {
        private final Activity activity;

        public UiThreadCallback(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public final void onResponse(Object o) {
            final ApiResponse.Result response = (ApiResponse.Result) o;
            super.onResponse(response);
            activity.runOnUiThread(new UiThreadResponseRunnable(this, response));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read without a null check on the bundle, so the intent must carry
        // extras.
        final Bundle bundle = getIntent().getExtras();
        userUid = bundle.getString("EXTRA_USER_UID");
        userName = bundle.getString("EXTRA_USER_NAME");

        // Asks for a 32-bit RGBA window surface before the content view is inflated.
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(ResourceLookup.getId("layout",
                "lobi_profile_publics_groups"));

        // The loaders are built after this line because each one copies the token once and sends
        // it with every request.
        token = AccountDatastore.getCurrentUser().getToken();

        userGroupsLoader = new UserGroupsLoader(token, userGroupsCallback);
        ownGroupsLoader = new OwnGroupsLoader(token, ownGroupsCallback);

        final ActionBar.BackableContent actionBarContent = (ActionBar.BackableContent) ((ActionBar) findViewById(ResourceLookup.getId("id",
                "lobi_action_bar"))).getContent();
        actionBarContent.setText(getString(ResourceLookup.getId("string",
                "lobi_profile_public_group"), userName));
        actionBarContent
                .setOnBackButtonClickListener(new BackButtonClickListener(this));

        // When the profile is the signed-in user's own, the adapter shows each group's visibility
        // badge; for anyone else the badge is hidden.
        final boolean myself = AccountDatastore.getCurrentUser().getUid().equals(
                userUid);

        final LayoutInflater inflater = LayoutInflater.from(this);
        adapter = new GroupsAdapter(this, myself);
        adapter.clearGroups();

        loadingFooter = inflater.inflate(
                ResourceLookup.getId("layout",
                        "lobi_loading_footer"), null);
        // The footer starts hidden and is made visible only when the scroll listener actually
        // sends a next-page request.
        loadingFooter.setVisibility(View.GONE);
        listView = (ListView) findViewById(ResourceLookup.getId("id",
                "lobi_profile_public_group_list"));
        // The footer is added before setAdapter is called, since older Android versions reject
        // addFooterView after an adapter is set.
        listView.addFooterView(loadingFooter);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(scrollListener);
        listView.setOnItemClickListener(new GroupItemClickListener(this));

        // Fetch
        if (AccountDatastore.getCurrentUser().getUid().equals(userUid)) {
            // The cursor is still "" here, so the first request asks for the first page; each
            // loader sends its first page only once per uid, so a repeat call returns false.
            ownGroupsLoader.fetch(userUid, cursor);
        } else {
            userGroupsLoader.fetch(userUid, cursor);
        }

        lifecycle.register();
    }

    @Override
    protected void onDestroy() {
        lifecycle.unregister();
        // Removing the footer and nulling the field makes any ShowPageRunnable that runs later
        // skip hideLoadingFooter instead of touching a detached view.
        listView.removeFooterView(loadingFooter);
        loadingFooter = null;
        super.onDestroy();
    }

    // Collapses the loading footer to a 1px hidden row.
    static void hideLoadingFooter(ProfilePublicGroupsActivity activity) {
        // The field is null after onDestroy, which a UI-thread runnable posted earlier may still
        // follow.
        if (activity.loadingFooter != null) {
            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) activity.loadingFooter
                    .getLayoutParams();
            // A footer that has never been laid out may have no params yet, so full-width,
            // wrap-height defaults are created before the height is overridden.
            if (layoutParams == null) {
                layoutParams = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            layoutParams.height = 1;
            activity.loadingFooter.setLayoutParams(layoutParams);
            activity.loadingFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Field initializers run while the activity is being constructed, before onCreate, so both
     * callbacks exist by the time onCreate passes them to the loaders.
     */
    private final Api.DefaultApiCallback<ApiResponse.UserPublicGroups> userGroupsCallback = new UserGroupsCallback(this, this);
    private final Api.DefaultApiCallback<ApiResponse.OwnPublicGroups> ownGroupsCallback = new OwnGroupsCallback(this, this);

    private ListView listView;

    /**
     * Loads public groups of another user. fetch sends the first page once per uid and fetchMore
     * sends later pages once per cursor. loading is true from a send until the matching onResponse
     * or onError, and the scroll listener checks it to avoid overlapping requests.
     */
    static final class UserGroupsLoader extends
            Api.DefaultApiCallback {
        /**
         * Guards lastUid, lastCursor and loading, because isLoading is read by the UI-thread
         * scroll listener while the Api may deliver onResponse and onError on another thread;
         * setLoading re-enters this same monitor, which Java allows.
         */
        final Object lock = new Object();

        final String token;
        final String initialCursor = "0";

        private String lastUid;
        private String lastCursor;
        private boolean loading = false;

        final Api.DefaultApiCallback<ApiResponse.UserPublicGroups> callback;

        UserGroupsLoader(String token,
                Api.DefaultApiCallback<ApiResponse.UserPublicGroups> callback) {
            super(null);
            this.token = token;
            this.callback = callback;
        }

        private void setLoading(boolean loading) {
            synchronized (lock) {
                this.loading = loading;
            }
        }

        final boolean isLoading() {
            synchronized (lock) {
                return loading;
            }
        }

        /**
         * Returns true only when a request is sent. For example, fetch("u1", "") sends and returns
         * true, and a second fetch("u1", ...) returns false because lastUid is never cleared.
         */
        final boolean fetch(String uid, String cursor) {
            synchronized (lock) {
                if (TextUtils.equals(lastUid, uid)) {
                    return false;
                }
                lastUid = uid;
                setLoading(true);
            }
            final Map<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            // The request carries the activity's static userUid; the uid argument only feeds the
            // repeat check above.
            params.put("uid", userUid);
            params.put("cursor", cursor);
            Api.getUserPublicGroups(params, this);
            return true;
        }

        /**
         * A cursor of "0" makes this a no-op that returns false, before any state changes.
         * Otherwise each cursor is requested once; a repeat call for it returns false.
         */
        final boolean fetchMore(String uid, String cursor) {
            if ("0".equals(cursor)) {
                return false;
            }
            synchronized (lock) {
                if (TextUtils.equals(lastCursor, cursor)) {
                    return false;
                }
                // lastCursor stays set after a failed request, so fetchMore will not send that
                // same cursor again; only a different cursor gets through.
                lastCursor = cursor;
                setLoading(true);
            }
            final Map<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            params.put("uid", userUid);
            params.put("cursor", cursor);
            Api.getUserPublicGroups(params, this);
            return true;
        }

        @Override
        public final void onError(int errorCode, String errorMessage) {
            // The flag is cleared before forwarding, so the scroll listener can send the next
            // request once the callback returns.
            setLoading(false);
            callback.onError(errorCode, errorMessage);
        }

        @Override
        public final void onError(Throwable t) {
            t.printStackTrace();
            setLoading(false);
            callback.onError(t);
        }

        @Override
        public final void onResponse(Object o) {
            // The loading flag is cleared on the Api's thread before the callback posts the page
            // to the UI thread, so isLoading can read false briefly before the rows appear.
            final ApiResponse.UserPublicGroups response = (ApiResponse.UserPublicGroups) o;
            setLoading(false);
            callback.onResponse(response);
        }

    }

    /**
     * Same gating, loading flag and callback forwarding as UserGroupsLoader, but for the signed-in
     * user's own groups.
     */
    static final class OwnGroupsLoader extends
            Api.DefaultApiCallback {
        final Object lock = new Object();

        final String token;
        final String initialCursor = "0";

        private String lastUid;
        private String lastCursor;
        private boolean loading = false;

        final Api.DefaultApiCallback<ApiResponse.OwnPublicGroups> callback;

        OwnGroupsLoader(String token,
                Api.DefaultApiCallback<ApiResponse.OwnPublicGroups> callback) {
            super(null);
            this.token = token;
            this.callback = callback;
        }

        private void setLoading(boolean loading) {
            synchronized (lock) {
                this.loading = loading;
            }
        }

        final boolean isLoading() {
            synchronized (lock) {
                return loading;
            }
        }

        final boolean fetch(String uid, String cursor) {
            synchronized (lock) {
                if (TextUtils.equals(lastUid, uid)) {
                    return false;
                }
                lastUid = uid;
                setLoading(true);
            }
            final Map<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            // Only the token and cursor are sent; the uid argument is used just for the repeat
            // check in fetch.
            params.put("cursor", cursor);
            Api.getOwnPublicGroups(params, this);
            return true;
        }

        /**
         * A cursor of "0" returns false without touching lastCursor or loading. Otherwise each
         * cursor is requested once.
         */
        final boolean fetchMore(String uid, String cursor) {
            if ("0".equals(cursor)) {
                return false;
            }
            synchronized (lock) {
                if (TextUtils.equals(lastCursor, cursor)) {
                    return false;
                }
                lastCursor = cursor;
                setLoading(true);
            }
            final Map<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            params.put("cursor", cursor);

            Api.getOwnPublicGroups(params, this);
            return true;
        }

        @Override
        public final void onError(int errorCode, String errorMessage) {
            // The loading flag is cleared first so a later scroll can send a new request, then the
            // error goes to the activity's callback.
            setLoading(false);
            callback.onError(errorCode, errorMessage);
        }

        @Override
        public final void onError(Throwable t) {
            t.printStackTrace();
            setLoading(false);
            callback.onError(t);
        }

        @Override
        public final void onResponse(Object o) {
            final ApiResponse.OwnPublicGroups response = (ApiResponse.OwnPublicGroups) o;
            setLoading(false);
            callback.onResponse(response);
        }

    }

    UserGroupsLoader userGroupsLoader;
    OwnGroupsLoader ownGroupsLoader;
    View loadingFooter;

    /**
     * Holds the rows as pairs of group detail and a visibility code string, and binds them to
     * recycled row views through GroupViewHolder.
     */
    final class GroupsAdapter extends
            BaseAdapter implements
            AbsListView.OnScrollListener {
        private final List<Pair<GroupDetailValue, String>> groups = new ArrayList<Pair<GroupDetailValue, String>>();
        private final LayoutInflater inflater;
        private final boolean showVisibility;
        /**
         * The padding is read once from resources in pixels and reused for every row's top
         * padding.
         */
        private final int padding;

        public GroupsAdapter(Context context, boolean showVisibility) {
            super();
            final Resources res = context.getResources();
            this.inflater = LayoutInflater.from(context);
            this.groups.clear();
            this.showVisibility = showVisibility;
            this.padding = res
                    .getDimensionPixelSize(ResourceLookup.getId("dimen",
                            "lobi_padding_low"));
        }

        public final Pair<GroupDetailValue, String> getGroup(
                int position) {
            return groups.get(position);
        }

        public final void clearGroups() {
            groups.clear();
            notifyDataSetChanged();
        }

        public final void addGroups(
                Collection<Pair<GroupDetailValue, String>> groups) {
            // A pair is skipped when the list already contains an equal one, so a page delivered
            // twice does not duplicate rows; the check walks the whole list for each incoming
            // pair.
            for (final Pair<GroupDetailValue, String> v : groups) {
                if (!this.groups.contains(v)) {
                    this.groups.add(v);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return groups.size();
        }

        @Override
        public final Object getItem(int position) {
            return getGroup(position);
        }

        @Override
        public final long getItemId(int position) {
            // The row position doubles as its id, so ids are not stable when rows change.
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(ResourceLookup.getId("layout",
                        "lobi_profile_public_groups_item"), null);
                view.setTag(new GroupViewHolder(view));
            }

            // Top padding is set on every bind because views are recycled; for example, with a
            // padding of 8px the first row gets 16px and every other row gets 8px.
            int topPadding = padding;
            if (position == 0) {
                topPadding = padding * 2;
            }
            view.setPadding(view.getPaddingLeft(), topPadding,
                    view.getPaddingRight(), view.getPaddingBottom());

            final Pair<GroupDetailValue, String> p = getGroup(position);
            final GroupDetailValue data = p.first;
            final GroupViewHolder holder = (GroupViewHolder) view.getTag();

            holder.title.setText(data.getName());
            holder.count.setText(Integer.toString(data.getTotalUsers()));
            holder.time.setText(TimeFormatter.format(data.getLastChatAt()));
            holder.icon.loadImage(data.getIcon());
            // The leader icon shows only for groups whose type is "mine"; the type must be
            // non-null or this call throws.
            if (data.getType().equals("mine")) {
                holder.leaderIcon.setVisibility(View.VISIBLE);
            } else {
                holder.leaderIcon.setVisibility(View.GONE);
            }
            if (showVisibility) {
                holder.visibilityLayout.setVisibility(View.VISIBLE);
                // The pair's second value picks the badge: "0" private, "1" friends, "2" public.
                // Any other value changes neither the icon nor the text.
                if ("0".equals(p.second)) {
                    holder.visibilityIcon.setImageResource(ResourceLookup.getId(
                            "drawable", "lobi_icn_view_private"));
                    holder.visibilityText.setText(ResourceLookup.getId("string",
                            "lobi_visibility_private"));
                    holder.visibilityText.setTextColor(view.getContext()
                            .getResources()
                            .getColor(ResourceLookup.getId("color", "lobi_gray")));
                } else if ("1".equals(p.second)) {
                    holder.visibilityIcon.setImageResource(ResourceLookup.getId(
                            "drawable", "lobi_icn_view_firend"));
                    holder.visibilityText.setText(ResourceLookup.getId("string",
                            "lobi_visibility_friends"));
                    holder.visibilityText.setTextColor(view.getContext()
                            .getResources()
                            .getColor(
                                    ResourceLookup.getId("color",
                                            "lobi_blue_groups_visibility")));
                } else if ("2".equals(p.second)) {
                    holder.visibilityIcon.setImageResource(ResourceLookup.getId(
                            "drawable", "lobi_icn_view_public"));
                    holder.visibilityText.setText(ResourceLookup.getId("string",
                            "lobi_visibility_public"));
                    holder.visibilityText.setTextColor(view.getContext()
                            .getResources()
                            .getColor(
                                    ResourceLookup.getId("color",
                                            "lobi_green_groups_visibility")));
                }
            } else {
                holder.visibilityLayout.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public final void onScroll(AbsListView listview, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

        @Override
        public final void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /**
     * Looks up the row's child views once per inflated row; getView stores it as the view's tag
     * and reads it back on reuse.
     */
    static final class GroupViewHolder {
        final TextView title;
        final TextView count;
        final TextView time;
        final FramedImageLoader icon;
        final ImageView leaderIcon;
        final LinearLayout visibilityLayout;
        final ImageView visibilityIcon;
        final TextView visibilityText;

        GroupViewHolder(View view) {
            title = (TextView) view.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_public_groups_list_title"));
            count = (TextView) view.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_public_groups_list_number"));
            time = (TextView) view.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_public_groups_list_time"));
            icon = (FramedImageLoader) view.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_public_groups_list_icon"));

            leaderIcon = (ImageView) view.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_public_groups_list_leader"));
            visibilityLayout = (LinearLayout) view.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_public_groups_list_visibility"));
            visibilityIcon = (ImageView) view.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_public_groups_list_visibility_image"));
            visibilityText = (TextView) view.findViewById(ResourceLookup.getId("id",
                    "lobi_profile_public_groups_list_visibility_text"));
        }
    }

    /**
     * This listener, not the adapter, is the one set on the list, so paging is driven from here.
     */
    private AbsListView.OnScrollListener scrollListener = new GroupsScrollListener(this);
    GroupsAdapter adapter;


    static final class UiThreadResponseRunnable implements Runnable {
        final UiThreadCallback callback;
        final ApiResponse.Result response;

        UiThreadResponseRunnable(UiThreadCallback callback, ApiResponse.Result response) {
            this.callback = callback;
            this.response = response;
        }

        @Override
        public void run() {
        }
    }

    /** Shows a loaded page on the UI thread: its groups appended, its cursor kept, the footer gone at the end. */
    static final class ShowPageRunnable implements Runnable {
        final ProfilePublicGroupsActivity activity;
        final ApiResponse.UserPublicGroups page;

        ShowPageRunnable(ProfilePublicGroupsActivity activity, ApiResponse.UserPublicGroups page) {
            this.activity = activity;
            this.page = page;
        }

        @Override
        public void run() {
            // The next cursor is stored before the rows are appended, so the scroll callbacks
            // fired by the data change see the new cursor.
            activity.setCursor(page.nextCursor);
            activity.appendGroups(page.groups);
            // A next cursor of "0" means the last page has been shown, so the footer collapses;
            // otherwise it stays visible between pages.
            if ("0".equals(page.nextCursor)) {
                hideLoadingFooter(activity);
            }
        }
    }

    /**
     * Runs on whatever thread the Api calls back on, so it only posts the page to the UI thread,
     * where the list may be touched.
     */
    static final class UserGroupsCallback extends Api.DefaultApiCallback<ApiResponse.UserPublicGroups> {
        final ProfilePublicGroupsActivity activity;

        UserGroupsCallback(Context context, ProfilePublicGroupsActivity activity) {
            super(context);
            this.activity = activity;
        }

        @Override
        public void onResponse(ApiResponse.UserPublicGroups response) {
            activity.runOnUiThread(new ShowPageRunnable(activity, response));
        }
    }

    static final class OwnGroupsCallback extends Api.DefaultApiCallback<ApiResponse.OwnPublicGroups> {
        final ProfilePublicGroupsActivity activity;

        OwnGroupsCallback(Context context, ProfilePublicGroupsActivity activity) {
            super(context);
            this.activity = activity;
        }

        @Override
        public void onResponse(ApiResponse.OwnPublicGroups response) {
            // The own-groups page is shown by the same ShowPageRunnable as another user's page.
            activity.runOnUiThread(new ShowPageRunnable(activity, response));
        }
    }

    /** At the list's end, asks for the next page (each cursor once) and shows the footer while it loads. */
    static final class GroupsScrollListener implements AbsListView.OnScrollListener {
        final ProfilePublicGroupsActivity activity;

        GroupsScrollListener(ProfilePublicGroupsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            final String cursor = activity.getCursor();
            // Continues only at the list's end. For example, with 15 rows plus the footer (total
            // 16), firstVisibleItem 5 and visibleItemCount 10 give 15 < 16 and return, while
            // firstVisibleItem 6 gives 16 and passes. It also stops when no cursor is known yet or
            // when either loader is busy.
            if (firstVisibleItem + visibleItemCount < totalItemCount || TextUtils.isEmpty(cursor)
                    || activity.userGroupsLoader.isLoading() || activity.ownGroupsLoader.isLoading()) {
                return;
            }
            final boolean own = AccountDatastore.getCurrentUser().getUid().equals(userUid);
            // The footer is shown only when fetchMore actually sent a request, so a "0" cursor or
            // a repeated cursor leaves it unchanged.
            if (own ? activity.ownGroupsLoader.fetchMore(userUid, cursor)
                    : activity.userGroupsLoader.fetchMore(userUid, cursor)) {
                activity.loadingFooter.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    /** Opens the tapped group's chat. */
    static final class GroupItemClickListener implements AdapterView.OnItemClickListener {
        final ProfilePublicGroupsActivity activity;

        GroupItemClickListener(ProfilePublicGroupsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The footer row sits at a position equal to the adapter's count, so tapping it does
            // nothing.
            if (position >= activity.adapter.getCount()) {
                return;
            }
            final GroupDetailValue group = activity.adapter.getGroup(position).first;
            final Bundle bundle = new Bundle();
            // The chat is opened by passing a "/chat" path with the group's uid, a "Public" type
            // and its stream host to UriHandler.
            bundle.putString("path", "/chat");
            bundle.putString("gid", group.getUid());
            bundle.putString("type", "Public");
            bundle.putString("streamHost", group.getStreamHost());
            UriHandler.handle(activity, bundle);
        }
    }

    static final class BackButtonClickListener implements View.OnClickListener {
        final Activity activity;

        BackButtonClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Goes through the activity's finish, which in this activity also unregisters the
            // lifecycle helper.
            activity.finish();
        }
    }
}
