// Stand-in for the Umeng push SDK message (com.umeng.message.entity.UMessage), which is not served by
// Maven Central. It wraps the raw JSON body of a push message.
package com.umeng.message.entity;

import org.json.JSONObject;

public class UMessage {

    private final JSONObject raw;

    public UMessage(JSONObject raw) {
        this.raw = raw == null ? new JSONObject() : raw;
    }

    public JSONObject getRaw() {
        return raw;
    }
}
