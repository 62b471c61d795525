/*
 * Lists recommended friends grouped under section labels and lets the user invite each one from
 * its row. Each onResume fetches the contacts with the current user's token, and
 * ContactsRequestCallback hands the answer's recommends to showRecommendedContacts on the UI
 * thread, which flattens the sections into rows for ContactAdapter. A tap on a row or on its
 * button reaches InviteClickListener, which calls Api.inviteContact. On success, InviteCallback
 * sets the stored contacts update time to -1 and has ContactsRefreshRunnable mark the row as
 * invited. That row is found again only by the list position captured when its listener was built.
 */
package com.melvodor.libnakamap.activity.group;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.FramedImageLoader;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiResponse;
import com.melvodor.nakamap.sdk.LoadingDialog;
import com.melvodor.nakamap.sdk.LocalStore;
import com.melvodor.nakamap.sdk.Pair;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactRecommendedActivity extends Activity {
    /**
     * Created in onCreate and shared by the list view, showRecommendedContacts and
     * ContactsRefreshRunnable; it is null until onCreate runs.
     */
    ContactAdapter adapter;
    /**
     * Registered at the end of onCreate and unregistered both in finish and in onDestroy.
     */
    private final ActivityLifecycleHelper helper = new ActivityLifecycleHelper(this);

    @Override
    public void finish() {
        super.finish();
        // Unregisters as soon as finish is called, before onDestroy runs.
        helper.unregister();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources are looked up by type and name through ResourceLookup; the layout must contain
        // lobi_action_bar and lobi_group_contacts_recommended_list, or the calls below throw.
        setContentView(ResourceLookup.getId("layout", "lobi_group_contact_recommended_list_activity"));

        Log.v("lobi-sdk", "[contacts] onCreate");
        this.adapter = new ContactAdapter(this);
        ActionBar actionBar = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
        // The cast requires the action bar's content to be a BackableContent.
        ActionBar.BackableContent content = (ActionBar.BackableContent) actionBar.getContent();
        content.setOnBackButtonClickListener(new BackButtonListener(this));
        content.setText(getString(ResourceLookup.getId("string", "lobi_recommended_friends_section_title")));
        final ListView listView = (ListView) findViewById(ResourceLookup.getId("id", "lobi_group_contacts_recommended_list"));
        // The adapter is also the recycler listener, so the avatar of a row leaving the screen is
        // released in onMovedToScrapHeap.
        listView.setRecyclerListener(this.adapter);
        listView.setAdapter(this.adapter);
        this.helper.register();
    }

    @Override
    protected void onDestroy() {
        this.helper.unregister();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first, so the list is fetched again whenever the
        // activity returns; the new answer replaces all rows and starts every invited flag at
        // false again.
        Map<String, String> params = new HashMap<>();
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        Api.getMeContacts(params, new ContactsRequestCallback(this, this));
    }

    /**
     * Flattens the sections into one row per user, in order. Each row holds the label or an empty
     * string, the user, and a pair of the user's detail text with an invited flag that starts
     * false. Example: section A with u1 and u2 and section B with u3 give rows ("A", u1), ("",
     * u2), ("B", u3). An empty section adds no row, so its label never shows.
     */
    protected final void showRecommendedContacts(List<Pair<String, List<Pair<UserValue, String>>>> users) {
        List labelUsers = new ArrayList<>();
        for (Pair<String, List<Pair<UserValue, String>>> label : users) {
            // Only the first entry of each section carries the section label.
            boolean first = true;
            for (Pair userPair : label.second) {
                Pair userCollection = new Pair<>(userPair.first, new Pair<>(userPair.second, false));
                labelUsers.add(new Pair(first ? label.first : "", userCollection));
                first = false;
            }
        }
        // The new list replaces the adapter's list outright.
        this.adapter.setItems(labelUsers);
    }

    /**
     * Each item is Pair(indexLabel, Pair(user, Pair(detail, invited))); getView unpacks it through
     * ContactItem, and markInvited rewrites one item with the flag set.
     */
    public final class ContactAdapter extends BaseAdapter implements AbsListView.RecyclerListener {
        /**
         * Starts empty, so the list shows no rows until the first answer arrives.
         */
        private List<Pair<String, Pair<UserValue, Pair<String, Boolean>>>> items = new ArrayList<>();
        private final Context context;

        public ContactAdapter(Context context) {
            this.context = context;
        }

        /**
         * Builds a new nested pair that keeps the label, user and detail but sets the flag to
         * true, puts it at position and redraws; position must lie within the current list or get
         * throws.
         */
        public final void markInvited(int position) {
            Pair item = this.items.get(position);
            Pair detail = new Pair<>(((Pair) ((Pair) item.second).second).first, true);
            Pair user = new Pair<>(((Pair) item.second).first, detail);
            Pair entry = new Pair<>(item.first, user);
            this.items.set(position, entry);
            notifyDataSetChanged();
        }

        public final void setItems(List<Pair<String, Pair<UserValue, Pair<String, Boolean>>>> items) {
            // Keeps the caller's list itself, which markInvited later writes into.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            return this.items.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The position serves as the id, so ids change whenever setItems replaces the list.
            return position;
        }

        @Override
        public final View getView(int position, View itemView, ViewGroup parent) {
            ListRow listRow;
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is given; ListRow content slots 0, 1
            // and 2 are taken as the avatar, the two-line text and the button frame, and avatars
            // skip the memory cache.
            if (itemView == null) {
                listRow = (ListRow) LayoutInflater.from(this.context).inflate(ResourceLookup.getId("layout", "lobi_group_recommended_contact_list_item"), null);
                ListRow.TwoLine twoLine = (ListRow.TwoLine) listRow.getContent(1);
                viewHolder = new ViewHolder(listRow, (FramedImageLoader) listRow.getContent(0), (TextView) twoLine.findViewById(ResourceLookup.getId("id", "lobi_line_0")), (TextView) twoLine.findViewById(ResourceLookup.getId("id", "lobi_line_1")), (FrameLayout) listRow.getContent(2));
                viewHolder.avatar.getImageLoaderView().setMemoryCacheEnable(false);
                listRow.setTag(viewHolder);
            } else {
                listRow = (ListRow) itemView;
            }
            // Both new and recycled rows carry their ViewHolder in the tag set at inflation.
            viewHolder = (ViewHolder) listRow.getTag();
            Pair entry = (Pair) getItem(position);
            ContactItem contactItem = new ContactItem(this.context, (String) entry.first, (Pair) entry.second);
            // Rows with an empty label hide the index header, so only a section's first row shows
            // it.
            if (TextUtils.isEmpty(contactItem.indexLabel)) {
                viewHolder.row.setIndexVisibility(View.GONE);
            } else {
                viewHolder.row.setIndexVisibility(contactItem.indexLabel);
            }
            viewHolder.avatar.loadImage(contactItem.iconUrl);
            viewHolder.nameView.setText(contactItem.title);
            viewHolder.detailView.setText(contactItem.subtitle);
            // An invited row shows the image instead of the button, and its button gets no
            // listener; otherwise the button is shown, and both the button and the row get fresh
            // listeners bound to this position.
            if (contactItem.invited) {
                ((FrameLayout) viewHolder.buttonView.findViewById(ResourceLookup.getId("id", "lobi_list_row_content_button_button"))).setVisibility(View.INVISIBLE);
                ((ImageView) viewHolder.buttonView.findViewById(ResourceLookup.getId("id", "lobi_list_row_content_button_image"))).setVisibility(View.VISIBLE);
                viewHolder.buttonView.setOnClickListener(null);
            } else {
                ((FrameLayout) viewHolder.buttonView.findViewById(ResourceLookup.getId("id", "lobi_list_row_content_button_button"))).setVisibility(View.VISIBLE);
                ((ImageView) viewHolder.buttonView.findViewById(ResourceLookup.getId("id", "lobi_list_row_content_button_image"))).setVisibility(View.GONE);
                viewHolder.buttonView.setOnClickListener(new InviteClickListener(viewHolder, contactItem, position));
                viewHolder.row.setOnClickListener(new RowClickListener(viewHolder, contactItem));
            }
            return listRow;
        }

        /**
         * Releases the avatar image of a row leaving the screen; getView loads it again if the row
         * is reused.
         */
        @Override
        public final void onMovedToScrapHeap(View view) {
            ((ViewHolder) view.getTag()).avatar.getImageLoaderView().release();
        }

        /**
         * Unpacks one item into display fields; the title is the formatted user name and the
         * subtitle is the formatted detail text.
         */
        public final class ContactItem {
            public final String indexLabel;
            public final String iconUrl;
            public final CharSequence title;
            public final CharSequence subtitle;
            public final UserValue user;
            public final boolean invited;

            public ContactItem(Context context, String indexLabel, Pair<UserValue, Pair<String, Boolean>> entry) {
                this.indexLabel = indexLabel;
                this.iconUrl = entry.first.getIcon();
                this.title = TextFormatter.format(context, entry.first.getName());
                this.subtitle = TextFormatter.format(context, entry.second.first);
                this.user = entry.first;
                // Unboxing would throw on a null flag; showRecommendedContacts and markInvited
                // only ever store false or true.
                this.invited = entry.second.second.booleanValue();
            }
        }

        /**
         * Holds a row's child views so that rebinding a recycled row needs no lookups for them.
         */
        final class ViewHolder {
            public final ListRow row;
            public final FramedImageLoader avatar;
            public final TextView nameView;
            public final TextView detailView;
            public final FrameLayout buttonView;

            public ViewHolder(ListRow row, FramedImageLoader avatar, TextView nameView, TextView detailView, FrameLayout buttonView) {
                this.row = row;
                this.avatar = avatar;
                this.nameView = nameView;
                this.detailView = detailView;
                this.buttonView = buttonView;
            }
        }
    }

    /**
     * Carries the list position of the invited row, set by InviteClickListener before the request
     * starts, and the loading dialog, which is also handed to the base callback.
     */
    final class InviteCallback extends Api.DefaultApiCallback {
        LoadingDialog progress;
        int position;
        private final Activity activity;

        InviteCallback(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        public final void attachProgress(LoadingDialog progress) {
            this.progress = progress;
            super.setProgress(progress);
        }

        @Override
        public final void onResponse(Object object) {
            if (((ApiResponse.Result) object).success) {
                // A failed result changes nothing. On success, the stored update time for the
                // contacts fetch is set to -1, and the row is marked through runOnUiThread, since
                // adapter changes belong on the UI thread.
                LocalStore.setValue("UPDATE_AT", "GET_ME_CONTACTS", -1L);
                this.activity.runOnUiThread(new ContactsRefreshRunnable(this));
            }
        }
    }

    static final class BackButtonListener implements View.OnClickListener {
        private final Activity activity;

        BackButtonListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            // Goes through the overridden finish, so the helper is unregistered at once.
            activity.finish();
        }
    }

    /** Shows the recommended users of the answer, section by section. */
    static final class ContactsRequestCallback extends Api.DefaultApiCallback<ApiResponse.MeContactsResult> {
        private final ContactRecommendedActivity activity;

        ContactsRequestCallback(Context context, ContactRecommendedActivity activity) {
            super(context);
            this.activity = activity;
        }

        @Override
        public final void onResponse(final ApiResponse.MeContactsResult res) {
            // The adapter is replaced on the UI thread with the recommends list exactly as
            // received.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showRecommendedContacts(res.recommends);
                }
            });
        }
    }

    /** Invites the row's user; on success the row at position (kept in the callback) shows it as invited. */
    final class InviteClickListener implements View.OnClickListener {
        private final ContactAdapter.ContactItem item;
        private final int position;

        InviteClickListener(ContactAdapter.ViewHolder holder, ContactAdapter.ContactItem item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        public final void onClick(View v) {
            // The dialog is shown before the request is sent and then handed to the callback
            // through attachProgress.
            final LoadingDialog progress = new LoadingDialog(ContactRecommendedActivity.this);
            progress.setLoadingText(getString(ResourceLookup.getId("string", "lobi_loading_loading")));
            progress.show();
            final InviteCallback callback = new InviteCallback(ContactRecommendedActivity.this);
            // The position must be set before the request is sent, because ContactsRefreshRunnable
            // reads it on success.
            callback.position = position;
            callback.attachProgress(progress);
            final Map<String, String> params = new HashMap<>();
            params.put("token", AccountDatastore.getCurrentUser().getToken());
            // The invite names the user by uid, along with the current user's token.
            params.put("uid", item.user.getUid());
            Api.inviteContact(params, callback);
        }
    }

    /** A tap on the row is a tap on its invite button. */
    static final class RowClickListener implements View.OnClickListener {
        private final ContactAdapter.ViewHolder holder;

        RowClickListener(ContactAdapter.ViewHolder holder, ContactAdapter.ContactItem item) {
            this.holder = holder;
        }

        @Override
        public final void onClick(View v) {
            // performClick runs whatever listener the button has at that moment, so on an invited
            // row, whose button has none, the tap starts no invite.
            holder.buttonView.performClick();
        }
    }

    /**
     * Runs on the UI thread after a successful invite and marks the row at the callback's stored
     * position.
     */
    final class ContactsRefreshRunnable implements Runnable {
        private final InviteCallback callback;

        ContactsRefreshRunnable(InviteCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void run() {
            adapter.markInvited(callback.position);
        }
    }
}
