// Stand-in for the Mapbar map SDK, which cannot be had here: only the members the app calls.
package com.mapbar.android.maps;

import android.graphics.Point;

/**
 * A linear projection around the map's centre: at zoom z one pixel spans 360 / (256 * 2^z)
 * degrees of longitude and of latitude; fromPixels is the inverse of toPixels.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double e6PerPixel() {
		return 360e6 / (256.0 * (1 << mapView.zoom));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double scale = e6PerPixel();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (in.getLongitudeE6() - mapView.center.getLongitudeE6()) / scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (in.getLatitudeE6() - mapView.center.getLatitudeE6()) / scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double scale = e6PerPixel();
		int lng = (int) Math.round(mapView.center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) * scale);
		int lat = (int) Math.round(mapView.center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) * scale);
		return new GeoPoint(lat, lng);
	}
}
