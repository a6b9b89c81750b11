/*
 * Holds one score change record read from JSON into a description, a signed score and a time in
 * seconds.
 */
package com.pelvevik.autorun.bean;

import com.pelvevik.autorun.tools.JsonUtils;

import org.json.JSONObject;

/**
 * 积分变动记录
 * fields: des, score (signed change), ctime (seconds)
 */
public class ScoreChangeInfo {

    public String description;
    public int score;
    public long time;

    /**
     * Builds the record in a local object and keeps it only after all three reads succeed, so a
     * failure yields null rather than a half-filled record; ctime is read through
     * JsonUtils.getLong without a fallback argument, while des and score fall back to "" and 0.
     */
    public static ScoreChangeInfo parseScoreChange(String tag, JSONObject json) {
        ScoreChangeInfo info = null;
        if (json != null) {
            try {
                ScoreChangeInfo parsed = new ScoreChangeInfo();
                parsed.description = JsonUtils.getStringOrDefault("des", json, "");
                parsed.score = JsonUtils.getInt("score", json, 0);
                parsed.time = JsonUtils.getLong("ctime", json);
                info = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }
}
