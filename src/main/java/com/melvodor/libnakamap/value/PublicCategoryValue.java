/*
 * Holds one page of a public category parsed from JSON: its own fields, the cursor of its next
 * page, and items that are either group details or plain category items, each tagged with its type
 * string. It is Parcelable so it can travel in an intent or bundle. Seven strings are written in a
 * fixed order and read back in the same order, followed by the item list as a Serializable.
 */
package com.melvodor.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvodor.nakamap.sdk.CategoryItemValue;
import com.melvodor.nakamap.sdk.TypedItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A public category: its place in the tree (type, parent), its items and the cursor of its next page. */
public class PublicCategoryValue implements Parcelable {
    private final String id;
    private final String title;
    private final String description;
    private final String type;
    private final String parent;
    private final String icon;
    /**
     * The cursor of the next page; "" when the JSON lacks the key.
     */
    private final String next;
    private final List<TypedItem<String, CategoryItemValue>> items;

    @SuppressWarnings("unchecked")
    public PublicCategoryValue(String id, String title, String description, String type, String parent,
            String icon, String next, List<? extends TypedItem> items) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.type = type;
        this.parent = parent;
        this.icon = icon;
        this.next = next;
        // The list is kept as given, not copied, and the JSON constructor fills it through this
        // field after this call.
        this.items = (List<TypedItem<String, CategoryItemValue>>) items;
    }

    public PublicCategoryValue(JSONObject json) throws JSONException {
        // Each string defaults to "" when absent, and the empty mutable list passed here is filled
        // below.
        this(json.optString("id"), json.optString("title"), json.optString("description"), json.optString("type"),
                json.optString("parent"), json.optString("icon"), json.optString("next"),
                new ArrayList<TypedItem<String, CategoryItemValue>>());
        JSONArray array = json.optJSONArray("items");
        // A missing "items" array leaves the list empty instead of throwing; an entry that is not
        // an object makes getJSONObject throw JSONException to the caller.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String type = item.optString("type");
            // Only type "group" gets the fuller GroupDetailValue; any other type, a missing ""
            // included, is parsed as a plain CategoryItemValue. The type is stored with each item
            // so readers can tell the two apart.
            items.add(new TypedItem<String, CategoryItemValue>(type,
                    "group".equals(type) ? new GroupDetailValue(item) : new CategoryItemValue(item)));
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getParent() {
        return parent;
    }

    public String getNext() {
        return next;
    }

    public List<TypedItem<String, CategoryItemValue>> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, title, description, type, parent, icon, next; the parcel holds no names, so
        // createFromParcel must read in exactly this order.
        for (String s : new String[] { id, title, description, type, parent, icon, next }) {
            dest.writeString(s);
        }
        // Copied into an ArrayList so a serializable list type is written whatever list was passed
        // in, and the items are serialized along with it.
        dest.writeSerializable(new ArrayList<TypedItem<String, CategoryItemValue>>(items));
    }

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<PublicCategoryValue> CREATOR = new Parcelable.Creator<PublicCategoryValue>() {
        @Override
        public PublicCategoryValue createFromParcel(Parcel in) {
            // The seven readString calls run left to right in argument order, which matches the
            // order writeToParcel wrote.
            return new PublicCategoryValue(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(),
                    (List<TypedItem>) in.readSerializable());
        }

        @Override
        public PublicCategoryValue[] newArray(int size) {
            // Used by the platform for arrays of this type, and every slot starts null.
            return new PublicCategoryValue[size];
        }
    };
}
