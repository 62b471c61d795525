/*
 * Exercises the profile screens against the test server. It covers the public-groups list for the
 * signed-in user and for another user, its paging loaders driven directly, the visibility screen
 * with its level labels and level-change dialog, and the friend search that leads into a user's
 * groups. Each activity is built through Robolectric with the target uid in its intent. Server
 * answers arrive asynchronously, so results are awaited by polling with SdkSession.await. Levels
 * changed on screen are checked by reading the server's own group records.
 */
package com.melvodor.libnakamap.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.activity.chat.ChatActivity;
import com.melvodor.libnakamap.activity.community.CommunityActivity;
import com.melvodor.libnakamap.activity.friend.SearchFriendActivity;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiResponse;
import com.melvodor.nakamap.sdk.MutablePair;
import com.melvodor.nakamap.sdk.ResourceLookup;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The rule is built for "u1", the uid these tests treat as the signed-in user; its session
     * token shows up as "t-u1" in the loader test.
     */
    @Rule
    public final SdkSession.Rule sdk = new SdkSession.Rule("u1");

    /**
     * Puts the uid under EXTRA_USER_UID with a fixed display name and runs setup(), so the
     * activity is created, started and resumed before it is returned.
     */
    static <T extends Activity> T open(Class<T> type, String uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("EXTRA_USER_UID", uid).putExtra("EXTRA_USER_NAME", "name");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Ids are resolved by resource name at runtime, so a layout id that no longer exists shows up
     * here as a failed lookup rather than at compile time.
     */
    static View view(Activity a, String id) {
        return a.findViewById(ResourceLookup.getId("id", id));
    }

    /**
     * Reads u1's entry in the group's "levels" object on the server; optString yields "" when u1
     * has no entry. JSONException becomes an AssertionError, so the method needs no throws clause
     * and fits inside an await condition.
     */
    String level(String gid) {
        try {
            return sdk.server.find("groups", "uid", gid).getJSONObject("levels").optString("u1");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void ownGroupsLoadPageAfterPageWithLevelsAndRowOpensChat() throws Exception {
        ProfilePublicGroupsActivity a = open(ProfilePublicGroupsActivity.class, "u1");
        ListView list = (ListView) view(a, "lobi_profile_public_group_list");
        // Each poll scrolls to the last row, which is what asks for the next page; polling ends
        // once the cursor reads "0", the end of the list.
        SdkSession.await(() -> {
            list.setSelection(list.getCount() - 1);
            return "0".equals(a.getCursor());
        });
        List<String> got = new ArrayList<String>();
        for (int i = 0; i < a.adapter.getCount(); i++) {
            got.add(a.adapter.getGroup(i).first.getUid() + ":" + a.adapter.getGroup(i).second);
        }
        // Each entry is group uid and level: the owner sees a level for every group, here 2, 0, 1,
        // 2 and 2.
        assertEquals(Arrays.asList("g1:2", "p1:0", "p2:1", "p3:2", "p4:2"), got);
        // Position 1 is the second entry, p1, so its chat must open with gid "p1".
        list.performItemClick(null, 1, 1);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("p1", chat.getStringExtra("gid"));
    }

    @Test
    public void othersGroupsShowOnlyWhatTheirLevelsAllowWithoutLevels() throws Exception {
        ProfilePublicGroupsActivity a = open(ProfilePublicGroupsActivity.class, "u2");
        SdkSession.await(() -> "0".equals(a.getCursor()));
        List<String> got = new ArrayList<String>();
        for (int i = 0; i < a.adapter.getCount(); i++) {
            got.add(a.adapter.getGroup(i).first.getUid() + ":" + a.adapter.getGroup(i).second);
        }
        // Sorting first means only the set of groups is compared, not the order the server sent
        // them in.
        Collections.sort(got);
        // For another user every level is null, and g1, g3 and p2 are the only groups that user's
        // levels let through.
        assertEquals(Arrays.asList("g1:null", "g3:null", "p2:null"), got);
        View row = a.adapter.getView(0, null, null);
        // A row on someone else's profile hides the visibility widget entirely.
        assertEquals(View.GONE, row.findViewById(ResourceLookup.getId("id", "lobi_profile_public_groups_list_visibility")).getVisibility());
    }

    @Test
    public void loadersSkipSameUidAndEndCursor() throws Exception {
        List<ApiResponse.UserPublicGroups> pages = new ArrayList<ApiResponse.UserPublicGroups>();
        // userUid is a static field of the activity, set by hand because the loader here is built
        // with no activity open.
        ProfilePublicGroupsActivity.userUid = "u2";
        ProfilePublicGroupsActivity.UserGroupsLoader loader = new ProfilePublicGroupsActivity.UserGroupsLoader("t-u1",
                new Api.DefaultApiCallback<ApiResponse.UserPublicGroups>(null) {
                    @Override
                    public void onResponse(ApiResponse.UserPublicGroups page) {
                        pages.add(page);
                    }
                });
        // holding the loader's lock keeps the answer, which arrives on another thread, from ending the load here
        synchronized (loader.lock) {
            assertTrue(loader.fetch("u2", ""));
            assertTrue(loader.isLoading());
            // A repeat fetch for the same uid while the first load is still running returns false
            // and sends no second request.
            assertFalse(loader.fetch("u2", ""));
        }
        SdkSession.await(() -> pages.size() == 1 && !loader.isLoading());
        // the same user's next page, once
        assertTrue(loader.fetchMore("u2", pages.get(0).nextCursor));
        SdkSession.await(() -> pages.size() == 2 && !loader.isLoading());
        // Asking again with a cursor that was already used returns false, so each page is fetched
        // only once.
        assertFalse(loader.fetchMore("u2", pages.get(0).nextCursor));
        // With cursor "0" nothing starts, and no load is left running afterwards.
        assertFalse(loader.fetchMore("2", "0"));
        assertFalse(loader.isLoading());
        ProfilePublicGroupsActivity.OwnGroupsLoader own = new ProfilePublicGroupsActivity.OwnGroupsLoader("t-u1",
                new Api.DefaultApiCallback<ApiResponse.OwnPublicGroups>(null));
        // The own-groups loader refuses fetchMore at cursor "0" before anything has loaded.
        assertFalse(own.fetchMore("u1", "0"));
        assertTrue(own.fetch("u1", ""));
        // While the first own-groups fetch is still running, another fetch is refused even with a
        // different cursor.
        assertFalse(own.fetch("u1", "2"));
        // Waits for that load to end so no request is still open when the test finishes.
        SdkSession.await(() -> !own.isLoading());
    }

    @Test
    public void levelsMapToTextAndOtherLevelsShowPrivate() {
        ProfilePublicGroupsVisibilityActivity.GroupVisibilityAdapter adapter =
                new ProfilePublicGroupsVisibilityActivity.GroupVisibilityAdapter(RuntimeEnvironment.getApplication());
        List<MutablePair<GroupDetailValue, Integer>> groups = new ArrayList<MutablePair<GroupDetailValue, Integer>>();
        // Levels 0, 1 and 2 each have their own label; 7 lies outside that range and must get the
        // same label as 0.
        for (int level : new int[] { 0, 1, 2, 7 }) {
            groups.add(new MutablePair<GroupDetailValue, Integer>(new GroupDetailValue("g", "n", "", "", "public", 0, 1, ""), level));
        }
        adapter.setGroups(groups);
        List<String> got = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            View row = adapter.getView(i, null, null);
            got.add(((TextView) row.findViewById(ResourceLookup.getId("id", "lobi_line_1_text"))).getText().toString());
        }
        assertEquals(Arrays.asList("非公開", "友だちに公開", "全体に公開", "非公開"), got);
    }

    @Test
    public void visibilityListsAllPagesAndChoiceIsKeptByServer() throws Exception {
        ProfilePublicGroupsVisibilityActivity a = open(ProfilePublicGroupsVisibilityActivity.class, "u1");
        ListView list = (ListView) view(a, "lobi_profile_public_group_visibility_list");
        // Six rows means every page of the owner's groups was loaded, not just the first.
        SdkSession.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        list.performItemClick(null, 2, 2);
        // The dialog's choice list is reached as the third child of the view that holds the
        // message text.
        ViewGroup body = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(ResourceLookup.getId("id", "lobi_dialog_message")).getParent();
        ((ListView) body.getChildAt(2)).performItemClick(null, 1, 1);
        // Picking choice 1 must reach the server as level "1" for p1, and the dialog must be
        // closed by then.
        SdkSession.await(() -> "1".equals(level("p1")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // u7 is signed in fresh; with no groups the empty view shows, and its button leads to
        // CommunityActivity.
        SdkSession.signIn(sdk.server, "u7");
        ProfilePublicGroupsVisibilityActivity empty = open(ProfilePublicGroupsVisibilityActivity.class, "u7");
        SdkSession.await(() -> view(empty, "lobi_profile_public_group_visibility_list_zero").getVisibility() == View.VISIBLE);
        view(empty, "lobi_profile_public_group_visibility_list_to_community").performClick();
        assertEquals(CommunityActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());

        // a load that fails (an expired token) is told to the user
        sdk.server.find("users", "uid", "u7").put("token", "expired");
        open(ProfilePublicGroupsVisibilityActivity.class, "u7");
        // The toast must carry the 401 status of the failed load.
        SdkSession.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("401"));
    }

    @Test
    public void typedTextListsMatchingUsersAndRowOpensTheirGroups() throws Exception {
        SearchFriendActivity a = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();
        EditText edit = ((SearchBox) view(a, "lobi_search_box")).getEditText();
        // Setting the text alone starts the search; nothing is submitted.
        edit.setText("RIN");
        ListView list = (ListView) view(a, "lobi_search_friend_list");
        // Waits until the result list holds exactly one user.
        SdkSession.await(() -> list.getAdapter().getCount() == 1);
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(0, null, list);
        // Clicking that row opens the user's public groups, passing uid u2.
        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfilePublicGroupsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u2", next.getStringExtra("EXTRA_USER_UID"));
    }
}
