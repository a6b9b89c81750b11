/*
 * Posts an act name plus optional JSON data through HttpHelper under the type window_group or
 * window, and returns the raw response string.
 */
package com.pelvevik.autorun.nps;

import com.pelvevik.autorun.config.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NpsRequest {

	public static String postWindowGroup(String act, JSONObject json) {
		Map<String, String> args = new HashMap<>();
		args.put("act", act);
		// Without JSON, only act is sent.
		if (json != null) {
			args.put("data", json.toString());
		}
		return HttpHelper.postWithType("window_group", args);
	}

	public static String postWindow(String act, JSONObject json) {
		Map<String, String> args = new HashMap<>();
		args.put("act", act);
		args.put("data", json.toString());
		return HttpHelper.postWithType("window", args);
	}
}
