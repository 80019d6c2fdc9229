/*
 * Holds a city's weather with its publish time and an array of Wea entries, which is null by
 * default. Wea is a non-static inner class, so serializing a Wea also serializes its enclosing
 * Weather.
 */
package com.norteren.jikenews.model;

import java.io.Serializable;

/**
 * news weather
 */
public class Weather implements Serializable{

	private static final long serialVersionUID = 7571138115015002540L;
	
	public String city 			= "";
	public String pub_time 		= "";
	public Wea[] weas 			= null;
	
	public class Wea implements Serializable {
		private static final long serialVersionUID = -643101614044592228L;
			
		public String date;
		public String date2;
		public String wind;
		public String wea;
		public String tem;
		public String di;
		public String week;
		public String uvi;
		public String weaCode;
	}
}
