/*
 * Checks that GeolocationManager, created by TestActivity when its static config asks for it,
 * starts from the last known GPS location and then follows fixes from the shadowed LocationManager
 * while the activity is resumed. Fixes sent while paused are not seen, fixes after resume are, and
 * destroy clears the manager. Every simulateLocation is followed by idling the main looper so the
 * listener callback is delivered.
 */
package lt.dranoro.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import lt.dranoro.Config;
import lt.dranoro.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GeolocationManagerTest {

	/**
	 * Sets only latitude and time; the times rise with each use, 1000 to 4000, so every fix is
	 * newer than the one before.
	 */
	private static Location at(double latitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setTime(time);
		return location;
	}

	@Test
	public void locationUpdatesReachTheGetterExceptWhilePaused() {
		TestActivity.config = new Config();
		TestActivity.config.useGeolocationManager = true;
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class);
		// The last known location is registered on the shadow before setup, and it is what the
		// getter returns right after the activity is created.
		ShadowLocationManager host = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
		host.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(1, 1000));
		controller.setup();
		TestActivity.config = null;
		GeolocationManager geolocation = controller.get().getGeolocationManager();
		assertEquals(1, geolocation.getLocation().getLatitude(), 0);

		host.simulateLocation(at(54.7, 2000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(54.7, geolocation.getLocation().getLatitude(), 0);
		// While paused, the 55.0 fix is not delivered, so the getter keeps 54.7.
		controller.pause();
		host.simulateLocation(at(55.0, 3000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(54.7, geolocation.getLocation().getLatitude(), 0);
		controller.resume();
		host.simulateLocation(at(56.0, 4000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(56.0, geolocation.getLocation().getLatitude(), 0);

		controller.pause().stop().destroy();
		assertNull(controller.get().getGeolocationManager());
	}
}
