/*
 * Tests GroupListActivity's two pages of groups, joined to a FixedTab, together with its account
 * popup menu, its footer and its tutorial hints. The open helper signs a user in on the server
 * before building the activity. It can also set the private flag and pass the result of signing in
 * u2 as auto_bind_user. Pages are read through the pager adapter's fragments. The tests cover
 * loading, keeping tab and pager in step, refreshing by broadcast, and closing with a message to a
 * registered Unity observer. They also cover which page a default user starts on and hints that
 * show only once.
 */
package com.melvodor.libnakamap.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.activity.chat.ChatActivity;
import com.melvodor.libnakamap.activity.community.SearchCommunityActivity;
import com.melvodor.libnakamap.components.FixedTab;
import com.melvodor.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.GroupListHelper;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TutorialPreferences;
import com.melvodor.nakamap.sdk.unity.NakamapBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {
    @Rule
    public final SdkSession.Rule sdk = new SdkSession.Rule(null);

    /**
     * u2 is signed in first and only its result goes into the extra; uid is signed in second, just
     * before the build.
     */
    GroupListActivity open(String uid, boolean isPrivate, boolean bindUser) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupListActivity.class);
        if (isPrivate) {
            intent.putExtra(GroupListHelper.EXTRA_PRIVATE, true);
        }
        if (bindUser) {
            intent.putExtra("auto_bind_user", SdkSession.signIn(sdk.server, "u2"));
        }
        SdkSession.signIn(sdk.server, uid);
        return Robolectric.buildActivity(GroupListActivity.class, intent).setup().get();
    }

    /**
     * Returns an empty list while a page fragment has no view yet, so polling can start before the
     * pages exist.
     */
    static List<String> names(GroupListActivity activity, int page) {
        List<String> names = new ArrayList<String>();
        View view = activity.pagerAdapter.getFragment(page).getView();
        for (int i = 0; view != null && i < ((ListView) view).getAdapter().getCount(); i++) {
            names.add(String.valueOf(((ListView) view).getAdapter().getItem(i)));
        }
        return names;
    }

    static View view(GroupListActivity activity, String id) {
        return activity.findViewById(ResourceLookup.getId("id", id));
    }

    static String hint(GroupListActivity activity) {
        TextView hint = (TextView) view(activity, "lobi_group_list_hint");
        // Null stands for a hidden hint, so tests can assert that no hint shows.
        return hint.getVisibility() == View.VISIBLE ? hint.getText().toString() : null;
    }

    static View footer(GroupListActivity activity) {
        // The popup's last item is its footer row, which is the add-account entry.
        ListView list = (ListView) activity.popupMenu.getContentView().findViewById(ResourceLookup.getId("id", "lobi_popup_menu_list"));
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    @Test
    public void showsAccountGroupsPopupChatsRefreshAndCloses() throws Exception {
        GroupListActivity activity = open("k1", false, false);
        // For k1, page 0 holds the private group and page 1 the public one.
        SdkSession.await(() -> names(activity, 0).equals(List.of("Captain's table")) && names(activity, 1).equals(List.of("Harbor market")));
        assertEquals("Ken's crew", ((TextView) ((ViewGroup) activity.actionBar.getContent()).getChildAt(1)).getText().toString());
        FixedTab tab = (FixedTab) view(activity, "lobi_sample_fixed_tab");
        // Opened without the private flag, the activity starts on page 1.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertTrue(tab.getChildAt(1).isSelected());
        tab.getChildAt(0).performClick();
        assertEquals(0, activity.viewPager.getCurrentItem());
        // Changing the pager's page moves the tab selection along with it.
        activity.viewPager.setCurrentItem(1);
        assertTrue(tab.getChildAt(1).isSelected() && !tab.getChildAt(0).isSelected());

        activity.findViewById(ResourceLookup.getId("id", "lobi_action_bar_menu_button")).performClick();
        assertTrue(activity.popupMenu.isShowing());
        // The popup's entries load asynchronously, and the count of two includes the footer.
        SdkSession.await(() -> activity.popupMenu.getAdapter().getCount() == 2);
        assertEquals(activity.getString(ResourceLookup.getId("string", "lobi_add_game_account_title")),
                ((TextView) footer(activity).findViewById(ResourceLookup.getId("id", "lobi_line_0"))).getText().toString());
        activity.popupMenu.dismiss();

        // For a user who is not the default one, the footer opens community search.
        view(activity, "lobi_group_list_footer_container").performClick();
        assertEquals(SearchCommunityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ListView publicList = (ListView) activity.pagerAdapter.getFragment(1).getView();
        publicList.performItemClick(null, 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("kg1", chat.getStringExtra("gid"));

        // A new private group with k1 as a member appears on page 0 only after the refresh
        // broadcast.
        sdk.server.list("groups").put(new JSONObject().put("uid", "kg9").put("name", "Rum store").put("type", "private").put("members", new JSONArray().put("k1")));
        NakamapBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.melvodor.libnakamap.activity.group.REFRESH"));
        SdkSession.await(() -> names(activity, 0).equals(List.of("Captain's table", "Rum store")));

        // Registers the object and method to be told when the view closes; the message list is
        // cleared to drop earlier messages.
        NakamapBridge.NakamapRegisterChatViewCloseObserver("Game", "OnChatViewClose");
        UnityPlayer.messages.clear();
        // The close button is the action bar's last child, and it both finishes the activity and
        // sends the close message.
        activity.actionBar.getChildAt(activity.actionBar.getChildCount() - 1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Game.OnChatViewClose", UnityPlayer.messages.get(0)[0] + "." + UnityPlayer.messages.get(0)[1]);
    }

    @Test
    public void pageFollowsIntentUnlessDefaultUserHasNoPublicGroupYet() throws Exception {
        // k3 is a default user with no public group, so in spite of the private flag it opens on
        // page 1 with the public-group tutorial.
        GroupListActivity activity = open("k3", true, false);
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(activity.getString(ResourceLookup.getId("string", "lobi_tutorial_public_group")), hint(activity));
        // u1 already has a public group, so its hint goes away and JOINED_PUBLIC_GROUP is
        // completed. After that, k3 follows the intent and opens on page 0.
        GroupListActivity withPublicGroup = open("u1", true, false);
        SdkSession.await(() -> hint(withPublicGroup) == null);
        assertTrue(TutorialPreferences.isCompleted("JOINED_PUBLIC_GROUP"));
        assertEquals(0, open("k3", true, false).viewPager.getCurrentItem());

        // k1 opens on page 0 with the first-time tutorial, which is not shown a second time.
        activity = open("k1", true, false);
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(activity.getString(ResourceLookup.getId("string", "lobi_tutorial_first")), hint(activity));
        assertEquals(null, hint(open("k1", true, false)));
    }

    @Test
    public void defaultUserInvitesSeesAccountHintOnceAndCanAddAnAccount() throws Exception {
        // Marking the public-group tutorial as shown leaves the account hint as the only one that
        // can appear.
        TutorialPreferences.markShown("JOINED_PUBLIC_GROUP");
        GroupListActivity activity = open("k3", false, true);
        assertEquals(activity.getString(ResourceLookup.getId("string", "lobi_hint_account_change")), hint(activity));
        assertEquals("Stowaway Sue", ((TextView) ((ViewGroup) activity.actionBar.getContent()).getChildAt(1)).getText().toString());
        // For the default user the footer starts a chooser instead of search, and the account hint
        // does not show again on the next open.
        view(activity, "lobi_group_list_footer_container").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, hint(open("k3", false, true)));

        // Tapping the add-account row in the popup footer moves the current user off the default
        // account, after which the footer opens search.
        footer(activity).findViewById(ResourceLookup.getId("id", "lobi_group_user_accounts_list_item_listrow")).performClick();
        SdkSession.await(() -> !AccountDatastore.getCurrentUser().isDefault());
        view(activity, "lobi_group_list_footer_container").performClick();
        assertEquals(SearchCommunityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
