/*
 * Describes one plugin built from a JSON object; "dev_type" maps to devType, and parsing does not
 * set enabled, so it stays false.
 */
package com.pelvevik.autorun.bean;

import com.pelvevik.autorun.tools.JsonUtils;

import org.json.JSONObject;

public class PluginInfo {

	public String id;

	public String name;

	public String type;

	public String intro;

	public String devType;

	public boolean enabled;

	public boolean isAvailable() {
		return true;
	}

	/**
	 * Returns null for null input or if any read throws, as the result is assigned only after
	 * every field is read.
	 */
	public static PluginInfo parse(JSONObject json) {
		PluginInfo pi = null;
		if (json != null) {
			try {
				PluginInfo parsed = new PluginInfo();
				parsed.id = JsonUtils.getString("id", json);
				parsed.name = JsonUtils.getString("name", json);
				parsed.intro = JsonUtils.getString("intro", json);
				parsed.type = JsonUtils.getString("type", json);
				parsed.devType = JsonUtils.getString("dev_type", json);
				pi = parsed;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return pi;
	}
}
