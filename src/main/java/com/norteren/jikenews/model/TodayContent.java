/*
 * Holds one today entry, and all its fields default to empty strings.
 */
package com.norteren.jikenews.model;

/**
 * today content
 */
public class TodayContent {

	public String docId 		= "";
	public String title 		= "";
	public String content	 	= "";
	public String score	 		= "";
}
