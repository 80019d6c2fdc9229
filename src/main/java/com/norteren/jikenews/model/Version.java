/*
 * Holds app version info, and isForce is kept as an int flag.
 */
package com.norteren.jikenews.model;

/**
 * version info
 */
public class Version {
	public  String appCode;
	public  String appVerNum;
	public int isForce;
	public String http;
	public String appName;
	public String intro;
}
