/*
 * Tracks the device position through both the GPS and network providers and keeps the newest fix
 * in the shared field lastLocation. startLocationUpdates has to run first: it looks up the
 * LocationManager, registers one listener per provider and seeds lastLocation from the last known
 * fix, preferring GPS. Each listener overwrites lastLocation on every fix. The first fix finer
 * than 100 metres goes to the callback, if one is set, and stops both providers. getFreshLocation
 * reads the shared field, and stopLocationUpdates clears it and unregisters both listeners.
 */
package com.valrivex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.valrivex.api.CrashReporter;
import com.valrivex.core.ApplicationBase;

import java.util.Calendar;

public class LocationTracker{

	private LocationManager locationManager;

	private LocationUpdateListener networkListener;
	private LocationUpdateListener gpsListener;

	private LocationCallback listener;
	private Location lastLocation;

	public LocationTracker() {
		gpsListener = new LocationUpdateListener();
		networkListener = new LocationUpdateListener();
	}

	@SuppressLint("MissingPermission")
	private void removeUpdates(){
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);
	}

	public Location getFreshLocation() {
		// Returns a fix only if its timestamp lies within the last five minutes (1000 * 60 * 5 =
		// 300000 ms); a fix taken six minutes ago yields null, just like having no fix at all.
		if (lastLocation != null && lastLocation.getTime() > Calendar.getInstance().getTimeInMillis() - 1000 * 60 * 5){
			return lastLocation;
		}
		return null;
	}

	public void startLocationUpdates() {
		try
		{
			// The manager is fetched once and kept, so later starts and removeUpdates reuse it;
			// removeUpdates needs it non-null, which is why stopLocationUpdates checks for it
			// first.
			if (locationManager == null) {
				locationManager = (LocationManager) ApplicationBase.appContext.getSystemService(Context.LOCATION_SERVICE);
			}
			// Each provider is requested in its own try, so a failure on one still lets the other
			// register; a 1 ms minimum interval and 0 m minimum distance ask for every update.
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1L, 0.0F, gpsListener);
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
			try {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1L, 0.0F, networkListener);
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
			try {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (lastLocation == null) {
					lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
		catch (SecurityException e)
		{
			CrashReporter.logException(e);
		}

	}

	public void stopLocationUpdates() {
		// If start never ran there is no manager and nothing to unregister, so lastLocation is
		// left as it is.
		if (locationManager == null) {
			return;
		}
		lastLocation = null;
		removeUpdates();
	}

	private class LocationUpdateListener implements LocationListener{
		@Override
		public void onLocationChanged(Location location){
			if (location == null){
				return;
			}
			lastLocation = location;
			// Accuracy is a radius in metres: a reading under 100 ends tracking, while coarser
			// readings only replace lastLocation and tracking continues.
			if (location.getAccuracy() < 100){
				if (listener != null) {
					listener.onLocation(location);
				}
				removeUpdates();
			}
		}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}


	public interface LocationCallback {
		void onLocation(Location location);
	}

}
