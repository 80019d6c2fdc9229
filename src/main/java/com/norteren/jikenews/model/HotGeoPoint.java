/*
 * Holds a map point that also carries area data. Every constructor ends in the private one, which
 * hands coordinates in millionths of a degree to GeoPoint.
 */
package com.norteren.jikenews.model;

import android.graphics.Point;

import com.mapbar.android.maps.GeoPoint;

public class HotGeoPoint extends GeoPoint {
	public String name;
	public String alilas;
	public String code;
	public String parent_code;
	public int hot = 0;
	public Point point = null;
	
	private HotGeoPoint(String _name, int latitudeE6, int longitudeE6, int _hot) {
		super(latitudeE6, longitudeE6);
		name = _name;
		hot = _hot;
	}
	
	public HotGeoPoint(String _name, double latitude, double longitude, int _hot) {
		// Plain degrees are scaled by 1e6 and truncated toward zero, for example 39.9042 becomes
		// 39904200.
		this(_name, new Double(latitude * 1e6).intValue(), 
				new Double(longitude * 1e6).intValue(), _hot);
	}
	
	public HotGeoPoint(String _name, String _alilas, String _code, String _parent_code, double latitudeE6, double longitudeE6, int _hot) {
		// These values are already in millionths, so they are only cast and not scaled. The
		// HotArea constructor passes b and l here, so they must hold millionths too.
		this(_name, (int)latitudeE6, (int)longitudeE6, _hot);
		alilas = _alilas;
		code = _code;
		parent_code = _parent_code;
	}
	
	public HotGeoPoint(HotArea hotArea) {
		this(hotArea.name, hotArea.alilas, hotArea.code, hotArea.pcode, hotArea.b, hotArea.l, hotArea.hot);
	}
}
