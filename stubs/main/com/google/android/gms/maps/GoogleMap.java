// Stand-in for Google Maps' GoogleMap: keeps the markers and the camera, no tiles; its MapFragment shows them as text.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final List<Marker> markers = new ArrayList<Marker>();
	CameraUpdate camera;
	OnMarkerClickListener markerClickListener;
	private final Runnable onChange;

	GoogleMap(Runnable onChange) {
		this.onChange = onChange;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = options.toMarker();
		markers.add(marker);
		onChange.run();
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		onChange.run();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		// Never called in this stub; Google Maps calls it when tapped.
		markerClickListener = listener;
	}
}
