/*
 * Stand-in for com.google.android.maps.Overlay (Google Maps v1, which no registry serves): a layer
 * kept in a MapView's overlay list.
 */
package com.google.android.maps;

public abstract class Overlay {
}
