package com.fenvarix.herndonnail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressLint("NewApi")
public class MapHome extends Activity 
{
	GoogleMap mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_home_location);

		// Getting reference to the MapFragment of the layout
		MapFragment fm = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

		// Getting GoogleMap object from the fragment
		mMap = fm.getMap();
		
		// Creates a marker on a map
		mMap.addMarker(new MarkerOptions().position(new LatLng(39.9612463, -75.620857)).title("Maple Salon"));
		mMap.addMarker(new MarkerOptions().position(new LatLng(40.022478, -75.628103)).title("Maple Salon East"));
		mMap.addMarker(new MarkerOptions().position(new LatLng(39.958016, -75.603278)).title("Maple Salon Center"));
		// Centers the camera on the first marker at zoom 10, which keeps all three markers in
		// view.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.9612463, -75.620857), 10f));

		// Consume marker clicks so the default behaviour is suppressed
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
			// Returning true consumes the click, so no info window opens and the camera does not
			// move to the marker.
			@Override
			public boolean onMarkerClick(Marker marker) {
				return true;
			}    	
		});
	}
}
