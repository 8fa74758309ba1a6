package com.belrira.ganeshidolcount;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

// Where the crane is: the newest last known fix of the GPS or network provider, 0 when there is none
public class GPSTracker {

	public double latitude;
	public double longitude;

	public GPSTracker(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		if (newest != null) {
			latitude = newest.getLatitude();
			longitude = newest.getLongitude();
		}
	}
}
