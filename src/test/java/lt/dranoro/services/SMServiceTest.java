/*
 * Checks the SMService lifecycle under Robolectric: when the service is created it builds its
 * managers, including the geolocation manager that smCreateConfig asks for, before calling
 * smStart. On destroy it calls smFinish while they are all still set and only then clears them.
 * TestService records in log which managers are non-null at each callback.
 */
package lt.dranoro.services;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import lt.dranoro.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SMServiceTest {

	/** A background service of an app, asking for the geolocation manager. */
	public static class TestService extends SMService {
		final ArrayList<String> log = new ArrayList<String>();

		/**
		 * Four booleans in a fixed order (MM, TM, NM, geolocation), compared below as one string.
		 */
		private String managers() {
			return (getMM() != null) + " " + (getTM() != null) + " " + (getNM() != null) + " " + (getGeolocationManager() != null);
		}

		@Override
		public void smStart() {
			log.add("start " + managers());
		}

		@Override
		public void smFinish() {
			log.add("finish " + managers());
		}

		@Override
		protected Config smCreateConfig() {
			Config config = new Config();
			// This flag is what makes getGeolocationManager non-null in both log entries.
			config.useGeolocationManager = true;
			return config;
		}
	}

	@Test
	public void startsWithManagersAndFinishesBeforeReleasingThem() {
		ServiceController<TestService> controller = Robolectric.buildService(TestService.class).create();
		TestService service = controller.get();
		assertEquals(Arrays.asList("start true true true true"), service.log);
		// The finish entry still shows every manager present, yet afterwards the memory, network
		// and geolocation managers read null.
		controller.destroy();
		assertEquals(Arrays.asList("start true true true true", "finish true true true true"), service.log);
		assertNull(service.getMM());
		assertNull(service.getNM());
		assertNull(service.getGeolocationManager());
	}
}
