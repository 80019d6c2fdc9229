/*
 * Plain holder for one region, a province or a city, with its codes, weather code, name, alias,
 * coordinates and child regions. toString returns the name, so an adapter that renders toString
 * shows the region's name.
 */
package com.norteren.jikenews.model;

/**
 * 地区：省、市
 */
public class Region {
	private int level;
	private String code;
	private String pCode;
	private String weaCode;
	private String name;
	private String alilas;
	private double lat;
	private double lng;
	/**
	 * Child regions nest below this one, such as a province's cities; the field is null until set.
	 */
	private Region[] children;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setPCode(String pCode) {
		this.pCode = pCode;
	}

	public String getWeaCode() {
		return weaCode;
	}

	public void setWeaCode(String weaCode) {
		this.weaCode = weaCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlilas() {
		return alilas;
	}

	public void setAlilas(String alilas) {
		this.alilas = alilas;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public Region[] getChildren() {
		return children;
	}

	public void setChildren(Region[] children) {
		this.children = children;
	}

	@Override
	public String toString() {
		return name;
	}
}
