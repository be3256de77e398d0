/*
 * Checks TaskManager built with a main-looper Handler: execute runs work on a background thread,
 * executePeriodicTask repeats a runnable on the main thread until stopPeriodicTask, and after
 * onDestroy execute no longer runs anything. The main looper is idled by hand in each wait loop so
 * that periodic runs posted to it actually happen.
 */
package lt.dranoro.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

	@Test
	public void runsTasksAndPeriodicTasksUntilStoppedAndRefusesTasksAfterDestroy() throws Exception {
		TaskManager tm = new TaskManager(new Handler(Looper.getMainLooper()), 2);
		final CountDownLatch ran = new CountDownLatch(1);
		final String[] threadName = new String[1];
		tm.execute(new Runnable() {
			public void run() {
				threadName[0] = Thread.currentThread().getName();
				ran.countDown();
			}
		});
		// The latch waits for the background run; the default "Thread-" name prefix shows it ran
		// on a newly made thread, not the test thread.
		assertTrue(ran.await(2, TimeUnit.SECONDS));
		assertTrue(threadName[0].startsWith("Thread-"));

		final AtomicInteger ticks = new AtomicInteger();
		final Thread main = Thread.currentThread();
		Runnable tick = new Runnable() {
			public void run() {
				// The test thread is the main looper's thread here, so this holds only if ticks
				// are posted through the Handler.
				assertSame(main, Thread.currentThread());
				ticks.incrementAndGet();
			}
		};
		// With a 20 ms period, the loop allows up to 3 seconds for at least three ticks.
		tm.executePeriodicTask(tick, 20);
		long end = System.currentTimeMillis() + 3000;
		while (ticks.get() < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ticks.get() >= 3);

		// The first idle after stopping flushes any tick already posted; the count taken then must
		// not grow over the next 100 ms.
		tm.stopPeriodicTask(tick);
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		int stopped = ticks.get();
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(stopped, ticks.get());

		// After onDestroy the runnable is never run, checked over 100 ms.
		tm.onDestroy();
		final AtomicInteger late = new AtomicInteger();
		tm.execute(new Runnable() {
			public void run() { late.incrementAndGet(); }
		});
		Thread.sleep(100);
		assertEquals(0, late.get());
	}
}
