/*
 * Holds one news article. Its strings default to empty, but images stays null until something
 * assigns it.
 */
package com.norteren.jikenews.model;

/**
 * news content
 */
public class NewsContent {

	public String author 		= "";
	public String docId 		= "";
	public String id 			= "";
	public String url 			= "";
	public String title 		= "";
	public String content 		= "";
	public String jkUrl 		= "";
	public String publishTime 	= "";
	public String site 			= "";
	public String summery 		= "";
	public String[] images;
}
