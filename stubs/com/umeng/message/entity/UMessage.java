/*
 * Stand-in for the U-Push SDK's UMessage: a push message as the service sends it; getRaw gives its
 * JSON.
 */
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    public final String display_type;
    public final String title;
    public final String text;
    public final String after_open;
    public final String activity;
    private final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        JSONObject body = raw.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        display_type = raw.optString("display_type");
        title = body.optString("title");
        text = body.optString("text");
        after_open = body.optString("after_open");
        activity = body.optString("activity");
    }

    public JSONObject getRaw() {
        return raw;
    }
}
