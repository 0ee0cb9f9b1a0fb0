/*
 * Keeps map markers in a list and serves them to the map's overlay base class, which draws each
 * with the drawable passed in.
 */
package org.solsafen.argusfree;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map layer drawing one marker per item with the same drawable.
 */
public class myItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> _overlays = new ArrayList<OverlayItem>();

	public myItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	public void addOverlay(OverlayItem overlay) {
		_overlays.add(overlay);
		// populate after each add makes the base class re-read size and createItem.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return _overlays.get(i);
	}

	@Override
	public int size() {
		return _overlays.size();
	}
}
