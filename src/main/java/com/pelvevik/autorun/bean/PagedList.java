/*
 * Serializable page metadata whose total arrives as text.
 */
package com.pelvevik.autorun.bean;

import java.io.Serializable;

public class PagedList implements Serializable {
	private static final long serialVersionUID = 7615582259525281021L;

	public String key;

	public String title, total, status, sortOrder;

	public int pageIndex, pageSize;

	public String getPageCount() {
		if (pageSize > 0) {
			int t = 0;
			try {
				t = Integer.parseInt(total);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Rounds up: total "25" with pageSize 10 gives 2 + 1 = "3"; an unparsable total counts
			// as 0.
			return String.valueOf(t / pageSize + (((t % pageSize) > 0) ? 1 : 0));
		}
		return "" + 0;
	}

}
