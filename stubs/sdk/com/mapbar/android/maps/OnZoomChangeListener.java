// Stand-in for the Mapbar map SDK, which cannot be had here: only the members the app calls.
package com.mapbar.android.maps;

public interface OnZoomChangeListener {
	void onZoomChanged(int zoom);
}
