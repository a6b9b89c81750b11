/*
 * Holds one product parsed from JSON, with prices read as doubles and narrowed to float, and two
 * flag-plus-value pairs whose accessors report the tag text or gval only when the flag is "1".
 */
package com.pelvevik.autorun.bean;

import android.text.TextUtils;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

/**
 * 产品/商品
 * 
 */
public class Product {
	public String id, name, description, tag, tagText;

	public float price, cutPrice;

	private String gvalFlag, gvalValue;

	public boolean selected = false;

	/**
	 * Returns null for null input or if any read throws; tag is read with default "0" and tag_text
	 * with default empty text.
	 */
	public static Product parse(String key, JSONObject json) {
		Product p = null;
		if (json != null) {
			try {
				Product parsed = new Product();
				parsed.id = JsonUtils.getString("id", json);
				parsed.name = JsonUtils.getString("name", json);
				parsed.price = (float) JsonUtils.getDouble("price", json);
				parsed.description = JsonUtils.getString("des", json);
				parsed.tag = JsonUtils.getStringOrDefault("tag", json, "0");
				parsed.tagText = JsonUtils.getStringOrDefault("tag_text", json, "");
				parsed.cutPrice = (float) JsonUtils.getDouble("cut_price", json);
				parsed.gvalFlag = JsonUtils.getString("is_gval", json);
				parsed.gvalValue = JsonUtils.getString("gval", json);
				p = parsed;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return p;
	}

	public float getPrice() {
		return price;
	}

	/**
	 * Returns gval only when it is non-empty and is_gval was "1"; otherwise returns an empty
	 * string.
	 */
	public String getGvalIfEnabled() {
		return !TextUtils.isEmpty(gvalValue) && "1".equals(gvalFlag) ? gvalValue : "";
	}

	public float getCutPrice() {
		return cutPrice;
	}

	public boolean isTagged() {
		return "1".equals(tag) && !TextUtils.isEmpty(tagText);
	}
}
