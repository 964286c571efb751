// Stand-in for Google Maps' MapFragment: its view lists the camera and the markers' titles, one a line.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class MapFragment extends Fragment {
	private TextView view;
	private final GoogleMap map = new GoogleMap(new Runnable() {
		@Override
		public void run() {
			show();
		}
	});

	/**
	 * Unlike Google Maps, where getMap gives null until the map view exists, this never returns
	 * null.
	 */
	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new TextView(inflater.getContext());
		show();
		return view;
	}

	private void show() {
		if (view == null)
			return;
		StringBuilder text = new StringBuilder();
		if (map.camera != null)
			text.append("Camera: ").append(map.camera.target).append(" zoom ").append(map.camera.zoom);
		for (Marker marker : map.markers)
			text.append("\n").append(marker.getTitle());
		view.setText(text.toString().trim());
	}
}
