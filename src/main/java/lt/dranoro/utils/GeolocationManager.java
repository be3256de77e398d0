/*
 * Keeps the newest location from all enabled providers. It starts from their last known fixes,
 * then registers for updates on each. The registration is dropped on pause and destroy and made
 * again on resume. The stored location survives pauses, so getLocation still returns the last
 * value seen while no updates arrive.
 */
package lt.dranoro.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import lt.dranoro.interfaces.LifeCycle;

/**
 * Listens for location updates from its creation until onPause, again from onResume, and for
 * good until onDestroy.
 */
public class GeolocationManager implements LifeCycle, LocationListener {
	private LocationManager locationManager;
	private Location location = null;

	public GeolocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getProviders(true)) {
			Location last = locationManager.getLastKnownLocation(provider);
			// Fix times pick the most recent fix: one at time 2000 beats one at 1000. Providers
			// without a fix are skipped.
			if (last != null && (location == null || last.getTime() > location.getTime())) {
				location = last;
			}
		}
		startListening();
	}

	private void startListening() {
		for (String provider : locationManager.getProviders(true)) {
			// Zero minimum time and distance asks for every update. A provider enabled later is
			// registered only at the next resume.
			locationManager.requestLocationUpdates(provider, 0, 0, this);
		}
	}

	/**
	 * @return newest location known, or null
	 */
	public Location getLocation() {
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each update replaces the stored location, whatever its provider, age or accuracy.
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onResume() {
		startListening();
	}

	@Override
	public void onPause() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
	}
}
