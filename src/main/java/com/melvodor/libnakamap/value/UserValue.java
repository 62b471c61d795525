package com.melvodor.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** A user as the server sends it (uid, token, name, icon, description). */
public class UserValue implements Parcelable {

    private final JSONObject json;

    public UserValue(JSONObject json) {
        this.json = json;
    }

    public static UserValue fromJson(String json) {
        try {
            return new UserValue(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject toJson() {
        return json;
    }

    public String getUid() {
        return json.optString("uid");
    }

    /** Empty for users other than the signed-in one. */
    public String getToken() {
        return json.optString("token");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getIcon() {
        return json.optString("icon");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /** A user that no account is bound to (as signup makes it). */
    public boolean isDefault() {
        return json.optJSONObject("account") == null;
    }

    /** The account bound to this user (uid, name); null for a default user. */
    public UserValue getAccount() {
        JSONObject account = json.optJSONObject("account");
        return account == null ? null : new UserValue(account);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }

    public static final Parcelable.Creator<UserValue> CREATOR = new Parcelable.Creator<UserValue>() {
        @Override
        public UserValue createFromParcel(Parcel source) {
            return fromJson(source.readString());
        }

        @Override
        public UserValue[] newArray(int size) {
            return new UserValue[size];
        }
    };
}
