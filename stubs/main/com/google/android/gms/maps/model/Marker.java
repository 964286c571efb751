// Stand-in for Google Maps' Marker: a pin placed on the map.
package com.google.android.gms.maps.model;

public class Marker {
	private final LatLng position;
	private final String title;

	Marker(LatLng position, String title) {
		this.position = position;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
