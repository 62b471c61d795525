/*
 * Holds one public category item's id, name and topics, built either from the given values or from
 * JSON. From JSON, a missing "id" or "name" becomes an empty string and a missing "topics" an
 * empty list.
 */
package com.melvodor.nakamap.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/** An item of a public category: a subcategory, a group, or the category's topics. */
public class CategoryItemValue implements Serializable {
    private final String id;
    private final String name;
    public final List<TopicValue> topics;

    public CategoryItemValue(String id, String name, List<TopicValue> topics) {
        this.id = id;
        this.name = name;
        this.topics = topics;
    }

    public CategoryItemValue(JSONObject json) throws JSONException {
        // A topic entry that is not an object makes the list helper throw, which fails the whole
        // item.
        this(json.optString("id"), json.optString("name"), ApiResponse.list(json, "topics", TopicValue::new));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
