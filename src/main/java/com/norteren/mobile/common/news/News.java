/*
 * Plain public-field record for one news item, holding its text, links, publish time, author and
 * attached images.
 */
package com.norteren.mobile.common.news;

public class News {
	public String site;
	public String id;
	public String docId;
	public String title;
	public String summary;
	public String url;
	public String jkUrl;
	public String publishTime;
	public String author;
	public String content;
	public Image[] images;
}
