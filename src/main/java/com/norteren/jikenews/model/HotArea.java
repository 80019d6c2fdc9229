package com.norteren.jikenews.model;

/**
 * Plain data holder for a city or area entry; the names are kept as they stand.
 */
public class HotArea {

	public String name;
	public String alilas;
	public String code;
	public String pcode;
	// latitude
	public int b;
	// longitude
	public int l;
	public int hot;
		
}
