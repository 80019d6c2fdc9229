// Stand-in for the Mapbar map SDK, which cannot be had here: only the members the app calls.
package com.mapbar.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Sets the zoom level; a change reaches the MapView's OnZoomChangeListener. */
	public int setZoom(int zoomLevel) {
		zoomLevel = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		if (zoomLevel != mapView.zoom) {
			mapView.zoom = zoomLevel;
			mapView.invalidate();
			if (mapView.zoomListener != null)
				mapView.zoomListener.onZoomChanged(zoomLevel);
		}
		return zoomLevel;
	}
}
