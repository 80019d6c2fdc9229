// Stand-in for the Mapbar map SDK, which cannot be had here: only the members the app calls.
package com.mapbar.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map surface: it keeps a centre and a zoom level, draws no tiles, draws its overlays,
 * and hands a tap to each overlay's onTap as a GeoPoint.
 */
public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 18;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 5;
	OnZoomChangeListener zoomListener;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private boolean satellite;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
	}

	/** This map draws no zoom controls; a zoom comes through MapController.setZoom. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setOnZoomChangeListener(OnZoomChangeListener listener) {
		this.zoomListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.DKGRAY : Color.rgb(0xee, 0xee, 0xdd));
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			if (overlay.onTouchEvent(event, this))
				return true;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (Overlay overlay : new ArrayList<Overlay>(overlays))
				if (overlay.onTap(p, this))
					return true;
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			if (overlay.onTrackballEvent(event, this))
				return true;
		return super.onTrackballEvent(event);
	}
}
