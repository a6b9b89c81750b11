/*
 * Builds a banner from a JSON object, mapping short server keys such as "skey", "des" and "bimg"
 * onto readable fields.
 */
package com.pelvevik.autorun.bean;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class Banner {
	public String id, name, key, description, bannerImage;

	/**
	 * Returns null for null input or if any read throws, since the result is assigned only after
	 * all five reads succeed.
	 */
	public static Banner parse(JSONObject json) {
		Banner banner = null;
		if (json != null) {
			try {
				Banner parsed = new Banner();
				parsed.id = JsonUtils.getString("id", json);
				parsed.name = JsonUtils.getString("name", json);
				parsed.key = JsonUtils.getString("skey", json);
				parsed.description = JsonUtils.getString("des", json);
				parsed.bannerImage = JsonUtils.getString("bimg", json);
				banner = parsed;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return banner;
	}

	public String getBannerImage() {
		return bannerImage;
	}
}
