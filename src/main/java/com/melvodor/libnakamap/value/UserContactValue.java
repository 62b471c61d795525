package com.melvodor.libnakamap.value;

import org.json.JSONObject;

/** A contact of the current user (equal by uid). */
public class UserContactValue extends UserValue {
    public UserContactValue(JSONObject json) {
        super(json);
    }
}
