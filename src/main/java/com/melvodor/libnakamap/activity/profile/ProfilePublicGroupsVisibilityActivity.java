/*
 * Lets the user set a visibility level (private, friends or public, by the labels shown) for each
 * of their groups. onCreate hands loadGroups to the SDK executor, which pages through the
 * public-groups API on that worker thread. It then posts ShowGroupsRunnable to the UI thread,
 * which shows either the empty state or the list. Tapping a row opens a dialog of the three
 * levels; VisibilityChangeListener writes the chosen level into the adapter's MutablePair, redraws
 * the list and sends the change to the server. The user field is shared by the loader thread and
 * the click listeners.
 */
package com.melvodor.libnakamap.activity.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.activity.community.CommunityActivity;
import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.components.ImageLoaderView;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiResponse;
import com.melvodor.nakamap.sdk.EventLogger;
import com.melvodor.nakamap.sdk.MutablePair;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.SyncApiClient;
import com.melvodor.nakamap.sdk.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilePublicGroupsVisibilityActivity extends Activity {
	/**
	 * Set in onCreate and read on the loader thread for its token; showGroups falls back to the
	 * current user if it is still null.
	 */
	UserValue user;
	private final ActivityLifecycleHelper lifecycleHelper = new ActivityLifecycleHelper(this);

	/** グループ一覧 のロード */
	protected final void loadGroups() {
		// Collects every page; groups gathered before a failure are still shown.
		final List<Pair<GroupDetailValue, String>> groups = new ArrayList<Pair<GroupDetailValue, String>>();
		try {
			// Cursor "0" means the first page, so no cursor parameter is sent then, and a
			// nextCursor of "0" marks the last page. Example: cursors 0, then 25, then 0 make two
			// requests, the second with cursor=25.
			String cursor = "0";
			while (true) {
				final Map<String, String> requestParameters = new HashMap<String, String>();
				if(!TextUtils.equals("0", cursor)) {
					requestParameters.put("cursor", cursor);
				}
				requestParameters.put("token", user.getToken());

				// A blocking call, so loadGroups must run off the UI thread, as LoadGroupsRunnable
				// arranges.
				ApiResponse.OwnPublicGroups response = SyncApiClient.getPublicGroups(requestParameters);

				groups.addAll(response.groups);
				// 末尾までロード完了したら break;
				if(TextUtils.equals("0", response.nextCursor)) {
					break;
				}
				cursor = response.nextCursor;
			}
		} catch (SyncApiClient.ApiException e) {
			e.printStackTrace();
			// The user is told, as by the SDK's other calls, that the list may be incomplete.
			new Api.DefaultApiCallback<Object>(this).onError(e);
		}
		// Views may only be touched on the UI thread, so the result is handed over there; an empty
		// list, including one left empty by a failed first page, leads to the empty state.
		runOnUiThread(new ShowGroupsRunnable(this, groups));
	}

	/** グループ一覧を表示する */
	protected final void showGroups(List<Pair<GroupDetailValue, String>> groups) {
		user = user != null ? user : AccountDatastore.getCurrentUser();

		ListView list = (ListView) findViewById(ResourceLookup.getId(
				"id",
				"lobi_profile_public_group_visibility_list"));
		// リストのヘッダーを設置
		View header = LayoutInflater.from(this).inflate(ResourceLookup.getId("layout", "lobi_profile_groups_visibility_item_header"), null);
		header.setOnClickListener(null);
		// The header is added before setAdapter, which older ListView versions require. It also
		// shifts every item position by one, which GroupItemClickListener undoes; with no click
		// listener of its own, a tap on it reaches the item listener as position 0.
		list.addHeaderView(header);

		GroupVisibilityAdapter adapter = new GroupVisibilityAdapter(this);
		List<MutablePair<GroupDetailValue, Integer>> groupLevels = new ArrayList<MutablePair<GroupDetailValue, Integer>>();
		for (Pair<GroupDetailValue, String> item : groups) {
			// Levels arrive as strings; a value that is not an integer throws
			// NumberFormatException here on the UI thread.
			groupLevels.add(new MutablePair<GroupDetailValue, Integer>(item.first, Integer.parseInt(item.second)));
		}
		// The adapter keeps this very list, so a level written through getItem changes the same
		// MutablePair that getView draws.
		adapter.setGroups(groupLevels);

		adapter.notifyDataSetChanged();
		list.setAdapter(adapter);

		list.setOnItemClickListener(new GroupItemClickListener(this, adapter, list));
	}

	/**
	 * Hides the list and shows the zero view, whose button opens CommunityActivity.
	 */
	protected final void showEmptyState() {
		findViewById(
				ResourceLookup.getId("id", "lobi_profile_public_group_visibility_list"))
				.setVisibility(View.GONE);
		findViewById(
				ResourceLookup.getId("id", "lobi_profile_public_group_visibility_list_zero"))
				.setVisibility(View.VISIBLE);
		final Button toCommunity = (Button) findViewById(ResourceLookup.getId("id", "lobi_profile_public_group_visibility_list_to_community"));
		toCommunity.setOnClickListener(new ToCommunityClickListener(this));
	}

	@Override
	public void finish() {
		super.finish();
		// The helper is stopped as soon as finishing begins, not only at onDestroy.
		lifecycleHelper.stop();
	}

	@SuppressWarnings("boxing")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		user = AccountDatastore.getCurrentUser();
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(ResourceLookup.getId("layout", "lobi_profile_public_groups_visibility"));
		ActionBar header = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
		ActionBar.BackableContent headerContent = (ActionBar.BackableContent) header.getContent();
		headerContent.setText(ResourceLookup.getId("string", "lobi_select_show_groups"));
		headerContent.setOnBackButtonClickListener(new BackClickListener(this));

		// group load async
		Api.getExecutor().execute(new LoadGroupsRunnable(this));
		lifecycleHelper.start();
	}

	@Override
	protected void onDestroy() {
		lifecycleHelper.stop();
		super.onDestroy();
	}

	/**
	 * Handles a tap in the level dialog; GroupItemClickListener fills every field before showing
	 * the dialog. position indexes the adapter without the header, while itemNo is the dialog row:
	 * 0 private, 1 friends, 2 public, matching the label order built there.
	 */
	static final class VisibilityChangeListener implements android.widget.AdapterView.OnItemClickListener {
		GroupVisibilityAdapter adapter;
		int position;
		UserValue user;
		String uid;
		CustomDialog dialog;
		ProfilePublicGroupsVisibilityActivity activity;

		@SuppressWarnings("synthetic-access")
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int itemNo, long id) {
			@SuppressWarnings("unchecked")
			MutablePair<GroupDetailValue, Integer> groupItem = (MutablePair<GroupDetailValue, Integer>) adapter
					.getItem(position);
			// Any other itemNo would send "0" without changing the row, but the dialog has only
			// three rows.
			String newLevel = "0";
			if (0 == itemNo) {
				groupItem.second = 0;
				newLevel = "0";
			} else if (1 == itemNo) {
				groupItem.second = 1;
				newLevel = "1";
			} else if (2 == itemNo) {
				newLevel = "2";
				groupItem.second = 2;
			}

			// The row is redrawn with the new level at once, before the server answers.
			adapter.notifyDataSetChanged();

			// 変更リクエスト
			final Map<String, String> requestParameters = new HashMap<String, String>();
			requestParameters.put("token", user.getToken());
			requestParameters.put("uid", uid);
			requestParameters.put("level", newLevel);
			// Example: choosing public logs "BUTTON-PROFILE-PUBLIC-GROUP-VISIBILITY-CHANGE-LEVEL -
			// 2".
			String eventName = "BUTTON-PROFILE-PUBLIC-GROUP-VISIBILITY-CHANGE-LEVEL - " + newLevel;
			EventLogger.log(eventName);
			// The callback adds nothing to the SDK's default handling beyond keeping this
			// listener, with the activity as its context.
			Api.changeGroupVisibility(requestParameters,
					new ChangeVisibilityCallback(this, activity));

			dialog.dismiss();
		}
	}

	/**
	 * Caches a row's subviews in its tag so recycled rows skip the findViewById lookups.
	 */
	static final class GroupRowHolder {
		public GroupRowHolder(FrameLayout root, TextView nameView, ImageView iconView, TextView levelView) {
			this.root = root;
			this.nameView = nameView;
			this.iconView = iconView;
			this.levelView = levelView;
		}
		public final FrameLayout root;
		public final TextView nameView;
		public final ImageView iconView;
		public final TextView levelView;
	}

	public static final class GroupVisibilityAdapter extends BaseAdapter {

		private final Context context;
		private List<MutablePair<GroupDetailValue, Integer>> groups = new ArrayList<MutablePair<GroupDetailValue, Integer>>();

		public GroupVisibilityAdapter(Context context) {
			this.context = context;
		}

		public final void setGroups(
				List<MutablePair<GroupDetailValue, Integer>> groups) {
			// The list is kept as given, not copied; the caller calls notifyDataSetChanged
			// afterwards.
			this.groups = groups;
		}

		@Override
		public final int getCount() {
			return groups.size();
		}

		@Override
		public final Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parent) {
			ListRow root;
			// A null view means there is no row to recycle, so a new one is inflated and given its
			// holder; a recycled row already carries one.
			if (null == view) {
				root = (ListRow) LayoutInflater.from(context).inflate(ResourceLookup.getId("layout", "lobi_profile_public_groups_visibility_item"), null);
				ImageView imageView = (ImageView) root.getContent(2);
				// A focusable or clickable child would take the touch and keep the ListView's item
				// click from firing.
				imageView.setFocusable(false);
				imageView.setClickable(false);
				ListRow.TwoLine twoLine = (ListRow.TwoLine) root.getContent(1);
				root.setTag(new GroupRowHolder(
						(FrameLayout) root.getContent(0),
						(TextView) twoLine.findViewById(ResourceLookup.getId("id", "lobi_line_0")),
						(ImageView) twoLine.findViewById(ResourceLookup.getId("id", "lobi_line_1_image")),
						(TextView) twoLine.findViewById(ResourceLookup.getId("id", "lobi_line_1_text"))
						));
			} else {
				root = (ListRow) view;
			}

			GroupRowHolder rowHolder = (GroupRowHolder) root.getTag();

			@SuppressWarnings("unchecked")
			MutablePair<GroupDetailValue, Integer> group = (MutablePair<GroupDetailValue, Integer>) getItem(position);

			GroupRow row = new GroupRow(group.first.getIcon(), group.first.getName(), group.second);

			final ImageLoaderView imageLoaderView = (ImageLoaderView) rowHolder.root
					.findViewById(ResourceLookup.getId("id", "lobi_list_row_content_left_image_loader"));
			imageLoaderView.loadImage(row.iconUrl, 128);

			rowHolder.nameView.setText(row.name);

			// Level 0 and any value outside 0 to 2 show as private; 1 shows as friends and 2 as
			// public.
			switch (row.level) {
			case 0:
				rowHolder.iconView.setImageResource(ResourceLookup.getId("drawable", "lobi_icn_view_private"));
				rowHolder.levelView.setText(ResourceLookup.getId("string", "lobi_visibility_private"));
				break;
			case 1:
				rowHolder.iconView.setImageResource(ResourceLookup.getId("drawable", "lobi_icn_view_firend"));
				rowHolder.levelView.setText(ResourceLookup.getId("string", "lobi_visibility_friends"));
				break;
			case 2:
				rowHolder.iconView.setImageResource(ResourceLookup.getId("drawable", "lobi_icn_view_public"));
				rowHolder.levelView.setText(ResourceLookup.getId("string", "lobi_visibility_public"));
				break;
			default:
				rowHolder.iconView.setImageResource(ResourceLookup.getId("drawable", "lobi_icn_view_private"));
				rowHolder.levelView.setText(ResourceLookup.getId("string", "lobi_visibility_private"));
				break;
			}

			return root;
		}

	}
	/**
	 * Plain values for one row, read from the adapter's pair on each getView.
	 */
	public static final class GroupRow {
		public final String iconUrl;
		public final String name;
		public final int level;

		public GroupRow(String iconUrl, String name, int level) {
			this.iconUrl = iconUrl;
			this.name = name;
			this.level = level;
		}
	}


	/**
	 * Runs loadGroups on the SDK executor's thread, keeping the blocking requests off the UI
	 * thread.
	 */
	static final class LoadGroupsRunnable implements Runnable {
		final ProfilePublicGroupsVisibilityActivity activity;

		LoadGroupsRunnable(ProfilePublicGroupsVisibilityActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.loadGroups();
		}
	}

	/** Shows the loaded groups, or the empty state when there are none. */
	static final class ShowGroupsRunnable implements Runnable {
		final ProfilePublicGroupsVisibilityActivity activity;
		final List<Pair<GroupDetailValue, String>> groups;

		ShowGroupsRunnable(ProfilePublicGroupsVisibilityActivity activity, List<Pair<GroupDetailValue, String>> groups) {
			this.activity = activity;
			this.groups = groups;
		}

		@Override
		public void run() {
			if (groups.isEmpty()) {
				activity.showEmptyState();
			} else {
				activity.showGroups(groups);
			}
		}
	}

	/** Opens the dialog of the three levels for the tapped group. */
	static final class GroupItemClickListener implements AdapterView.OnItemClickListener {
		final ProfilePublicGroupsVisibilityActivity activity;
		final GroupVisibilityAdapter adapter;
		final ListView list;

		GroupItemClickListener(ProfilePublicGroupsVisibilityActivity activity, GroupVisibilityAdapter adapter, ListView list) {
			this.activity = activity;
			this.adapter = adapter;
			this.list = list;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position counts the header row. Example: with one header, a tap at position 3
			// gives index 2, the third group. The header itself gives -1 and is ignored.
			final int index = position - list.getHeaderViewsCount();
			if (index < 0 || index >= adapter.getCount()) {
				return;
			}
			final ListView levels = new ListView(activity);
			// This label order fixes the itemNo values that VisibilityChangeListener maps to
			// levels 0, 1 and 2.
			levels.setAdapter(new android.widget.ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {
					activity.getString(ResourceLookup.getId("string", "lobi_visibility_private")),
					activity.getString(ResourceLookup.getId("string", "lobi_visibility_friends")),
					activity.getString(ResourceLookup.getId("string", "lobi_visibility_public")) }));
			final VisibilityChangeListener listener = new VisibilityChangeListener();
			listener.adapter = adapter;
			listener.position = index;
			listener.user = activity.user;
			listener.uid = ((MutablePair<GroupDetailValue, Integer>) adapter.getItem(index)).first.getUid();
			listener.activity = activity;
			// The dialog body carries the group's name; the title reuses the string the action bar
			// shows.
			listener.dialog = CustomDialog.newInstance(activity, ((MutablePair<GroupDetailValue, Integer>) adapter.getItem(index)).first.getName());
			listener.dialog.setDialogTitle(activity.getString(ResourceLookup.getId("string", "lobi_select_show_groups")));
			((ViewGroup) listener.dialog.findViewById(ResourceLookup.getId("id", "lobi_dialog_message")).getParent()).addView(levels, 2);
			levels.setOnItemClickListener(listener);
			listener.dialog.show();
		}
	}

	/**
	 * Keeps the listener that made the request; responses and errors take the default callback
	 * path with the activity as context.
	 */
	static final class ChangeVisibilityCallback extends Api.DefaultApiCallback<ApiResponse.Result> {
		final VisibilityChangeListener listener;

		ChangeVisibilityCallback(VisibilityChangeListener listener, ProfilePublicGroupsVisibilityActivity activity) {
			super(activity);
			this.listener = listener;
		}
	}

	static final class ToCommunityClickListener implements View.OnClickListener {
		final Activity activity;

		ToCommunityClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(activity, CommunityActivity.class));
		}
	}

	static final class BackClickListener implements View.OnClickListener {
		final Activity activity;

		BackClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Goes through finish, which also stops lifecycleHelper.
			activity.finish();
		}
	}
}
