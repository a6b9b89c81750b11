/*
 * Extends a privilege with an expiry time: parse runs the inherited fill for the four shared keys,
 * then reads extime, and returns null for null input or if either step throws.
 */
package com.pelvevik.autorun.bean;

import com.pelvevik.autorun.tools.JsonUtils;

import org.json.JSONObject;

/**
 * 已开通的会员服务：特权的字段，加上到期时间 extime（秒）
 */
public class ServiceItem extends PrivilegeItem {

    public long expireTime;

    public static ServiceItem parse(JSONObject json) {
        ServiceItem item = null;
        if (json != null) {
            try {
                ServiceItem parsed = new ServiceItem();
                parsed.fill(json);
                parsed.expireTime = JsonUtils.getLong("extime", json);
                item = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return item;
    }
}
