/*
 * Checks SearchCommunityActivity opened with category c1 passed as gid. Text typed in the search
 * box is matched against that category's groups on the server, and results fill resultAdapter
 * asynchronously. A result row shows the group's name, member count and a last chat line. Tapping
 * the row joins user u1 to the group and starts its chat.
 */
package com.melvodor.libnakamap.activity.community;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.activity.chat.ChatActivity;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.nakamap.sdk.PublicGroupViewHolder;
import com.melvodor.nakamap.sdk.ResourceLookup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class SearchCommunityActivityTest {
    @Rule
    public final SdkSession.Rule sdk = new SdkSession.Rule("u1");

    @Test
    public void typedTextListsTheCategorysMatchingGroupsAndARowJoinsIntoItsChat() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchCommunityActivity.class).putExtra("gid", "c1");
        SearchCommunityActivity a = Robolectric.buildActivity(SearchCommunityActivity.class, intent).setup().get();
        SearchBox box = (SearchBox) a.findViewById(ResourceLookup.getId("id", "lobi_search_box"));
        // "a" is in every group's name, but Harbor Tavern is outside the category
        box.getEditText().setText("a");
        // The search runs on each text change and its results arrive later, so each count is
        // polled; typing hunt narrows the three matches to one.
        SdkSession.await(() -> a.resultAdapter.getCount() == 3);
        box.getEditText().setText("hunt");
        SdkSession.await(() -> a.resultAdapter.getCount() == 1);
        ListView list = (ListView) a.findViewById(ResourceLookup.getId("id", "lobi_search_friend_list"));
        // The row is built straight from the adapter, and its fields are read from the ViewHolder
        // stored in the view tag.
        View row = a.resultAdapter.getView(0, null, list);
        PublicGroupViewHolder holder = (PublicGroupViewHolder) row.getTag();
        assertEquals("Navy Hunters", holder.name.getText().toString());
        assertEquals("2", holder.memberCount.getText().toString());
        assertEquals(false, holder.lastChat.getText().toString().isEmpty());

        // The click joins g3 before the chat starts, so the start is awaited. u1 is appended after
        // the existing members u2 and u3.
        list.performItemClick(row, 0, 0);
        SdkSession.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g3", chat.getStringExtra("gid"));
        assertEquals("[\"u2\",\"u3\",\"u1\"]", sdk.server.find("groups", "uid", "g3").getJSONArray("members").toString());
    }
}
