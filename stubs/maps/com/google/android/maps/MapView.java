/*
 * Stand-in for com.google.android.maps.MapView (Google Maps v1, which no registry serves): a
 * ViewGroup that keeps its overlays, centre and zoom and draws no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> _overlays = new ArrayList<Overlay>();
	private final MapController _controller = new MapController();

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return _overlays;
	}

	public MapController getController() {
		return _controller;
	}

	public int getMaxZoomLevel() {
		return 21;
	}

	public GeoPoint getMapCenter() {
		return _controller._center;
	}

	public int getZoomLevel() {
		return _controller._zoom;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
