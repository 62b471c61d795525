/*
 * Shows one group's chat: onCreate reads the group uid and an optional draft from the intent,
 * wires the back and send buttons, and requests the group's chats. ChatsCallback sets the title
 * and replaces the list with the answer. SendClickListener posts the trimmed compose text, and
 * PostCallback clears the box and appends the sent chat. Both answers are passed to the UI thread
 * before any view changes, and every request carries the current user's token and the group uid
 * built by params(). The lifecycle helper is registered at the end of onCreate and unregistered on
 * finish and on destroy.
 */
package com.melvodor.libnakamap.activity.chat;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.melvodor.libnakamap.components.ActionBar;
import com.melvodor.nakamap.sdk.AccountDatastore;
import com.melvodor.nakamap.sdk.ActivityLifecycleHelper;
import com.melvodor.nakamap.sdk.Api;
import com.melvodor.nakamap.sdk.ApiResponse;
import com.melvodor.nakamap.sdk.ResourceLookup;

import java.util.HashMap;
import java.util.Map;

/**
 * A group's chat (the path "/chat"): its name and messages from the server, and a compose box
 * that sends a message. Extras: "gid", the group's uid; "message", an optional prefilled text.
 */
public class ChatActivity extends Activity {

    /**
     * Bound to this activity from construction; register and unregister bracket its use.
     */
    private final ActivityLifecycleHelper lifecycle = new ActivityLifecycleHelper(this);
    /**
     * The group's uid from the "gid" extra; if the extra is absent this is null and goes as such
     * into every request.
     */
    String gid;
    ActionBar.BackableContent title;
    ArrayAdapter<String> adapter;
    EditText compose;

    @Override
    public void finish() {
        super.finish();
        lifecycle.unregister();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gid = getIntent().getStringExtra("gid");
        setContentView(ResourceLookup.getId("layout", "lobi_chat_activity"));

        // The bar's content is cast to BackableContent, so the layout's action bar must either
        // have no first child, letting setup supply a BackableContent, or have a BackableContent
        // as its first child.
        title = (ActionBar.BackableContent) ((ActionBar) findViewById(ResourceLookup.getId("id", "lobi_action_bar"))).getContent();
        title.setOnBackButtonClickListener(new BackClickListener(this));

        // Each row is one "name: message" string built by addChat.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(ResourceLookup.getId("id", "lobi_chat_list"))).setAdapter(adapter);

        compose = (EditText) findViewById(ResourceLookup.getId("id", "lobi_chat_compose"));
        // An absent extra leaves the compose box as the layout made it.
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            compose.setText(message);
        }
        findViewById(ResourceLookup.getId("id", "lobi_chat_send")).setOnClickListener(new SendClickListener(this));

        // The first load; its answer clears the adapter, so rows added before it arrives are
        // dropped.
        Api.getGroupChats(params(), new ChatsCallback(this));
        lifecycle.register();
    }

    @Override
    protected void onDestroy() {
        lifecycle.unregister();
        super.onDestroy();
    }

    /**
     * A fresh map on each call, so the send listener can add "message" without it reaching later
     * requests; {token, uid} becomes {token, uid, message} for that one post only.
     */
    Map<String, String> params() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        params.put("uid", gid);
        return params;
    }

    /**
     * A chat by "Aki" saying "hi" becomes the row "Aki: hi".
     */
    void addChat(ApiResponse.Chat chat) {
        adapter.add(chat.user.getName() + ": " + chat.message);
    }

    static final class ChatsCallback extends Api.DefaultApiCallback<ApiResponse.GroupChatsResponse> {
        private final ChatActivity activity;

        ChatsCallback(ChatActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void onResponse(final ApiResponse.GroupChatsResponse response) {
            // The title and adapter are changed only inside this Runnable on the UI thread, not on
            // the thread that delivered the answer.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.title.setText(response.name);
                    // Clearing first makes the list mirror this answer instead of adding to rows
                    // from an earlier load.
                    activity.adapter.clear();
                    for (ApiResponse.Chat chat : response.chats) {
                        activity.addChat(chat);
                    }
                }
            });
        }
    }

    static final class PostCallback extends Api.DefaultApiCallback<ApiResponse.PostChatResponse> {
        private final ChatActivity activity;

        PostCallback(ChatActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void onResponse(final ApiResponse.PostChatResponse response) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The box is emptied when the answer arrives, not at click time, so the typed
                    // text stays until the server responds.
                    activity.compose.setText("");
                    activity.addChat(response.chat);
                }
            });
        }
    }

    static final class SendClickListener implements View.OnClickListener {
        private final ChatActivity activity;

        SendClickListener(ChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Trimming makes a message of only spaces count as empty, so it is not sent; "  hi "
            // is sent as "hi".
            String message = activity.compose.getText().toString().trim();
            if (!TextUtils.isEmpty(message)) {
                Map<String, String> params = activity.params();
                params.put("message", message);
                Api.postGroupChat(params, new PostCallback(activity));
            }
        }
    }

    static final class BackClickListener implements View.OnClickListener {
        /**
         * Takes any Activity, so this listener can close other screens too.
         */
        private final Activity activity;

        BackClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }
}
