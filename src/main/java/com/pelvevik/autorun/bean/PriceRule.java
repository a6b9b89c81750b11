/*
 * Parses price rules from JSON, keeping bounds and thresholds as strings that are parsed to float
 * only when rules are sorted by cmin then cmax or matched against a value by cval.
 */
package com.pelvevik.autorun.bean;

import java.io.Serializable;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import com.pelvevik.autorun.tools.JsonUtils;

public class PriceRule implements Serializable {
	private static final long serialVersionUID = 4579385539880653281L;

	/**
	 * Stores the flag as enabled; parse always passes true.
	 */
	public PriceRule(boolean changed) {
		this.enabled = changed;
	}

	public static PriceRule parse(String key, JSONObject json) {
		return parseWithFlag(key, json, true);
	}

	/**
	 * Keeps the last rule whose cval is at or below v, so list order matters: cvals "0", "10", "5"
	 * with v = 12 give the "5" rule. Returns null for a null or empty list or when no cval is
	 * reached.
	 */
	public static PriceRule findMatch(List<PriceRule> ruleList, float v) {
		PriceRule m = null;
		if (ruleList != null && ruleList.size() > 0) {
			for (int i = 0; i < ruleList.size(); i++) {
				PriceRule r = ruleList.get(i);
				if (v >= Float.parseFloat(r.cval)) {
					m = r;
				}
			}
		}
		return m;
	}

	public static void sortRules(List<PriceRule> rules) {
		if (rules != null) {
			Collections.sort(rules, new RuleComparator());
		}
	}

	/**
	 * Returns null for null input or if any read throws, since the rule is assigned only after all
	 * fields are read.
	 */
	public static PriceRule parseWithFlag(String key, JSONObject json, boolean changed) {
		PriceRule rule = null;
		if (json != null) {
			try {
				PriceRule parsed = new PriceRule(changed);
				parsed.rid = JsonUtils.getString("rid", json);
				parsed.gid = JsonUtils.getString("gid", json);

				parsed.name = JsonUtils.getString("name", json);
				parsed.endTime = JsonUtils.getLong("etime", json);

				parsed.content = JsonUtils.getString("content", json);
				parsed.cmin = JsonUtils.getString("cmin", json);
				parsed.cmax = JsonUtils.getString("cmax", json);

				parsed.con = JsonUtils.getString("con", json);
				parsed.cval = JsonUtils.getString("cval", json);
				rule = parsed;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return rule;
	}

	public String cmin, cmax, con, cval, content, name, gid, rid;

	public long endTime;

	public boolean enabled;

	/**
	 * Compares cmin and cmax as strings, so "1" and "1.0" count as different.
	 */
	public boolean isChanged() {
		return !cmin.equals(cmax);
	}

	static class RuleComparator implements Comparator<PriceRule> {
		private Collator nCollator = Collator.getInstance();

		@Override
		public int compare(PriceRule arg0, PriceRule arg1) {
			float f1 = Float.parseFloat(arg0.cmin), f2 = Float.parseFloat(arg1.cmin);
			if (f1 > f2) {
				return 1;
			}
			if (f1 < f2) {
				return -1;
			}
			f1 = Float.parseFloat(arg0.cmax);
			f2 = Float.parseFloat(arg1.cmax);
			if (f1 > f2) {
				return 1;
			}
			if (f1 < f2) {
				return -1;
			}
			return 0;
		}
	}
}
