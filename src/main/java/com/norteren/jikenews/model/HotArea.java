package com.norteren.jikenews.model;

/**
 * Plain data holder for a city or area entry.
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
