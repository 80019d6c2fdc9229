/*
 * Holds one page of today results with paging fields. Result is non-static, so creating one needs
 * a TodayList.
 */
package com.norteren.jikenews.model;

/**
 * today list
 */
public class TodayList {

	public int recordCount;
	public String nextPage;
	public int pageNo;
	public int pageSize;
	public Result[] results;
	public class Result{
		public String docId;
		public String score;
		public String title;
	}
}
