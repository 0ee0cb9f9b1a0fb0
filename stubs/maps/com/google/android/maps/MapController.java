/*
 * Stand-in for com.google.android.maps.MapController (Google Maps v1, which no registry serves):
 * keeps the centre and zoom that its MapView reports.
 */
package com.google.android.maps;

public class MapController {
	GeoPoint _center = new GeoPoint(0, 0);
	int _zoom = 1;

	public void setCenter(GeoPoint point) {
		_center = point;
	}

	public int setZoom(int zoomLevel) {
		_zoom = zoomLevel;
		return _zoom;
	}
}
