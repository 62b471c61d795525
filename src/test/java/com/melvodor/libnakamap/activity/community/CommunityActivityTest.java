/*
 * Exercises CommunityActivity's category browser: opening the root or a given category, stepping
 * into subcategories and topics, paging groups and joining a group into its chat. It also covers
 * back-stack handling, failed loads, the search box and launch from a data URI. Category lists
 * live in the fragment tagged community:category. The helpers find rows by item name and wait on
 * currentCategory's title, because loads finish asynchronously. A separate check covers
 * getFilteredTopics on its own.
 */
package com.melvodor.libnakamap.activity.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvodor.libnakamap.activity.chat.ChatActivity;
import com.melvodor.libnakamap.components.GroupWrapper;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.components.SearchBox;
import com.melvodor.nakamap.sdk.CategoryItemValue;
import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.TopicValue;
import com.melvodor.nakamap.sdk.TypedItem;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {
    @Rule
    public final SdkSession.Rule sdk = new SdkSession.Rule("u1");

    /**
     * Builds and fully sets up the activity; a null id leaves out the categoryId extra, which the
     * tests show opening the root category titled Community.
     */
    static CommunityActivity start(String categoryId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class);
        if (categoryId != null) {
            intent.putExtra("categoryId", categoryId);
        }
        return Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
    }

    /**
     * currentCategory can be null before a load has finished, so it is checked before its title is
     * compared.
     */
    static void awaitTitle(CommunityActivity a, String title) throws Exception {
        SdkSession.await(() -> a.currentCategory != null && title.equals(a.currentCategory.getTitle()));
    }

    /**
     * Looks the fragment up on every call, since the fragment under that tag changes as categories
     * are opened and popped, and a held ListView would go stale.
     */
    static ListView list(CommunityActivity a) {
        return (ListView) a.getSupportFragmentManager().findFragmentByTag("community:category").getView();
    }

    /** The position of the row whose item has this name (-1 when none; the topics row has none, ""). */
    static int row(ListView list, String name) {
        // Rows that are not TypedItem are skipped; the first matching name wins, so with duplicate
        // names only the lowest position is returned.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof TypedItem && name.equals(((CategoryItemValue) ((TypedItem<?, ?>) o).value).getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Idles the main looper after the back press so that fragment pops and posted work finish
     * before the caller asserts.
     */
    static void back(CommunityActivity a) {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rootCategoryListsSubcategoryThatOpensAndGroupJoinsIntoItsChat() throws Exception {
        CommunityActivity a = start(null);
        awaitTitle(a, "Community");
        ListView root = list(a);
        list(a).performItemClick(null, row(root, "Crews"), 0);
        awaitTitle(a, "Crews");
        // the first page holds two groups; the list fits the screen, so the scroll listener loads the rest
        SdkSession.await(() -> row(list(a), "Treasure Maps") > 0);
        // a listed group without its stream host is refreshed from its detail
        SdkSession.await(() -> !((GroupDetailValue) ((TypedItem<?, ?>) list(a).getItemAtPosition(row(list(a), "Pirates of the East"))).value).needsRefresh());
        // a second group of the page shows its own member count, as listed
        assertEquals(2, ((GroupDetailValue) ((TypedItem<?, ?>) list(a).getItemAtPosition(row(list(a), "Navy Hunters"))).value).getTotalUsers());

        // Back returns to the root category, whose list again shows Ports.
        back(a);
        assertEquals("Community", a.currentCategory.getTitle());
        assertTrue(row(list(a), "Ports") > 0);

        // Pending fragment transactions are flushed so that list(a) finds the root fragment's view
        // before Crews is clicked again.
        a.getSupportFragmentManager().executePendingTransactions();
        list(a).performItemClick(null, row(list(a), "Crews"), 0);
        SdkSession.await(() -> row(list(a), "Treasure Maps") > 0);
        list(a).performItemClick(null, row(list(a), "Treasure Maps"), 0);
        // Tapping a group u1 has not joined first joins it on the server, and only then starts its
        // chat, so the start is awaited; u1 becomes g4's only member.
        SdkSession.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g4", chat.getStringExtra("gid"));
        assertEquals("[\"u1\"]", sdk.server.find("groups", "uid", "g4").getJSONArray("members").toString());
    }

    @Test
    public void backPopsTheStackThenFinishesAtItsBottomEvenWithAParent() throws Exception {
        // Opening c2 directly seeds the stack with Ports alone, so the first back returns there
        // from Taverns and the second finishes the activity instead of showing a parent category.
        CommunityActivity a = start("c2");
        awaitTitle(a, "Ports");
        list(a).performItemClick(null, row(list(a), "Taverns"), 0);
        awaitTitle(a, "Taverns");
        back(a);
        assertEquals("Ports", a.currentCategory.getTitle());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedLoadStepsBackOrFinishes() throws Exception {
        CommunityActivity a = start(null);
        awaitTitle(a, "Community");
        list(a).performItemClick(null, row(list(a), "Ports"), 0);
        awaitTitle(a, "Ports");
        // Changing c3's id on the server makes the next load of that category, Taverns, fail,
        // while Ports is already loaded.
        sdk.server.find("public_categories", "id", "c3").put("id", "gone");
        list(a).performItemClick(null, row(list(a), "Taverns"), 0);
        // A failed load inside the stack steps back, so the entry count settles at two rather than
        // growing for Taverns.
        SdkSession.await(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 2);

        // When the first and only load fails, here for an id the server lacks, the activity
        // finishes instead.
        CommunityActivity b = start("nowhere");
        SdkSession.await(b::isFinishing);
    }

    @Test
    public void topicOpensItsGroupsAndBackReturns() throws Exception {
        CommunityActivity a = start(null);
        awaitTitle(a, "Community");
        ListView root = list(a);
        // the topics row shows one of the two topic types at random: a topic row or a GroupWrapper
        ViewGroup topics = (ViewGroup) root.getAdapter().getView(row(root, ""), null, root);
        View first = topics.getChildAt(0);
        (first instanceof GroupWrapper ? ((GroupWrapper) first).getBase() : first).performClick();
        boolean wrapper = first instanceof GroupWrapper;
        // Each topic kind opens its own category: a wrapper opens New crews, listing Treasure
        // Maps, and a topic row opens Featured crew, listing Pirates of the East.
        assertEquals(wrapper ? "New crews" : "Featured crew", a.currentCategory.getTitle());
        // The title is set at once, but the list only fills after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(list(a), wrapper ? "Treasure Maps" : "Pirates of the East") >= 0);
        back(a);
        assertEquals("Community", a.currentCategory.getTitle());
        assertTrue(row(list(a), "Crews") > 0);
    }

    @Test
    public void searchBoxOpensSearchForTheCategoryAndDataUriGoesToUriHandler() throws Exception {
        CommunityActivity a = start("c2");
        awaitTitle(a, "Ports");
        ((SearchBox) a.findViewById(ResourceLookup.getId("id", "lobi_search_box"))).getEditText().performClick();
        // The click on the search box's text field starts SearchCommunityActivity, with the
        // current category id passed as gid.
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchCommunityActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("c2", search.getStringExtra("gid"));

        // The activity is only created. The data URI goes to the URI handler, which starts the
        // chat for g1, and the activity finishes at once.
        Intent uri = new Intent(Intent.ACTION_VIEW, Uri.parse("nakamap://chat?gid=g1"), RuntimeEnvironment.getApplication(), CommunityActivity.class);
        CommunityActivity b = Robolectric.buildActivity(CommunityActivity.class, uri).create().get();
        assertTrue(b.isFinishing());
        assertEquals("g1", shadowOf(b).getNextStartedActivity().getStringExtra("gid"));
    }

    /**
     * Builds a topic from nothing but its type and title fields.
     */
    static TopicValue topic(String type, String title) throws Exception {
        return new TopicValue(new JSONObject().put("type", type).put("title", title));
    }

    @Test
    public void topicFilterKeepsOneTypeInOrderAndFallsBackToTheOther() throws Exception {
        TopicValue a = topic("group", "a"), b = topic("groups", "b"), c = topic("group", "c"), d = topic("other", "d");
        // The kept type is chosen at random, so the filter runs twenty times. Each run must return
        // either both group topics in input order or the single groups topic, and the other type
        // is never kept.
        for (int i = 0; i < 20; i++) {
            List<TopicValue> hits = CommunityActivity.getFilteredTopics(Arrays.asList(a, b, c, d));
            assertTrue(hits.equals(Arrays.asList(a, c)) || hits.equals(Arrays.asList(b)));
        }
        // When only one of the two types is present, that type is returned; with neither, the
        // result is an empty list.
        assertEquals(Arrays.asList(b), CommunityActivity.getFilteredTopics(Arrays.asList(d, b)));
        assertEquals(new ArrayList<TopicValue>(), CommunityActivity.getFilteredTopics(Arrays.asList(d)));
    }
}
