/*
 * Drives the chat screen end to end under Robolectric for user u1, using the server held by the
 * SdkSession rule. A bundle with path /chat goes through UriHandler on a bare host activity, and
 * ChatActivity is built from the intent that call started. The test waits for the two seeded
 * messages and checks the group title and the prefilled compose text. It then taps send and
 * expects a third list row, an emptied compose box and a third chat stored on the server for g1.
 */
package com.melvodor.libnakamap.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.nakamap.sdk.ResourceLookup;
import com.melvodor.nakamap.sdk.UriHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.SdkSession;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    @Rule
    public final SdkSession.Rule sdk = new SdkSession.Rule("u1");
    /**
     * The host is a plain activity, used only as the context whose started intents are read back.
     */
    Activity host;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void chatPathShowsMessagesAndSendsPrefilledMessage() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("path", "/chat");
        bundle.putString("gid", "g1");
        bundle.putString("type", "Public");
        bundle.putString("message", "Treasure at dawn");
        assertTrue(UriHandler.handle(host, bundle));
        Intent intent = shadowOf(host).getNextStartedActivity();
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        final ListView list = (ListView) chat.findViewById(ResourceLookup.getId("id", "lobi_chat_list"));
        // Messages load asynchronously, so the test polls until both seeded rows are listed before
        // it reads the title or any row.
        SdkSession.await(() -> list.getCount() == 2);
        assertEquals("Pirates of the East", ((TextView) chat.title.getChildAt(1)).getText().toString());
        assertEquals("Mate Rin: Ahoy, captain!", list.getItemAtPosition(0));

        EditText compose = (EditText) chat.findViewById(ResourceLookup.getId("id", "lobi_chat_compose"));
        assertEquals("Treasure at dawn", compose.getText().toString());
        chat.findViewById(ResourceLookup.getId("id", "lobi_chat_send")).performClick();
        // Sending is asynchronous as well, and the third row only appears once the send has
        // completed.
        SdkSession.await(() -> list.getCount() == 3);
        assertEquals("Captain Kaito: Treasure at dawn", list.getItemAtPosition(2));
        assertEquals("", compose.getText().toString());
        // Checks that the stored group gained the message, not only the local list.
        assertEquals(3, sdk.server.find("groups", "uid", "g1").getJSONArray("chats").length());
    }
}
