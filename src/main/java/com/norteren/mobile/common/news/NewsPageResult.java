/*
 * One page of news results, with paging counters and the items; maxId starts at -1 until a value
 * is assigned.
 */
package com.norteren.mobile.common.news;

import java.io.Serializable;

public class NewsPageResult implements Serializable {
	private static final long serialVersionUID = 8217064212518322592L;

	public long recordCount;
	public int pages;
	public int pageNo;
	public int pageSize;
	public long maxId = -1;
	public News[] result;
}
