/*
 * Stand-in for com.google.android.maps.MapActivity (Google Maps v1, which no registry serves):
 * a plain Activity that map screens extend.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
