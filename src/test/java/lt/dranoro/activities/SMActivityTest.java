/*
 * Tests SMActivity through TestActivity under Robolectric. It covers manager setup and release in
 * reverse order, the keyguard switch, the empty start when the layout id is 0, the view stack with
 * its slide, refresh, back handling, and chaining of the crash handler. Each test first resets the
 * static TestActivity fields. idle runs the main looper so slides and posted callbacks finish.
 */
package lt.dranoro.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import lt.dranoro.Config;
import lt.dranoro.TestActivity;
import lt.dranoro.TestActivity.Box;
import lt.dranoro.interfaces.LifeCycle;
import lt.dranoro.utils.ApplicationCrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SMActivityTest {

	@Before
	public void setUp() {
		// Static fields outlive a test, so leftovers would change the next test's activity.
		TestActivity.config = null;
		TestActivity.layoutId = lt.dranoro.example.R.layout.main;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void startsWithManagersAndMainViewThenReleasesThemInReverse() {
		TestActivity.config = new Config();
		// The keyguard is disabled at start, and the test expects it enabled again after destroy.
		TestActivity.config.disableKeyguard = true;
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		final TestActivity activity = controller.get();
		KeyguardManager.KeyguardLock keyguard = activity.getSystemService(KeyguardManager.class).newKeyguardLock("test");
		assertFalse(shadowOf(keyguard).isEnabled());
		// Start runs msStart before the main container is created and resumed.
		assertEquals(Arrays.asList("start", "main.create", "main.resume"), activity.log);
		assertTrue(activity.isValid() && activity.isInForeground());
		assertNotNull(activity.getMM());
		assertNotNull(activity.getNM());
		// With this configuration no sound manager is made.
		assertNull(activity.getSoundManager());
		assertSame(activity.getSystem(), activity.getUtilities().getSystem());
		assertEquals(1, activity.getViews().size());

		final ArrayList<String> order = new ArrayList<String>();
		activity.addToLifeCycle(new LifeCycle() {
			public void onResume() {}
			public void onPause() { order.add("pause"); }
			public void onStop() {}
			public void onDestroy() {
				// Added last, so it goes first, while the task manager still runs tasks.
				activity.getTM().execute(new Runnable() {
					public void run() { order.add("task"); }
				});
			}
			public void onRestoreInstanceState(android.os.Bundle b) {}
			public void onSaveInstanceState(android.os.Bundle b) {}
		});
		controller.pause().stop().destroy();
		long end = System.currentTimeMillis() + 2000;
		// The task runs on another thread, so the test waits up to two seconds for it instead of
		// asserting at once.
		while (!order.contains("task") && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		assertEquals(Arrays.asList("pause", "task"), order);
		// After destroy the memory manager is gone and the activity reports itself invalid.
		assertNull(activity.getMM());
		assertFalse(activity.isValid());
		assertTrue(shadowOf(keyguard).isEnabled());
	}

	@Test
	public void zeroLayoutIdMakesNothing() {
		// With layout id 0 the start stops early: no managers, no valid state and no views.
		TestActivity.layoutId = 0;
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertNull(activity.getMM());
		assertFalse(activity.isValid());
		assertTrue(activity.getViews().isEmpty());
	}

	@Test
	public void viewStackPushesPopsAndRefreshes() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		Box main = (Box) activity.getCurrentView();
		View mainView = main.getView();
		activity.log.clear();

		final AtomicBoolean pushed = new AtomicBoolean();
		activity.pushView(new Box(activity, "second", false), new Runnable() {
			public void run() { pushed.set(true); }
		});
		// This push comes while the first one is sliding, so it is ignored and its container is
		// never created.
		activity.pushView(new Box(activity, "ignored", false), null);
		idle();
		assertTrue(pushed.get());
		// The main container reuses its view, so nothing of it is destroyed.
		assertEquals(Arrays.asList("second.create", "main.pause", "second.resume"), activity.log);
		assertEquals(2, activity.getViews().size());
		// Once the slide ends, the content container holds a single child.
		assertEquals(1, activity.contentViewGroup.getChildCount());

		activity.log.clear();
		final AtomicBoolean popped = new AtomicBoolean();
		activity.popView(new Runnable() {
			public void run() { popped.set(true); }
		});
		idle();
		assertTrue(popped.get());
		assertSame(main, activity.getCurrentView());
		// Popping back shows the same view main made before, with no new create.
		assertSame(mainView, main.getView());
		// The top container is paused and destroyed before the one below resumes.
		assertEquals(Arrays.asList("second.pause", "second.destroy", "main.resume"), activity.log);

		activity.log.clear();
		activity.pushView(new Box(activity, "third", false), null);
		// A plain pop during the slide is dropped, so the slide ends on an intact stack.
		activity.popView();
		idle();
		assertEquals(Arrays.asList("third.create", "main.pause", "third.resume"), activity.log);
		assertEquals(1, activity.contentViewGroup.getChildCount());
		activity.log.clear();
		// No slide is running now, so this pop takes effect at once without idling.
		activity.popView();
		assertEquals(Arrays.asList("third.pause", "third.destroy", "main.resume"), activity.log);
		// With only the main container left, a pop does nothing.
		activity.popView();
		assertEquals(1, activity.getViews().size());

		activity.log.clear();
		// Refresh rebuilds the current container: it pauses, creates a new view and resumes.
		activity.refreshView();
		assertEquals(Arrays.asList("main.pause", "main.create", "main.resume"), activity.log);
		assertNotSame(mainView, main.getView());

		activity.log.clear();
		// The key event and onBackPressed both reach msBackKeyPress. The key event reports handled
		// because that method returned true.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		activity.onBackPressed();
		assertEquals(Arrays.asList("back", "back"), activity.log);
	}

	@Test
	public void crashListenerHearsOfUncaughtExceptionsAndPassesThemOn() throws Exception {
		final ArrayList<Object> heard = new ArrayList<Object>();
		Thread.UncaughtExceptionHandler earlier = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) { heard.add("earlier"); }
		};
		Thread.setDefaultUncaughtExceptionHandler(earlier);
		try {
			Robolectric.buildActivity(TestActivity.class).setup();
			// With no configuration given, starting leaves the earlier default handler in place.
			assertSame(earlier, Thread.getDefaultUncaughtExceptionHandler());

			TestActivity.config = new Config();
			TestActivity.config.setApplicationCrashListener(new ApplicationCrashHandler.ApplicationCrashListener() {
				public void onApplicationCrash(Thread thread, Throwable throwable) {
					heard.add(thread);
					heard.add(throwable);
				}
			});
			// This start has a crash listener configured, and the assertion below shows the
			// earlier handler is still called after it.
			Robolectric.buildActivity(TestActivity.class).setup();
			final RuntimeException crash = new RuntimeException("crash");
			Thread thread = new Thread(new Runnable() {
				public void run() { throw crash; }
			});
			thread.start();
			thread.join();
			// The listener gets the thread and the exception first, then the earlier handler gets
			// them.
			assertEquals(Arrays.asList(thread, crash, "earlier"), heard);
		} finally {
			// Clearing the default here means no handler from this test stays around for later
			// tests.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}
}
