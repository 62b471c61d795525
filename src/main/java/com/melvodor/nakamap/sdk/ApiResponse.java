/*
 * Turns the server's JSON answers into response objects whose constructors read the answer's keys;
 * Api passes these constructors in as Parser references. The list helper unpacks a JSON array into
 * parsed items, and nested shapes such as recommendation sections or group and level pairs are
 * built by lambdas handed to it. Keys read with opt* fall back to empty strings, false or an empty
 * list, while keys read with get* throw JSONException, which Api.request delivers to the
 * callback's onError(Throwable).
 */
package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.libnakamap.value.UserValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The types the server's answers are parsed into (each built from the answer's JSON). */
public class ApiResponse {

    /** The items of the array json[key], each parsed; empty when the key is missing. */
    public static <T> List<T> list(JSONObject json, String key, Api.Parser<T> parser) throws JSONException {
        List<T> items = new ArrayList<T>();
        JSONArray array = json.optJSONArray(key);
        // A missing or non-array key leaves array null, so the loop ends at once and an empty list
        // is returned; an element that is not an object makes getJSONObject throw.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(parser.parse(array.getJSONObject(i)));
        }
        return items;
    }

    /** An answer that only tells whether the call succeeded. */
    public static class Result {
        public final boolean success;

        public Result(JSONObject json) {
            // A missing "success" reads as false.
            success = json.optBoolean("success");
        }
    }

    /** A chat message and its author. */
    public static class Chat {
        public final String message;
        public final UserValue user;

        public Chat(JSONObject json) {
            message = json.optString("message");
            JSONObject author = json.optJSONObject("user");
            // A chat without "user" still gets a UserValue, backed by an empty object, so its
            // getters give empty strings and isDefault is true.
            user = new UserValue(author != null ? author : new JSONObject());
        }
    }

    public static class GroupChatsResponse {
        public final String name;
        public final List<Chat> chats;

        public GroupChatsResponse(JSONObject json) throws JSONException {
            // "group" is required and its absence fails the parse, while a missing "chats" only
            // gives an empty list.
            name = json.getJSONObject("group").optString("name");
            chats = list(json, "chats", Chat::new);
        }
    }

    public static class PostChatResponse {
        public final Chat chat;

        public PostChatResponse(JSONObject json) throws JSONException {
            chat = new Chat(json.getJSONObject("chat"));
        }
    }

    public static class PublicCategoryResponse {
        public final PublicCategoryValue category;

        public PublicCategoryResponse(JSONObject json) throws JSONException {
            category = new PublicCategoryValue(json.getJSONObject("category"));
        }
    }

    public static class PublicGroupResponse {
        public final GroupDetailValue group;

        public PublicGroupResponse(JSONObject json) throws JSONException {
            group = new GroupDetailValue(json.getJSONObject("group"));
        }
    }

    public static class JoinPublicGroupResponse {
        public final GroupValue group;

        public JoinPublicGroupResponse(JSONObject json) throws JSONException {
            group = new GroupValue(json.getJSONObject("group"));
        }
    }

    public static class SearchPublicGroupsResponse {
        public final List<GroupDetailValue> groups;

        public SearchPublicGroupsResponse(JSONObject json) throws JSONException {
            groups = list(json, "groups", GroupDetailValue::new);
        }
    }

    /** The user's contacts, and recommended users in labelled sections (each user with a line about it). */
    public static class MeContactsResult {
        public final List<UserContactValue> contacts;
        /**
         * Each section pairs a label with its users, each user paired with its "detail" line; for
         * example {"label":"L","users":[{"user":{…},"detail":"d"}]} gives one section "L" holding
         * one pair (user, "d").
         */
        public final List<Pair<String, List<Pair<UserValue, String>>>> recommends = new ArrayList<Pair<String, List<Pair<UserValue, String>>>>();

        public MeContactsResult(JSONObject json) throws JSONException {
            contacts = list(json, "contacts", UserContactValue::new);
            // s -> s keeps each section object as it is, so list only unpacks the array; "label"
            // and each entry's "user" are required and throw when missing, while "detail" falls
            // back to an empty string.
            for (JSONObject section : list(json, "recommends", s -> s)) {
                recommends.add(new Pair<String, List<Pair<UserValue, String>>>(section.getString("label"),
                        list(section, "users", u -> new Pair<UserValue, String>(new UserValue(u.getJSONObject("user")), u.optString("detail")))));
            }
        }
    }

    public static class RemoveContactsResult extends Result {
        public RemoveContactsResult(JSONObject json) {
            // Reads "success" the same way as Result, false when missing.
            super(json);
        }
    }
    /**
     * A page of a user's public groups: each group with its visibility level ("0" private, "1"
     * friends, "2" public; null when not the owner's), and the next cursor ("0" at the end).
     */
    public static class UserPublicGroups {
        public final List<Pair<GroupDetailValue, String>> groups;
        public final String nextCursor;

        public UserPublicGroups(JSONObject json) throws JSONException {
            groups = list(json, "groups", g -> new Pair<GroupDetailValue, String>(
                    new GroupDetailValue(g.getJSONObject("group")), g.has("level") ? g.getString("level") : null));
            // "next_cursor" is required, so a page without it fails as a whole.
            nextCursor = json.getString("next_cursor");
        }
    }

    /**
     * Same shape as UserPublicGroups; the separate type gives the own-groups call its own callback
     * type.
     */
    public static class OwnPublicGroups extends UserPublicGroups {
        public OwnPublicGroups(JSONObject json) throws JSONException {
            super(json);
        }
    }

    public static class SearchUsersResult {
        public final List<UserValue> users;

        public SearchUsersResult(JSONObject json) throws JSONException {
            users = list(json, "users", UserValue::new);
        }
    }
}
