/*
 * Shows the current user's groups as two swipeable pages, private groups first and public groups
 * second. A tab strip follows the pager, the action bar holds an account picker, and the footer's
 * action depends on whether the current user is the default one. onCreate builds the views,
 * listeners and pager once, then runs the shared page-selection and tutorial steps. Later account
 * changes and refresh requests arrive as local broadcasts: an account change reruns those steps
 * through setUp, and a refresh asks each registered fragment to reload. The nested listener
 * classes read the activity's package-private fields, which onCreate sets before registering for
 * broadcasts.
 */
package com.melvodor.libnakamap.activity.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvodor.libnakamap.activity.community.SearchCommunityActivity;
import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.libnakamap.components.CustomDialog;
import com.melvodor.libnakamap.components.FixedTab;
import com.melvodor.libnakamap.components.InterceptableViewPager;
import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.libnakamap.components.MenuDrawer;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.sdk.ActionBarHelper;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.ActivityCleanup;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.AppStateManager;
import com.melvodor.nakamap.sdk.GroupListFragment;
import com.melvodor.nakamap.sdk.GroupListHelper;
import com.melvodor.nakamap.sdk.MenuAdapter;
import com.melvodor.nakamap.sdk.MenuPopupWindow;
import com.melvodor.nakamap.sdk.PrivateGroupListFragment;
import com.melvodor.nakamap.sdk.PublicGroupListFragment;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TutorialPreferences;
import com.melvodor.nakamap.sdk.unity.NakamapBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupListActivity extends FragmentActivity {
	/**
	 * Built from the class's canonical name, so it reads
	 * com.melvodor.libnakamap.activity.group.GroupListActivity.GROUP_LIST_REFRESHED.
	 */
	public static final String GROUP_LIST_REFRESHED_ACTION = GroupListActivity.class.getCanonicalName() + ".GROUP_LIST_REFRESHED";
	Context context;
	MenuPopupWindow popupMenu;
	ActionBar actionBar;
	ActionBar.TextButton textButton;
	ActionBar.SelectAccountContent accountContent;
	/**
	 * Snapshot of the account picker's item count, taken on each account-change broadcast; it
	 * stays 0 until the first one, and loadFragments reads it to decide whether the footer is
	 * hidden.
	 */
	int accountCount;
	UserValue currentUser;
	DrawerLayout drawerLayout;
	private CustomDialog dialog;
	InterceptableViewPager viewPager;
	GroupPagerAdapter pagerAdapter;
	/**
	 * Exposed through shouldLoadFromNetwork; onCreate derives it from the intent and user, and
	 * setUp forces it back to true.
	 */
	private boolean loadFromNetwork = true;
	/**
	 * One-shot flag from the launching intent; handleOpenNotification clears it before posting the
	 * click, so later resumes do not open notifications again.
	 */
	private boolean openNotification;
	/**
	 * Tags of fragments that registered for refresh; as an ArrayList it keeps duplicates, so a tag
	 * registered twice is refreshed twice.
	 */
	private final ArrayList<String> fragmentTags = new ArrayList<String>();

	/**
	 * Same order as the pages built in loadFragments: index 0 private, index 1 public.
	 */
	static final String groupTypes[] = new String[] { "private_group", "public_group" };
	/**
	 * Started at the end of onCreate and stopped from both finish and onDestroy, so stop can run
	 * more than once for one activity.
	 */
	private final ActivityLifecycleHelper lifecycleHelper = new GroupListLifecycleHelper(this, this);

	public static final class GroupPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		private List<GroupListFragment> fragments = new ArrayList<GroupListFragment>();

		public GroupPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public final int getItemPosition(final Object object) {
			// Pages are rebuilt on every data change.
			return POSITION_NONE;
		}

		@Override
		public final Fragment getItem(final int position) {
			return getFragment(position);
		}

		@Override
		public final void destroyItem(final View containerView, final int position, final Object object) {
			((ViewPager) containerView).removeView((View) object);
		}

		/**
		 * Keeps a reference to the given list rather than copying it; getItemPosition returning
		 * POSITION_NONE makes the notify call rebuild every page.
		 */
		public final void setFragments(final List<GroupListFragment> fragments) {
			this.fragments = fragments;
			notifyDataSetChanged();
		}

		@Override
		public final int getCount() {
			// Zero until setFragments is first called, because the field starts as an empty list.
			return fragments.size();
		}

		/**
		 * Follows List.get, so a position outside the list throws IndexOutOfBoundsException.
		 */
		public final GroupListFragment getFragment(final int position) {
			return fragments.get(position);
		}
	}

	/**
	 * A signed-in user gets the search icon and a search screen; the default user gets the invite
	 * icon and a share chooser. Each call makes the footer visible and replaces its click
	 * listener.
	 */
	final void updateFooter(boolean isLogin) {
		int drawable = isLogin ? ResourceLookup.getId("drawable", "lobi_btn_home_search") : ResourceLookup.getId("drawable", "lobi_btn_home_invite");
		final FrameLayout container = (FrameLayout) findViewById(ResourceLookup.getId("id", "lobi_group_list_footer_container"));
		container.setVisibility(View.VISIBLE);
		((ImageView) findViewById(ResourceLookup.getId("id", "lobi_group_list_footer_icon"))).setImageResource(drawable);
		container.setOnClickListener(new FooterClickListener(this, isLogin));
	}

	/**
	 * Runs after selectPageByAccount in both callers, so the intent's choice overrides the page
	 * picked from the account.
	 */
	private void selectInitialPage() {
		viewPager.setCurrentItem(GroupListHelper.opensFirstPage(getIntent()) ? 0 : 1);
	}

	/**
	 * Creates fresh fragment instances on each call rather than reusing old ones, and resets the
	 * action bar text button first.
	 */
	private void loadFragments() {
		textButton.reset();
		final FixedTab fixedTab = (FixedTab) findViewById(ResourceLookup.getId("id", "lobi_sample_fixed_tab"));
		fixedTab.setVisibility(View.VISIBLE);

		final FrameLayout container = (FrameLayout) findViewById(ResourceLookup.getId("id", "lobi_group_list_footer_container"));
		// Order of calls matters here. In onCreate, selectPageByAccount runs after this and makes
		// the footer visible again. In setUp it runs before, so a signed-in user with accountCount
		// 0 ends with the footer hidden.
		if (!AccountDatastore.getCurrentUser().isDefault() && accountCount == 0) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
		}

		final List<GroupListFragment> fragments = new ArrayList<GroupListFragment>();

		fragments.add(new PrivateGroupListFragment());
		fragments.add(new PublicGroupListFragment());

		pagerAdapter.setFragments(fragments);
	}

	/**
	 * Default user: invite footer and page 0 (private). Otherwise: search footer and page 1
	 * (public).
	 */
	private void selectPageByAccount() {
		if (AccountDatastore.getCurrentUser().isDefault()) {
			updateFooter(false);
			viewPager.setCurrentItem(0);
		} else {
			updateFooter(true);
			viewPager.setCurrentItem(1);
		}
	}

	/**
	 * Also refreshes the currentUser field. A default user shows its own name, and any other user
	 * shows the name of its account.
	 */
	private void updateAccountText() {
		currentUser = AccountDatastore.getCurrentUser();
		accountContent.setText(currentUser.isDefault() ? currentUser.getName() : currentUser.getAccount().getName());
	}

	/**
	 * The button state is refreshed on every call. The pending click is posted to the button's
	 * queue, so it runs after the current UI-thread work has finished.
	 */
	private void handleOpenNotification() {
		ActionBarHelper.updateButtons(context, actionBar);
		if (openNotification) {
			openNotification = false;
			textButton.post(new OpenNotificationRunnable(this));
		}
	}

	/**
	 * Reruns the per-account setup after an account switch. It passes null to showTutorialWindow,
	 * so the account-change hint branch cannot be taken from here.
	 */
	protected final void setUp() {
		updateAccountText();
		loadFromNetwork = true;
		selectPageByAccount();
		loadFragments();
		selectInitialPage();
		handleOpenNotification();

		MenuDrawer.setSelectedItem(drawerLayout, ResourceLookup.getId("id", "lobi_popup_menu_home"));

		showTutorialWindow(null);
	}

	@Override
	public void finish() {
		super.finish();
		lifecycleHelper.stop();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceLookup.getId("layout", "lobi_group_list_activity"));

		currentUser = AccountDatastore.getCurrentUser();

		actionBar = (ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"));
		// The action bar's content must be a SelectAccountContent; onResume later casts the same
		// view to MenuButtonContent.
		accountContent = (ActionBar.SelectAccountContent) actionBar.getContent();
		context = this;

		final MenuAdapter menuAdapter = new MenuAdapter();
		// The constructor attaches the listener to the side menu's home item, so the instance does
		// not need to be stored.
		new MenuItemListener(this);

		// Clears the shared menu state before loading, so items from an earlier screen are not
		// kept.
		MenuAdapter.reset();
		MenuAdapter.loadItems();

		// ActionBar
		GroupListHelper.setUpActionBar();

		drawerLayout = MenuDrawer.attach(this, (DrawerLayout) findViewById(ResourceLookup.getId("id", "drawer_layout")), (ViewGroup) findViewById(ResourceLookup.getId("id", "content_frame")));
		popupMenu = new MenuPopupWindow(this);
		popupMenu.setLayout(ResourceLookup.getId("layout", "lobi_main_popup_menu"));
		final Resources resources = getResources();
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent; it is added to the popup as a footer row below the account
		// items.
		final View addAccountLayout = inflater.inflate(ResourceLookup.getId("layout", "lobi_group_user_accounts_list_footer"), null, false);
		final ListRow listRow = (ListRow) addAccountLayout.findViewById(ResourceLookup.getId("id", "lobi_group_user_accounts_list_item_listrow"));
		final ImageView icon = (ImageView) listRow.getContent(0);
		final ListRow.TwoLine text = (ListRow.TwoLine) listRow.getContent(1);
		text.getTextView(0).setTextColor(context.getResources().getColor(ResourceLookup.getId("color", "lobi_gray")));
		text.getTextView(1).setTextColor(context.getResources().getColor(ResourceLookup.getId("color", "lobi_gray")));

		text.setText(0, resources.getString(ResourceLookup.getId("string", "lobi_add_game_account_title")));
		text.setText(1, resources.getString(ResourceLookup.getId("string", "lobi_add_game_account_description")));
		icon.setImageDrawable(getResources().getDrawable(ResourceLookup.getId("drawable", "lobi_thumb_add")));
		listRow.setOnClickListener(new AddAccountClickListener(this));
		popupMenu.addFooterView(addAccountLayout);

		final FrameLayout popupLayout = (FrameLayout) popupMenu.getContentView();
		final int[] adViewIds = { ResourceLookup.getId("id", "lobi_ad_0"), ResourceLookup.getId("id", "lobi_ad_1"), ResourceLookup.getId("id", "lobi_ad_2") };

		// ポップアップ内の広告はすべて不要です
		for (int i : adViewIds) {
			View v = popupLayout.findViewById(i);
			popupLayout.removeView(v);
		}

		popupMenu.setAdapter(menuAdapter);
		popupMenu.setOnItemClickListener(new PopupMenuItemClickListener(this, menuAdapter));
		// For example, a default user opened without after_signup gets false, while a signed-in
		// user always gets true.
		loadFromNetwork = getIntent().getBooleanExtra("after_signup", false) || !AccountDatastore.getCurrentUser().isDefault();
		openNotification = getIntent().getBooleanExtra("open_notification", false);
		// Only onCreate's tutorial call receives this user; setUp passes null.
		UserValue user = getIntent().getParcelableExtra("auto_bind_user");

		// Clears the bar before the text and close buttons are added, so they are not added a
		// second time.
		actionBar.reset();
		textButton = ActionBarHelper.addTextButton(context, actionBar);

		ActionBar.Button button = new ActionBar.Button(context);
		button.setOnClickListener(new CloseButtonClickListener(this));
		button.setIconImage(ResourceLookup.getId("drawable", "lobi_action_bar_close_selector"));
		actionBar.addActionButton(button);

		// This local shadows the field but reads the same getContent() view.
		final ActionBar.SelectAccountContent accountContent = (ActionBar.SelectAccountContent) actionBar.getContent();
		// INVISIBLE hides the account view but keeps its layout space, unlike GONE.
		accountContent.findViewById(ResourceLookup.getId("id", "lobi_action_bar_account")).setVisibility(View.INVISIBLE);
		accountContent.setOnMenuButtonClickListener(new MenuButtonClickListener(this));
		accountContent.updateMenuButton();

		viewPager = (InterceptableViewPager) findViewById(ResourceLookup.getId("id", "lobi_sample_view_pager"));

		FixedTab fixedTab = (FixedTab) findViewById(ResourceLookup.getId("id", "lobi_sample_fixed_tab"));
		fixedTab.setPosition(0);
		fixedTab.setOnPositionChangeListener(new TabPositionChangeListener(this));
		fixedTab.setVisibility(View.VISIBLE);

		// Together with the tab listener above, this keeps the pager and the tab strip in step in
		// both directions.
		viewPager.setOnPageChangeListener(new PageChangeListener(this, fixedTab));

		pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());

		viewPager.setCurrentItem(1);
		viewPager.setAdapter(pagerAdapter);

		// Footer visibility and the starting page are settled by the last two calls, which run
		// after the fragments are loaded.
		loadFragments();
		selectPageByAccount();
		selectInitialPage();

		showTutorialWindow(user);

		GroupListHelper.register(this);
		GroupListHelper.start(this);
		GroupListHelper.onCreateFinished();

		// Both actions go through the library's local broadcast manager. notifyAccountChange sends
		// the first one, and the receiver is unregistered in onDestroy.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melvodor.libnakamap.activity.group.ON_ACCOUNT_CHANGE");
		intentFilter.addAction("com.melvodor.libnakamap.activity.group.REFRESH");
		NakamapBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, intentFilter);

		lifecycleHelper.start();
	}

	/**
	 * As a field initializer, it is created when the activity is constructed, before onCreate
	 * registers it.
	 */
	private final BroadcastReceiver refreshReceiver = new GroupListBroadcastReceiver(this);

	@Override
	protected void onDestroy() {
		// The popup and dialog are dismissed here so their windows do not outlive the activity.
		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		NakamapBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		// Pairs with GroupListHelper.register in onCreate.
		GroupListHelper.release();
		lifecycleHelper.stop();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		// Brings the helper, the app state, the account name and the menu button up to date each
		// time the screen returns.
		GroupListHelper.resume();
		GroupListHelper.update();
		AppStateManager.getInstance(getApplicationContext()).update();
		updateAccountText();
		((ActionBar.MenuButtonContent) actionBar.getContent()).updateMenuButton();

		// Account items are reloaded only when the popup already has an adapter, then the list is
		// told to redraw.
		final MenuAdapter menuAdapter = (MenuAdapter) popupMenu.getAdapter();
		if (menuAdapter != null) {
			MenuAdapter.reset();
			MenuAdapter.reloadItems();
			menuAdapter.notifyDataSetChanged();
		}

		ViewGroup contentFrame = (ViewGroup) findViewById(ResourceLookup.getId("id", "content_frame"));
		// setAlpha exists only from Honeycomb on, which is why the NewApi lint warning is
		// suppressed behind this version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			contentFrame.setAlpha(1f);
		}
		// Each resume closes the side drawer and marks home as the selected menu item.
		drawerLayout.closeDrawer(Gravity.START);
		MenuDrawer.setSelectedItem(drawerLayout, ResourceLookup.getId("id", "lobi_popup_menu_home"));
		handleOpenNotification();
	}

	@Override
	protected void onStop() {
		ActivityCleanup.run();
		drawerLayout.closeDrawers();
		super.onStop();
	}

	public void refresh() {
		// Fragments are found by tag through the fragment manager. A tag with no attached fragment
		// gives null and is skipped.
		for (final String fragmentTag : fragmentTags) {
			final GroupListFragment fragment = (GroupListFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
			if (fragment != null) {
				fragment.refreshList();
			}
		}
	}

	public void registerListener(final GroupListFragment listener) {
		// A fragment registers its tag here to receive refreshList calls from refresh.
		fragmentTags.add(listener.getListenerTag());
	}

	public void removeTutorialGroupListFragment(final Fragment fragment) {
		GroupListHelper.removeTutorial();
	}

	/**
	 * Returns the flag set in onCreate, which setUp forces to true.
	 */
	public boolean shouldLoadFromNetwork() {
		return loadFromNetwork;
	}

	public void showTutorialWindow(final UserValue user) {
		// A signed-in user always gets the first tutorial. A default user gets the account-change
		// hint only when a user was passed in and the hint was never shown. Otherwise a default
		// user gets the public-group tutorial on page 1, until that step is completed.
		if (!AccountDatastore.getCurrentUser().isDefault()) {
			GroupListHelper.showFirstTutorial();
		} else {
			// アカウント変更ヒントを見せる
			boolean hintShown = TutorialPreferences.isShown("ACCOUNT_CHANGE_HINT_SHOWN");
			if (user != null && !hintShown) {
				GroupListHelper.showAccountChangeHint();
				// Marking the hint as shown means later calls skip it and go to the public-group
				// check.
				TutorialPreferences.markShown("ACCOUNT_CHANGE_HINT_SHOWN");
			} else {
				boolean tutorialShown = TutorialPreferences.isCompleted("JOINED_PUBLIC_GROUP");
				if (!tutorialShown) {
					viewPager.setCurrentItem(1);
					GroupListHelper.showPublicGroupTutorial();
				}
			}
		}
	}

	public void unregisterListener(final GroupListFragment listener) {
		// Removes only the first occurrence of the tag.
		fragmentTags.remove(listener.getListenerTag());
	}

	static final class GroupListLifecycleHelper extends ActivityLifecycleHelper {
		GroupListLifecycleHelper(final Activity activity, final Context context) {
			super(activity);
		}
	}

	/** The footer searches public groups (signed-in account) or invites friends (default user). */
	static final class FooterClickListener implements View.OnClickListener {
		private final GroupListActivity activity;
		private final boolean isLogin;

		FooterClickListener(final GroupListActivity activity, final boolean isLogin) {
			this.activity = activity;
			this.isLogin = isLogin;
		}

		@Override
		public void onClick(final View v) {
			if (isLogin) {
				// The gid extra is put explicitly with a null value.
				activity.startActivity(new Intent(activity, SearchCommunityActivity.class).putExtra("gid", (String) null));
			} else {
				// Plain-text share intent carrying the invite string, shown through a chooser with
				// no title.
				final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, activity.getString(ResourceLookup.getId("string", "lobi_invite_text")));
				activity.startActivity(Intent.createChooser(send, null));
			}
		}
	}

	/** The side menu's home item closes the menu. */
	static final class MenuItemListener implements View.OnClickListener {
		private final GroupListActivity activity;

		MenuItemListener(final GroupListActivity activity) {
			this.activity = activity;
			activity.findViewById(ResourceLookup.getId("id", "lobi_popup_menu_home")).setOnClickListener(this);
		}

		@Override
		public void onClick(final View v) {
			// Tapping the home item while on this screen only closes the drawer.
			activity.drawerLayout.closeDrawers();
		}
	}

	/**
	 * The receiver registered in onCreate turns this broadcast into setUp.
	 */
	static void notifyAccountChange(final Context context) {
		NakamapBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melvodor.libnakamap.activity.group.ON_ACCOUNT_CHANGE"));
	}

	/** Adds a game account on the server and switches to it. */
	static final class AddAccountClickListener implements View.OnClickListener {
		private final GroupListActivity activity;

		AddAccountClickListener(final GroupListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(final View v) {
			// The popup is dismissed before the request is made.
			activity.popupMenu.dismiss();
			// The current user's token is sent as the only form field; the response is built into
			// a UserValue.
			Api.post("/1/me/accounts", Collections.singletonMap("token", AccountDatastore.getCurrentUser().getToken()),
					new Api.DefaultApiCallback<UserValue>(activity) {
						@Override
						public void onResponse(final UserValue user) {
							// The store update and the broadcast run on the UI thread, whatever
							// thread the callback arrives on.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AccountDatastore.setCurrentUser(user);
									notifyAccountChange(activity);
								}
							});
						}
					}, UserValue::new);
		}
	}

	/** Picking an account makes it the current user. */
	static final class PopupMenuItemClickListener implements AdapterView.OnItemClickListener {
		private final GroupListActivity activity;
		private final MenuAdapter menuAdapter;

		PopupMenuItemClickListener(final GroupListActivity activity, final MenuAdapter menuAdapter) {
			this.activity = activity;
			this.menuAdapter = menuAdapter;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Only positions within the adapter's own items switch the user; any other position is
			// ignored.
			if (position < menuAdapter.getCount()) {
				AccountDatastore.setCurrentUser(menuAdapter.getItem(position));
				activity.popupMenu.dismiss();
				notifyAccountChange(activity);
			}
		}
	}

	/** Closes the SDK's screens and tells the Unity bridge. */
	static final class CloseButtonClickListener implements View.OnClickListener {
		private final GroupListActivity activity;

		CloseButtonClickListener(final GroupListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(final View v) {
			// Finishes every activity tracked by the lifecycle helper, not just this one, then
			// tells the Unity bridge.
			ActivityLifecycleHelper.finishAll();
			NakamapBridge.onChatViewClose();
		}
	}

	static final class MenuButtonClickListener implements View.OnClickListener {
		private final GroupListActivity activity;

		MenuButtonClickListener(final GroupListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(final View v) {
			// Opens the account picker anchored below the action bar.
			activity.popupMenu.showAsDropDown(activity.actionBar);
		}
	}

	static final class TabPositionChangeListener implements FixedTab.OnPositionChangeListener {
		private final GroupListActivity activity;

		TabPositionChangeListener(final GroupListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPositionChange(final int position) {
			activity.viewPager.setCurrentItem(position);
		}
	}

	static final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final FixedTab fixedTab;

		PageChangeListener(final GroupListActivity activity, final FixedTab fixedTab) {
			this.fixedTab = fixedTab;
		}

		@Override
		public void onPageSelected(final int position) {
			fixedTab.setPosition(position);
		}
	}

	/** REFRESH reloads the lists; ON_ACCOUNT_CHANGE sets the screen up for the current user. */
	static final class GroupListBroadcastReceiver extends BroadcastReceiver {
		private final GroupListActivity activity;

		GroupListBroadcastReceiver(final GroupListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only two actions are registered, so every other action here is ON_ACCOUNT_CHANGE.
			if ("com.melvodor.libnakamap.activity.group.REFRESH".equals(intent.getAction())) {
				activity.refresh();
			} else {
				// The count is taken before setUp, because loadFragments inside setUp reads it to
				// decide footer visibility.
				activity.accountCount = activity.popupMenu.getAdapter().getCount();
				activity.setUp();
				// The helper is started again for the new user after the screen is rebuilt.
				GroupListHelper.start(activity);
			}
		}
	}

	static final class OpenNotificationRunnable implements Runnable {
		private final GroupListActivity activity;

		OpenNotificationRunnable(final GroupListActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Simulates a tap on the action bar text button.
			activity.textButton.performClick();
		}
	}
}
