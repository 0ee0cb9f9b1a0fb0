/*
 * Stand-in for com.google.android.maps.OverlayItem (Google Maps v1, which no registry serves): a
 * marker's position, title and snippet.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint _point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		_point = point;
	}

	public GeoPoint getPoint() {
		return _point;
	}
}
