// Stand-in for Google Maps' Marker: a pin on a GoogleMap, kept so its state can be read back.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private final boolean draggable;
	private LatLng position;
	private String title;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
		draggable = options.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Only records this marker and the adapter's view on the map; nothing appears on screen.
	 */
	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
