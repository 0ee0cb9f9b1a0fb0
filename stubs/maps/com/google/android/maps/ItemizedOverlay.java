/*
 * Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps v1, which no registry serves):
 * a layer of markers drawn with one drawable, filled by its subclass through populate().
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable _marker;
	private final List<Item> _items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		_marker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		_items.clear();
		for (int i = 0; i < size(); i++)
			_items.add(createItem(i));
	}

	public Item getItem(int position) {
		return _items.get(position);
	}
}
