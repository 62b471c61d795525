/*
 * Checks the recommended-contacts screen for u1: three rows in two sections, where only the first
 * row of each section shows its heading and the others hide it. Pressing a row's invite button
 * sends the invite to the server. Once the invite has gone through, the row shows an image in
 * place of its button.
 */
package com.melvodor.libnakamap.activity.group;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.libnakamap.components.ListRow;
import com.melvodor.nakamap.sdk.ResourceLookup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class ContactRecommendedActivityTest {
    @Rule
    public final SdkSession.Rule sdk = new SdkSession.Rule("u1");

    @Test
    public void recommendedSectionsAndInviteMarksRowInvited() throws Exception {
        ContactRecommendedActivity a = Robolectric.buildActivity(ContactRecommendedActivity.class).setup().get();
        SdkSession.await(() -> a.adapter.getCount() == 3);
        ListView list = (ListView) a.findViewById(ResourceLookup.getId("id", "lobi_group_contacts_recommended_list"));
        // Each entry is the expected heading, or null where the heading is hidden, followed by the
        // expected name.
        String[][] expected = { { "同じゲームで遊んでいる人", "Gunner Jo" }, { null, "Surgeon Ken" }, { "友達の友達", "Cabin Boy Sora" } };
        for (int i = 0; i < 3; i++) {
            ListRow row = (ListRow) a.adapter.getView(i, null, list);
            TextView index = (TextView) row.getChildAt(0);
            assertEquals(expected[i][0] == null ? View.GONE : View.VISIBLE, index.getVisibility());
            if (expected[i][0] != null) {
                assertEquals(expected[i][0], index.getText().toString());
            }
            assertEquals(expected[i][1], ((ContactRecommendedActivity.ContactAdapter.ViewHolder) row.getTag()).nameView.getText().toString());
        }
        ContactRecommendedActivity.ContactAdapter.ViewHolder holder =
                (ContactRecommendedActivity.ContactAdapter.ViewHolder) a.adapter.getView(1, null, list).getTag();
        holder.buttonView.performClick();
        // The row is rebound through getView with holder.row as the reused view, so the poll
        // watches that same row refreshed by the adapter.
        SdkSession.await(() -> a.adapter.getView(1, holder.row, list)
                .findViewById(ResourceLookup.getId("id", "lobi_list_row_content_button_image")).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, holder.buttonView.findViewById(ResourceLookup.getId("id", "lobi_list_row_content_button_button")).getVisibility());
        // Row 1, Surgeon Ken, is recorded on the server as u7 in u1's invited list.
        assertEquals("[\"u7\"]", sdk.server.find("users", "uid", "u1").getJSONArray("invited").toString());
    }
}
