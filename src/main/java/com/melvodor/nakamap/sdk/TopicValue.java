/*
 * Builds a topic from one server JSON object: its type, title and description strings, its icon
 * strings, and its groups, each made by GroupDetailValue's constructor through ApiResponse.list.
 */
package com.melvodor.nakamap.sdk;

import com.melvodor.libnakamap.value.GroupDetailValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A topic of a category: its groups shown as one row ("group") or as a set of icons ("groups"). */
public class TopicValue implements Serializable {
    public final String type;
    public final String title;
    public final String description;
    public final List<String> icons = new ArrayList<String>();
    public final List<GroupDetailValue> groups;

    public TopicValue(JSONObject json) throws JSONException {
        // The null fallback leaves type null when the key is absent, while title and description
        // fall back to an empty string.
        type = json.optString("type", null);
        title = json.optString("title");
        description = json.optString("description");
        JSONArray array = json.optJSONArray("icons");
        // The null check sits in the loop condition, so a missing "icons" array just leaves the
        // list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            icons.add(array.getString(i));
        }
        groups = ApiResponse.list(json, "groups", GroupDetailValue::new);
    }
}
