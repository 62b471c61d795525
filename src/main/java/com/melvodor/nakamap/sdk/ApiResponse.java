package com.melvodor.nakamap.sdk;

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
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(parser.parse(array.getJSONObject(i)));
        }
        return items;
    }

    /** An answer that only tells whether the call succeeded. */
    public static class Result {
        public final boolean success;

        public Result(JSONObject json) {
            success = json.optBoolean("success");
        }
    }
}
