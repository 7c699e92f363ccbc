package com.umeng.message.entity;

import org.json.JSONObject;

/**
 * Stand-in for the push service's message: its JSON as sent, with the title and text the
 * notification shows and its display type ("notification" or "custom").
 */
public class UMessage {
    public String title;
    public String text;
    public String display_type;
    private final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw;
        JSONObject body = raw.optJSONObject("body");
        title = body == null ? "" : body.optString("title");
        text = body == null ? "" : body.optString("text");
        display_type = raw.optString("display_type", "notification");
    }

    public JSONObject getRaw() {
        return raw;
    }
}
